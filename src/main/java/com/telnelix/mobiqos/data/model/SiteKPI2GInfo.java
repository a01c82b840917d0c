/*
 * Carries one cell's 2G KPI values for a time point; CellKeyShort stays null until setCellKeyShort
 * runs after CellKey is set.
 */
package com.telnelix.mobiqos.data.model;

import app.util.StringUtils;

public class SiteKPI2GInfo {
    public String DateTime = "";
    public String CellKey = "";
    public double Cssr2g, Cdr2g, Dkd2g;

    public String CellKeyShort;

    public SiteKPI2GInfo(){
        Cssr2g = Cdr2g = Dkd2g = 0;
    }

    public void setCellKeyShort(){
        CellKeyShort = StringUtils.shortenName(CellKey);
    }
}
