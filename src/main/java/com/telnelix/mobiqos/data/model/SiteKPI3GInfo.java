/*
 * Carries one cell's 3G KPI values for a time point, with every double starting at zero and
 * DateTime and CellKey starting empty.
 */
package com.telnelix.mobiqos.data.model;

import app.util.StringUtils;

public class SiteKPI3GInfo {
    public String DateTime = "";
    public String CellKey = "";
    public double CsCssr3g, CsCdr3g, Pasr3g, Padr3g, Dkd3g;

    public String CellKeyShort;

    public SiteKPI3GInfo(){
        CsCssr3g = CsCdr3g = Pasr3g = Padr3g = Dkd3g = 0;
    }

    /**
     * Call after CellKey is assigned; the short key is not refreshed if CellKey changes later.
     */
    public void setCellKeyShort(){
        CellKeyShort = StringUtils.shortenName(CellKey);
    }

    @Override
    public String toString() {
        // CellKeyShort prints as null unless setCellKeyShort has already run.
        return "SiteKPI3GInfo{" +
                "DateTime='" + DateTime + '\'' +
                ", CellKey='" + CellKey + '\'' +
                ", CsCssr3g=" + CsCssr3g +
                ", CsCdr3g=" + CsCdr3g +
                ", Pasr3g=" + Pasr3g +
                ", Padr3g=" + Padr3g +
                ", Dkd3g=" + Dkd3g +
                ", CellKeyShort='" + CellKeyShort + '\'' +
                '}';
    }
}
