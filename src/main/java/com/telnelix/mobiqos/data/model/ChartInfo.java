/*
 * Gson-mapped row of chart data whose values, numbers included, all arrive as strings and are read
 * through getters. @SerializedName lets the Java field names differ from the JSON keys. For
 * example, the key "Download" fills download and "LogFileId" fills logFileId, while DateTime keeps
 * the key's own spelling.
 */
package com.telnelix.mobiqos.data.model;

import com.google.gson.annotations.SerializedName;

public class ChartInfo {
    @SerializedName("Download")
    private String download;
    @SerializedName("Id")
    private String id;
    @SerializedName("LogFileId")
    private String logFileId;
    @SerializedName("DateTime")
    private String DateTime;
    @SerializedName("Upload")
    private String upload;
    @SerializedName("PingMin")
    private String pingMin;
    @SerializedName("PingMax")
    private String pingMax;
    @SerializedName("PingAvg")
    private String pingAvg;
    @SerializedName("PingLoss")
    private String pingLoss;

    /**
     * Gson can use this constructor, and fields missing from the JSON stay null.
     */
    public ChartInfo() {
    }

    public String getDateTime() {
        return this.DateTime;
    }

    /**
     * Returned as text; callers parse it if they need a number, and it may be null.
     */
    public String getDownload() {
        return this.download;
    }

    public String getId() {
        return this.id;
    }

    public String getLogFileId() {
        return this.logFileId;
    }

    public String getPingAvg() {
        return this.pingAvg;
    }

    public String getPingLoss() {
        return this.pingLoss;
    }

    public String getPingMax() {
        return this.pingMax;
    }

    public String getPingMin() {
        return this.pingMin;
    }

    public String getUpload() {
        return this.upload;
    }

    @Override
    public String toString() {
        // Lists id, logFileId, DateTime, download, upload and then the four ping values, each in
        // quotes.
        StringBuilder sb = new StringBuilder();
        sb.append("ChartInfo{id='");
        sb.append(this.id);
        sb.append('\'');
        sb.append(", logFileId='");
        sb.append(this.logFileId);
        sb.append('\'');
        sb.append(", DateTime='");
        sb.append(this.DateTime);
        sb.append('\'');
        sb.append(", download='");
        sb.append(this.download);
        sb.append('\'');
        sb.append(", upload='");
        sb.append(this.upload);
        sb.append('\'');
        sb.append(", pingMin='");
        sb.append(this.pingMin);
        sb.append('\'');
        sb.append(", pingMax='");
        sb.append(this.pingMax);
        sb.append('\'');
        sb.append(", pingAvg='");
        sb.append(this.pingAvg);
        sb.append('\'');
        sb.append(", pingLoss='");
        sb.append(this.pingLoss);
        sb.append('\'');
        sb.append('}');
        return sb.toString();
    }
}
