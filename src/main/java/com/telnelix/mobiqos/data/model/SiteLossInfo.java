/*
 * Holds one site-loss row whose strings all start null.
 */
package com.telnelix.mobiqos.data.model;

public class SiteLossInfo {
    public String Stt, Network, Province, District, SiteId, Datetime;

    /**
     * Stores the number as decimal text, so 7 becomes "7".
     */
    public void createSTT(int number){
        Stt = number + "";
    }
}
