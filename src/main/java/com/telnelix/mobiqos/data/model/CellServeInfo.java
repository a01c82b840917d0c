/*
 * Mutable record of one serving-cell sample, with identifiers, radio readings, location, transfer
 * and ping results, and logging metadata. The constructor sets every String except Id to empty and
 * sets the numbers to zero, leaving Id, Level, Lac, CI and NodeId null. Three helpers derive
 * values: getCellKey falls back to CellId, getLatLng treats a zero coordinate as unknown, and
 * getTime formats DateTime through StringUtils. clone gives a shallow copy.
 */
package com.telnelix.mobiqos.data.model;

import app.util.StringUtils;

import com.google.android.gms.maps.model.LatLng;

import java.util.Date;

public class CellServeInfo implements Cloneable {
    private static final long serialVersionUID = 11;

    public String Id;
    public Integer Level;
    public Integer Lac;
    public Integer CI;
    public Integer NodeId;
    public double Longitude;
    public double Latitude;
    public double Accuracy;
    public String TransportType;
    public double Download;
    public double Upload;
    public double PingMin;
    public double PingMax;
    public double PingAvg;
    public double PingLoss;
    public int PingNumSent;
    public int PingNumReceived;
    public String IpAddress;
    public String LteSnr;
    public String LteCqi;
    public String LtePci;
    public String Psc;
    public String Ta;
    public String Bsic;
    public String Arfcn;
    public String Operator;
    public String NetWorkType;
    public String CellType;
    public String Event;
    public String SiteKey;
    public String CellKey;
    public String Quality;
    public String CellId;
    public String LogName = "";
    /**
     * Initialized to the creation time; the constructor assigns a new Date again.
     */
    public Date DateTime = new Date();
    public String LogType = "";
    public Integer ServeTime = 0;

    public CellServeInfo() {
        this.LogType = "";
        this.ServeTime = Integer.valueOf(0);
        this.Longitude = 0.0d;
        this.Latitude = 0.0d;
        this.Accuracy = 0.0d;
        this.Download = 0.0d;
        this.Upload = 0.0d;
        this.PingMin = 0.0d;
        this.PingMax = 0.0d;
        this.PingAvg = 0.0d;
        this.PingLoss = 0.0d;
        this.PingNumSent = 0;
        this.PingNumReceived = 0;
        this.DateTime = new Date();
        this.LogName = "";
        this.IpAddress = "";
        this.TransportType = "";
        this.SiteKey = "";
        this.Event = "";
        this.Ta = "";
        this.Bsic = "";
        this.CellId = "";
        this.LtePci = "";
        this.Psc = "";
        this.LteCqi = "";
        this.Arfcn = "";
        this.LteSnr = "";
        this.CellType = "";
        this.NetWorkType = "";
        this.Operator = "";
        this.Quality = "";
        this.CellKey = "";
    }

    /**
     * The copy shares the same Date object as the original, so changing it in place through
     * setTime shows in both; the other fields are immutable or primitive.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public String getCellKey() {
        String key = this.CellKey;
        // Null or empty CellKey falls back to CellId: with CellKey "" and CellId "123" this
        // returns "123". Otherwise CellKey is returned as stored.
        return key == null ? this.CellId : key.equals("") ? this.CellId : this.CellKey;
    }

    public LatLng getLatLng() {
        // A zero in either coordinate counts as no fix: Latitude 0 with Longitude 105 gives null,
        // so points on the equator or prime meridian are dropped.
        return (this.Latitude == 0.0d || this.Longitude == 0.0d) ? null : new LatLng(this.Latitude, this.Longitude);
    }

    public String getTime() {
        // A null DateTime yields an empty string rather than reaching the formatter.
        return this.DateTime == null ? "" : StringUtils.formatTime(this.DateTime);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Every field except Id is listed. DateTime uses Date.toString, and Ta is labeled TA.
        sb.append("CellServeInfo{");
        sb.append("DateTime=");
        sb.append(this.DateTime);
        sb.append(", Level=");
        sb.append(this.Level);
        sb.append(", Quality='");
        sb.append(this.Quality);
        sb.append('\'');
        sb.append(", CellId='");
        sb.append(this.CellId);
        sb.append('\'');
        sb.append(", CellKey='");
        sb.append(this.CellKey);
        sb.append('\'');
        sb.append(", Lac=");
        sb.append(this.Lac);
        sb.append(", CI=");
        sb.append(this.CI);
        sb.append(", NodeId=");
        sb.append(this.NodeId);
        sb.append(", Operator='");
        sb.append(this.Operator);
        sb.append('\'');
        sb.append(", NetWorkType='");
        sb.append(this.NetWorkType);
        sb.append('\'');
        sb.append(", CellType='");
        sb.append(this.CellType);
        sb.append('\'');
        sb.append(", Event='");
        sb.append(this.Event);
        sb.append('\'');
        sb.append(", ServeTime=");
        sb.append(this.ServeTime);
        sb.append(", Longitude=");
        sb.append(this.Longitude);
        sb.append(", Latitude=");
        sb.append(this.Latitude);
        sb.append(", LteSnr='");
        sb.append(this.LteSnr);
        sb.append('\'');
        sb.append(", Arfcn='");
        sb.append(this.Arfcn);
        sb.append('\'');
        sb.append(", LteCqi='");
        sb.append(this.LteCqi);
        sb.append('\'');
        sb.append(", Psc='");
        sb.append(this.Psc);
        sb.append('\'');
        sb.append(", LtePci='");
        sb.append(this.LtePci);
        sb.append('\'');
        sb.append(", Bsic='");
        sb.append(this.Bsic);
        sb.append('\'');
        sb.append(", TA='");
        sb.append(this.Ta);
        sb.append('\'');
        sb.append(", SiteKey='");
        sb.append(this.SiteKey);
        sb.append('\'');
        sb.append(", Accuracy=");
        sb.append(this.Accuracy);
        sb.append(", TransportType='");
        sb.append(this.TransportType);
        sb.append('\'');
        sb.append(", Download=");
        sb.append(this.Download);
        sb.append(", Upload=");
        sb.append(this.Upload);
        sb.append(", LogType='");
        sb.append(this.LogType);
        sb.append('\'');
        sb.append(", IpAddress='");
        sb.append(this.IpAddress);
        sb.append('\'');
        sb.append(", LogName='");
        sb.append(this.LogName);
        sb.append('\'');
        sb.append(", PingMin=");
        sb.append(this.PingMin);
        sb.append(", PingMax=");
        sb.append(this.PingMax);
        sb.append(", PingAvg=");
        sb.append(this.PingAvg);
        sb.append(", PingLoss=");
        sb.append(this.PingLoss);
        sb.append(", PingNumSent=");
        sb.append(this.PingNumSent);
        sb.append(", PingNumReceived=");
        sb.append(this.PingNumReceived);
        sb.append('}');
        return sb.toString();
    }
}
