/*
 * Parcelable, cloneable record of one ping measurement. It holds operator, network and cell
 * identifiers, signal and ping statistics, transfer results, location and user fields, all as
 * strings except a long timestamp. writeToParcel and the protected Parcel constructor handle the
 * fields in one shared order, and CREATOR calls that constructor when a record is read back.
 * Values are otherwise filled one by one through setters and read through getters.
 */
package com.telnelix.mobiqos.data.local.b;

import android.os.Parcel;
import android.os.Parcelable;

public class PingRecord implements Parcelable, Cloneable {
    /**
     * Android looks up a public static field named CREATOR to rebuild Parcelable objects, so
     * renaming or removing it breaks unparceling.
     */
    public static final Creator<PingRecord> CREATOR = new Creator<PingRecord>() {
        @Override
        public PingRecord createFromParcel(Parcel parcel) {
            return new PingRecord(parcel);
        }

        @Override
        public PingRecord[] newArray(int size) {
            // The returned array holds size null entries.
            return new PingRecord[size];
        }
    };
    private String accuracy;
    private String cellId;
    private String cellKey;
    private String ci;
    private String dateTime;
    private String download;
    private String fileName;
    private String lac;
    private String latitude;
    private String longitude;
    private String networkType;
    private String nodeId;
    private String operator;
    private String pingAvg;
    private String pingLoss;
    private String pingMax;
    private String pingMin;
    private String rsrp;
    private String siteKey;
    /**
     * Assigned only by the Parcel constructor; a record made with the no-argument constructor
     * keeps 0, and no accessor exposes it.
     */
    private long timestamp;
    private String upload;
    private String userId;

    /**
     * Leaves every string null and timestamp 0, so setters must fill in whatever a caller needs.
     */
    public PingRecord() {
    }

    /**
     * Reads must follow writeToParcel's order exactly: timestamp, dateTime, fileName and so on
     * through userId. Adding a field on only one side shifts every later value into the wrong
     * field.
     */
    protected PingRecord(Parcel parcel) {
        this.timestamp = parcel.readLong();
        this.dateTime = parcel.readString();
        this.fileName = parcel.readString();
        this.operator = parcel.readString();
        this.networkType = parcel.readString();
        this.cellId = parcel.readString();
        this.siteKey = parcel.readString();
        this.lac = parcel.readString();
        this.ci = parcel.readString();
        this.nodeId = parcel.readString();
        this.rsrp = parcel.readString();
        this.pingMin = parcel.readString();
        this.pingMax = parcel.readString();
        this.pingAvg = parcel.readString();
        this.pingLoss = parcel.readString();
        this.download = parcel.readString();
        this.upload = parcel.readString();
        this.cellKey = parcel.readString();
        this.latitude = parcel.readString();
        this.longitude = parcel.readString();
        // longitude, read just above, has a getter but no setter, so outside this constructor it
        // stays null.
        this.accuracy = parcel.readString();
        this.userId = parcel.readString();
    }

    public String getCi() {
        return this.ci;
    }

    public String getLac() {
        return this.lac;
    }

    public String getCellKey() {
        return this.cellKey;
    }

    public String getSiteKey() {
        return this.siteKey;
    }

    public String getCellId() {
        return this.cellId;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setPingLoss(String pingLoss) {
        this.pingLoss = pingLoss;
    }

    public void setAccuracy(String accuracy) {
        this.accuracy = accuracy;
    }

    public void setPingAvg(String pingAvg) {
        this.pingAvg = pingAvg;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setDownload(String download) {
        this.download = download;
    }

    public void setUpload(String upload) {
        this.upload = upload;
    }

    public void setPingMax(String pingMax) {
        this.pingMax = pingMax;
    }

    public void setPingMin(String pingMin) {
        this.pingMin = pingMin;
    }

    public void setRsrp(String rsrp) {
        this.rsrp = rsrp;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public void setCi(String ci) {
        this.ci = ci;
    }

    public void setLac(String lac) {
        this.lac = lac;
    }

    public String getNetworkType() {
        return this.networkType;
    }

    public void setCellKey(String cellKey) {
        this.cellKey = cellKey;
    }

    public void setSiteKey(String siteKey) {
        this.siteKey = siteKey;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone copies each field reference. Because String is immutable, a setter called
        // on the copy leaves the original untouched.
        return super.clone();
    }

    public String getOperator() {
        return this.operator;
    }

    public void setCellId(String cellId) {
        this.cellId = cellId;
    }

    @Override
    public int describeContents() {
        // 0 means no special objects, such as file descriptors, are written into the parcel.
        return 0;
    }

    public String getUserId() {
        return this.userId;
    }

    public String getPingLoss() {
        return this.pingLoss;
    }

    public String getAccuracy() {
        return this.accuracy;
    }

    public String getPingAvg() {
        return this.pingAvg;
    }

    public String getLongitude() {
        return this.longitude;
    }

    public String getLatitude() {
        return this.latitude;
    }

    public String getDownload() {
        return this.download;
    }

    public String getUpload() {
        return this.upload;
    }

    public String getPingMax() {
        return this.pingMax;
    }

    public String getPingMin() {
        return this.pingMin;
    }

    public String getRsrp() {
        return this.rsrp;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // writeString accepts null and readString returns it, so null fields survive a round trip.
        // The order here must stay in step with the Parcel constructor.
        parcel.writeLong(this.timestamp);
        parcel.writeString(this.dateTime);
        parcel.writeString(this.fileName);
        parcel.writeString(this.operator);
        parcel.writeString(this.networkType);
        parcel.writeString(this.cellId);
        parcel.writeString(this.siteKey);
        parcel.writeString(this.lac);
        parcel.writeString(this.ci);
        parcel.writeString(this.nodeId);
        parcel.writeString(this.rsrp);
        parcel.writeString(this.pingMin);
        parcel.writeString(this.pingMax);
        parcel.writeString(this.pingAvg);
        parcel.writeString(this.pingLoss);
        parcel.writeString(this.download);
        parcel.writeString(this.upload);
        parcel.writeString(this.cellKey);
        parcel.writeString(this.latitude);
        parcel.writeString(this.longitude);
        parcel.writeString(this.accuracy);
        parcel.writeString(this.userId);
    }

    public String getNodeId() {
        return this.nodeId;
    }

    public String getDateTime() {
        return this.dateTime;
    }
}
