/*
 * Holds one site's location fields and its cell list as public fields that callers fill in
 * directly. The constructor leaves every string null, and toString prints all fields, including
 * the cell list.
 */
package com.telnelix.mobiqos.data.model;

import java.util.ArrayList;

public class SiteGeneralInfo {
    public String SiteKey;
    public String Province;
    public String District;
    public String Precinct;
    public String Address;
    public ArrayList<CellDataInfo> ListCells;

    public SiteGeneralInfo(){
        // Address is still null when this runs, so the chained assignment leaves all five strings
        // null.
        Precinct = District = Province = SiteKey = Address;
    }

    @Override
    public String toString() {
        // ListCells is dereferenced here, so it must be assigned before toString is called, or a
        // NullPointerException is thrown.
        return "SiteGeneralInfo{" +
                "SiteKey='" + SiteKey + '\'' +
                ", Province='" + Province + '\'' +
                ", District='" + District + '\'' +
                ", Precinct='" + Precinct + '\'' +
                ", Address='" + Address + '\'' +
                ", ListCells=" + ListCells.toString() +
                '}';
    }
}
