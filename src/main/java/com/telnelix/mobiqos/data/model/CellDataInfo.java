/*
 * Public-field holder for cell attributes, with string fields starting empty and Azimuth at 0, and
 * a toString that lists them.
 */
package com.telnelix.mobiqos.data.model;

public class CellDataInfo {
    private static final long serialVersionUID = 1;

    public String Ran = "";
    public int Azimuth;
    public String CellId = "";
    public String CellKey = "";
    public String District = "";
    public String Precinct = "";
    public String Province = "";
    public String SiteKey = "";

    @Override
    public String toString() {
        // The order is CellKey, SiteKey, CellId, Province, District, Precinct, Ran, Azimuth.
        // Azimuth is an int but still printed in quotes, for example Azimuth='120'.
        StringBuilder sb = new StringBuilder();
        sb.append("CellDataInfo{CellKey='");
        sb.append(this.CellKey);
        sb.append('\'');
        sb.append(", SiteKey='");
        sb.append(this.SiteKey);
        sb.append('\'');
        sb.append(", CellId='");
        sb.append(this.CellId);
        sb.append('\'');
        sb.append(", Province='");
        sb.append(this.Province);
        sb.append('\'');
        sb.append(", District='");
        sb.append(this.District);
        sb.append('\'');
        sb.append(", Precinct='");
        sb.append(this.Precinct);
        sb.append('\'');
        sb.append(", Ran='");
        sb.append(this.Ran);
        sb.append('\'');
        sb.append(", Azimuth='");
        sb.append(this.Azimuth);
        sb.append('\'');
        sb.append('}');
        return sb.toString();
    }
}
