/*
 * Holds one site's VLR counts, traffic and data values per network generation for a time point.
 * The constructor sets every number to zero and both strings to empty, and toString prints every
 * field for logging.
 */
package com.telnelix.mobiqos.data.model;

public class SiteVlrDataInfo {
    /**
     * The Total fields are separate values: nothing here sums the per-generation fields into them,
     * so callers must set them.
     */
    public String DateTime, SiteKey;
    // vlr
    public int Vlr2g, Vlr3g, Vlr4g, TotalVlr;
    // traffic
    public double Traffic2g, Traffic3g, TotalTraffic;
    // data
    public double Data2g, Data3g, Data4g, TotalData;;

    public SiteVlrDataInfo(){
        DateTime = SiteKey = "";
        Vlr2g = Vlr3g = Vlr4g = 0;
        TotalVlr = 0;
        Traffic2g = Traffic3g = TotalTraffic = 0;
        Data2g = Data3g = Data4g = TotalData = 0;
    }

    @Override
    public String toString() {
        return "SiteVlrDataInfo{" +
                "DateTime='" + DateTime + '\'' +
                ", SiteKey='" + SiteKey + '\'' +
                ", Vlr2g=" + Vlr2g +
                ", Vlr3g=" + Vlr3g +
                ", Vlr4g=" + Vlr4g +
                ", TotalVlr=" + TotalVlr +
                ", Traffic2g=" + Traffic2g +
                ", Traffic3g=" + Traffic3g +
                ", TotalTraffic=" + TotalTraffic +
                ", Data2g=" + Data2g +
                ", Data3g=" + Data3g +
                ", Data4g=" + Data4g +
                ", TotalData=" + TotalData +
                '}';
    }
}
