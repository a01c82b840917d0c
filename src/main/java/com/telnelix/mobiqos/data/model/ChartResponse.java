/*
 * Server reply that adds a Data list of ChartInfo rows to the common BaseModel fields.
 */
package com.telnelix.mobiqos.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ChartResponse extends BaseModel {
    /**
     * Stays null when the reply has no Data key.
     */
    @SerializedName("Data")
    private List<ChartInfo> data;

    public List<ChartInfo> getData() {
        return this.data;
    }
}
