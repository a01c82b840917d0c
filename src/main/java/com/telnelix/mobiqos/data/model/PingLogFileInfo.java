package com.telnelix.mobiqos.data.model;

import java.util.Date;

/**
 * Log file header of a ping run.
 * Like LogFileInfo, but ListLogDetails is kept as a single string and isPosted is added.
 */
public class PingLogFileInfo {
    public long Id;
    /**
     * Milliseconds since the epoch, taken when the object is constructed.
     */
    public long CreatedDate = new Date().getTime();
    public String Manufacturer, PhoneModel, AndroidVersion;
    public String UserName, FullPath, FileName, Type, Quality;
    public double Accuracy = 0;
    public double Upload = 0, Download = 0, PingLoss = 0, PingAvg = 0, PingMax = 0, PingMin = 0;
    public double Latitude = 0, Longitude = 0;
    /**
     * Quality is still null here, so these start as null.
     */
    public String SiteKey = Quality, CellKey = Quality, CellId = Quality, IpAddress = Quality, CellType = Quality;
    public Integer Level = 0;
    public int PingNumSent = 0, PingNumReceived = 0;

    public String ListLogDetails;
    public boolean isPosted;

}
