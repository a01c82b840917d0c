/*
 * Holds one measurement record from the API: cell identity, signal level and quality, network
 * type, position, throughput, ping statistics and log metadata. Gson fills the fields from the
 * JSON keys named in the @SerializedName annotations. The Parcelable half lets a record pass
 * between Android components by writing and reading every field in one fixed order. The remaining
 * methods are read-only accessors; a few slice the created-date string or pick a display label for
 * the cell.
 */
package com.telnelix.mobiqos.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.StringUtils;

import com.google.gson.annotations.SerializedName;

public class LogDetail extends BaseModel implements Parcelable {

    @SerializedName("Id")
    private String id;
    @SerializedName("FileName")
    private String fileName;
    @SerializedName("LogFileId")
    private int logFileId;
    @SerializedName("CreatedDate")
    private String createdDate;
    @SerializedName("DateTime")
    private String dateTime;
    @SerializedName("CellId")
    private String cellId;
    @SerializedName("CellType")
    private String cellType;
    @SerializedName("SiteKey")
    private String siteKey;
    @SerializedName("Level")
    private String level;
    @SerializedName("Quality")
    private String quality;
    @SerializedName("NetworkType")
    private String networkType;
    @SerializedName("Longitude")
    private float longitude;
    @SerializedName("Latitude")
    private float latitude;
    @SerializedName("Download")
    private float download;
    @SerializedName("Upload")
    private float upload;
    @SerializedName("PingMin")
    private float pingMin;
    @SerializedName("PingMax")
    private float pingMax;
    @SerializedName("PingAvg")
    private float pingAvg;
    @SerializedName("PingLoss")
    private float pingLoss;
    @SerializedName("PingNumReceived")
    private int pingNumReceived;
    @SerializedName("PingNumSent")
    private int pingNumSent;
    @SerializedName("IpAddress")
    private String ipAddress;
    @SerializedName("CellKey")
    private String cellKey;
    @SerializedName("NodeId")
    private int nodeId;
    @SerializedName("ServeTime")
    private int serveTime;
    @SerializedName("Event")
    private String event;
    @SerializedName("LogType")
    private String logType;
    @SerializedName("LogName")
    private String logName;

    /**
     * Rebuilds a record from a parcel. A Parcel carries no field names, so the reads must follow
     * exactly the order and types that writeToParcel uses. Inserting, dropping or reordering one
     * field here without the same change there shifts every later value into the wrong field.
     */
    protected LogDetail(Parcel in) {
        id = in.readString();
        fileName = in.readString();
        logFileId = in.readInt();
        createdDate = in.readString();
        dateTime = in.readString();
        cellId = in.readString();
        cellType = in.readString();
        siteKey = in.readString();
        level = in.readString();
        quality = in.readString();
        networkType = in.readString();
        longitude = in.readFloat();
        latitude = in.readFloat();
        download = in.readFloat();
        upload = in.readFloat();
        pingMin = in.readFloat();
        pingMax = in.readFloat();
        pingAvg = in.readFloat();
        pingLoss = in.readFloat();
        pingNumReceived = in.readInt();
        pingNumSent = in.readInt();
        ipAddress = in.readString();
        cellKey = in.readString();
        nodeId = in.readInt();
        serveTime = in.readInt();
        event = in.readString();
        logType = in.readString();
        logName = in.readString();
    }

    /**
     * Factory Android uses to recreate records from parcels; newArray returns an array of the
     * requested size with every slot null.
     */
    public static final Creator<LogDetail> CREATOR = new Creator<LogDetail>() {
        @Override
        public LogDetail createFromParcel(Parcel in) {
            return new LogDetail(in);
        }

        @Override
        public LogDetail[] newArray(int size) {
            return new LogDetail[size];
        }
    };

    /**
     * Returns cellId when cellKey is null or empty, and otherwise returns cellKey passed through
     * StringUtils.shortenName. The first branch returns null when cellId is also null.
     */
    public String getCellDisplay() {
        if (cellKey == null || cellKey.equals("")) {
            return cellId;
        }
        else {
            return StringUtils.shortenName(cellKey);
        }
    }

    public String getCellId() {
        return cellId;
    }

    public String getCellKey() {
        return cellKey;
    }

    public String getCellType() {
        return cellType;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    /**
     * Returns characters 0 to 9 of createdDate. Throws NullPointerException when createdDate is
     * null and StringIndexOutOfBoundsException when it is shorter than ten characters.
     */
    public String getCreatedDateOnly() {
        return createdDate.substring(0, 10);
    }

    /**
     * Returns only the first five characters of createdDate, with the same null and length
     * failures as getCreatedDateOnly.
     */
    public String getCreatedDayOnly() {
        return createdDate.substring(0, 5);
    }

    /**
     * Returns the five characters at positions 11 to 15 and skips position 10, so createdDate must
     * be at least 16 characters long or this throws.
     */
    public String getCreatedTimeOnly() {
        return createdDate.substring(11, 16);
    }

    public String getDateTime() {
        return dateTime;
    }

    public float getDownload() {
        return download;
    }

    public String getEvent() {
        return event;
    }

    public String getFileName() {
        return fileName;
    }

    public String getId() {
        return id;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public float getLatitude() {
        return latitude;
    }

    public String getLevel() {
        return level;
    }

    public int getLogFileId() {
        return logFileId;
    }

    public String getLogName() {
        return logName;
    }

    public String getLogType() {
        return logType;
    }

    public float getLongitude() {
        return longitude;
    }

    public String getNetworkType() {
        return networkType;
    }

    public int getNodeId() {
        return nodeId;
    }

    public float getPingAvg() {
        return pingAvg;
    }

    public float getPingLoss() {
        return pingLoss;
    }

    public float getPingMax() {
        return pingMax;
    }

    public float getPingMin() {
        return pingMin;
    }

    public int getPingNumReceived() {
        return pingNumReceived;
    }

    public int getPingNumSent() {
        return pingNumSent;
    }

    public String getQuality() {
        return quality;
    }

    public int getServeTime() {
        return serveTime;
    }

    public String getSiteKey() {
        return siteKey;
    }

    public float getUpload() {
        return upload;
    }

    /**
     * Zero, because the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes every field in the order the Parcel constructor reads it back. String fields may be
     * null, since Parcel.writeString accepts null and readString returns it.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(fileName);
        dest.writeInt(logFileId);
        dest.writeString(createdDate);
        dest.writeString(dateTime);
        dest.writeString(cellId);
        dest.writeString(cellType);
        dest.writeString(siteKey);
        dest.writeString(level);
        dest.writeString(quality);
        dest.writeString(networkType);
        dest.writeFloat(longitude);
        dest.writeFloat(latitude);
        dest.writeFloat(download);
        dest.writeFloat(upload);
        dest.writeFloat(pingMin);
        dest.writeFloat(pingMax);
        dest.writeFloat(pingAvg);
        dest.writeFloat(pingLoss);
        dest.writeInt(pingNumReceived);
        dest.writeInt(pingNumSent);
        dest.writeString(ipAddress);
        dest.writeString(cellKey);
        dest.writeInt(nodeId);
        dest.writeInt(serveTime);
        dest.writeString(event);
        dest.writeString(logType);
        dest.writeString(logName);
    }
}
