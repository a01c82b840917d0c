/*
 * Response wrapper whose "Data" JSON array becomes a list of ServerInfo; getData is null when that
 * key is absent.
 */
package com.telnelix.mobiqos.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ServerListResponse extends BaseModel{

    @SerializedName("Data")
    private List<ServerInfo> data = null;

    public List<ServerInfo> getData() {
        return data;
    }
}
