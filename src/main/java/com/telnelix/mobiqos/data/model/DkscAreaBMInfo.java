/*
 * Holder for an area value keyed by province, district and ward. The constructor starts the four
 * name strings as empty, and RegionId and Value stay null.
 */
package com.telnelix.mobiqos.data.model;

public class DkscAreaBMInfo {
    public String District;
    public String ProvinceCode;
    public String ProvinceName;
    public Long RegionId;
    public String Ward;
    public Double Value;

    /**
     * RegionId and Value are boxed types and are not set here, so they remain null until assigned.
     */
    public DkscAreaBMInfo() {
        this.ProvinceCode = "";
        this.ProvinceName = "";
        this.District = "";
        this.Ward = "";
    }

    @Override
    public String toString() {
        // Value and RegionId are appended unquoted and print as null when unset.
        StringBuilder sb = new StringBuilder();
        sb.append("DkscAreaBMInfo{ProvinceCode='");
        sb.append(this.ProvinceCode);
        sb.append('\'');
        sb.append(", ProvinceName='");
        sb.append(this.ProvinceName);
        sb.append('\'');
        sb.append(", District='");
        sb.append(this.District);
        sb.append('\'');
        sb.append(", Ward='");
        sb.append(this.Ward);
        sb.append('\'');
        sb.append(", Value=");
        sb.append(this.Value);
        sb.append(", RegionId=");
        sb.append(this.RegionId);
        sb.append('}');
        return sb.toString();
    }
}
