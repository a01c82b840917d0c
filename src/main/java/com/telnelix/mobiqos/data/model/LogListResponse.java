/*
 * Response wrapper whose "Data" JSON array is parsed into a list of LogDetail; it is null when
 * that key is absent.
 */
package com.telnelix.mobiqos.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LogListResponse extends BaseModel {

    @SerializedName("Data")
    private List<LogDetail> Data;

    public List<LogDetail> getData() {
        return Data;
    }
}
