/*
 * Carries one cell's 4G KPI values for a time point; setCellKeyShort derives CellKeyShort from
 * CellKey and must be rerun whenever CellKey changes.
 */
package com.telnelix.mobiqos.data.model;

import app.util.StringUtils;

public class SiteKPI4GInfo {
    public String DateTime = "";
    public String CellKey = "";
    public double InitErabSr, ErabDr, Dkd4g, IpthpDl, IpthpUl;

    public String CellKeyShort;

    public SiteKPI4GInfo(){
        InitErabSr = ErabDr = Dkd4g = IpthpDl = IpthpUl = 0;
    }

    public void setCellKeyShort(){
        CellKeyShort = StringUtils.shortenName(CellKey);
    }
}
