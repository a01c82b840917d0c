/*
 * Response wrapper whose "Data" JSON object is parsed by Gson into one LogDetail.
 */
package com.telnelix.mobiqos.data.model;

import com.google.gson.annotations.SerializedName;

public class LogDetailResponse extends BaseModel {

    @SerializedName("Data")
    private LogDetail data;

    public LogDetail getData() {
        return data;
    }
}
