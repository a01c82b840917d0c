/*
 * Public-field holder for one measured point, all strings and all null until assigned, with a
 * toString that lists them.
 */
package com.telnelix.mobiqos.data.model;

public class DeadPointInfo {
    public String AvgValue;
    public String IdPoint;
    public String LatPoint;
    public String LongPoint;
    public String Operator;
    public String Province;
    public String Ran;
    public String Year;

    @Override
    public String toString() {
        // Prints IdPoint, Year, Province, Operator, LongPoint, LatPoint, AvgValue and Ran in that
        // order, each quoted, with longitude before latitude.
        StringBuilder sb = new StringBuilder();
        sb.append("DeadPointInfo{IdPoint='");
        sb.append(this.IdPoint);
        sb.append('\'');
        sb.append(", Year='");
        sb.append(this.Year);
        sb.append('\'');
        sb.append(", Province='");
        sb.append(this.Province);
        sb.append('\'');
        sb.append(", Operator='");
        sb.append(this.Operator);
        sb.append('\'');
        sb.append(", LongPoint='");
        sb.append(this.LongPoint);
        sb.append('\'');
        sb.append(", LatPoint='");
        sb.append(this.LatPoint);
        sb.append('\'');
        sb.append(", AvgValue='");
        sb.append(this.AvgValue);
        sb.append('\'');
        sb.append(", Ran='");
        sb.append(this.Ran);
        sb.append('\'');
        sb.append('}');
        return sb.toString();
    }
}
