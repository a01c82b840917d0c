/*
 * Describes one recorded log file: device details, user and file identity, a summary of one
 * measurement, and the list of per-sample CellServeInfo rows. Both ToCSV methods turn that list
 * into CSV with the same 22-column header and column order. One writes to a file on disk through
 * opencsv and the other builds an in-memory string. Each row starts with the sample time formatted
 * day first, with 24-hour time, in the device's default time zone.
 */
package com.telnelix.mobiqos.data.model;

import com.opencsv.CSVWriter;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LogFileInfo {
    public Integer Id;
    /**
     * Stamped with the time the object is constructed.
     */
    public Date CreatedDate = new Date();
    /**
     * Only Platform has an initial value; the other three device fields start null.
     */
    public String Manufacturer, PhoneModel, AndroidVersion, Platform = "Android";
    public String UserName, FullPath, FileName, Type, Quality;
    public double Accuracy = 0;
    public double Upload = 0, Download = 0, PingLoss = 0, PingAvg = 0, PingMax = 0, PingMin = 0;
    public double Latitude = 0, Longitude = 0;
    public String SiteKey = Quality, CellKey = Quality, CellId = Quality, IpAddress = Quality, CellType = Quality;
    public Integer Level = 0;
    public int PingNumSent = 0, PingNumReceived = 0;

    /**
     * Source rows for both ToCSV methods. When it is null, the file variant returns null without
     * creating a file and the string variant returns an empty string.
     */
    public ArrayList<CellServeInfo> ListLogDetails;

    /**
     * Writes the header and one row per item to path + "/" + Filename, then closes the writer and
     * returns it, so the caller gets a writer that is already closed. Each record is a one-element
     * array holding a line already joined with commas, so opencsv sees one field per record. On
     * IOException the trace is printed and the writer is returned as it stood, which is null if
     * the file could not be opened.
     */
    public CSVWriter ToCSV(String path, String Filename) {
        CSVWriter csvWriter = null;
        if (this.ListLogDetails == null) return null;

        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        try {
            String csvFilePath = path + "/" + Filename;
            csvWriter = new CSVWriter(new FileWriter(csvFilePath));
            // adding header to csv
            List<String[]> data = new ArrayList<String[]>();
            String headerRecord = "DATETIME,CELL_ID,CELL_KEY,LEVEL,QUALITY,CELL_TYPE,NETWORK_TYPE,DOWNLOAD,UPLOAD,PING_AVG,PING_MIN,PING_MAX,PING_LOSS,PING_NUM_SENT,PING_NUM_RECEIVED,IP_ADDRESS,LONGITUDE,LATITUDE,ACCURACY,EVENT,TRANSPORT_TYPE,SERVE_TIME";
            data.add(new String[]{headerRecord});

            for (int i = 0; i < this.ListLogDetails.size(); i++) {
                CellServeInfo item = this.ListLogDetails.get(i);
                // Values are joined by plain string concatenation, so a null field appears as the
                // text null and commas inside a value are not escaped.
                data.add(new String[]{(dateFormat.format(item.DateTime)) + "," +
                        (item.CellId + "," +
                                item.CellKey + "," +
                                item.Level + "," +
                                item.Quality + "," +
                                item.CellType + "," +
                                item.NetWorkType + "," +
                                item.Download + "," +
                                item.Upload + "," +
                                item.PingAvg + "," +
                                item.PingMin + "," +
                                item.PingMax + "," +
                                item.PingLoss + "," +
                                item.PingNumSent + "," +
                                item.PingNumReceived + "," +
                                item.IpAddress + "," +
                                item.Longitude + "," +
                                item.Latitude + "," +
                                item.Accuracy + "," +
                                item.Event + "," +
                                item.TransportType + "," +
                                item.ServeTime
                        )});
            }
            csvWriter.writeAll(data);
            csvWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return csvWriter;
    }

    /**
     * Builds the same CSV as text. The header always ends with a newline and rows are separated by
     * newlines, with none after the last row. An empty list therefore yields the header and one
     * newline, and two items yield the header, newline, row one, newline, row two.
     */
    public String ToCSV() {
        if (this.ListLogDetails == null) return "";
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        StringBuilder csv = new StringBuilder();
        String headerRecord = "DATETIME,CELL_ID,CELL_KEY,LEVEL,QUALITY,CELL_TYPE,NETWORK_TYPE,DOWNLOAD,UPLOAD,PING_AVG,PING_MIN,PING_MAX,PING_LOSS,PING_NUM_SENT,PING_NUM_RECEIVED,IP_ADDRESS,LONGITUDE,LATITUDE,ACCURACY,EVENT,TRANSPORT_TYPE,SERVE_TIME";
        csv.append(headerRecord+"\n");
        for (int i = 0; i < this.ListLogDetails.size(); i++) {
            CellServeInfo item = this.ListLogDetails.get(i);
            csv.append(dateFormat.format(item.DateTime)+",");
            csv.append(item.CellId+",");
            csv.append(item.CellKey+",");
            csv.append(item.Level+",");
            csv.append(item.Quality+",");
            csv.append(item.CellType+",");
            csv.append(item.NetWorkType+",");
            csv.append(String.valueOf(item.Download)+",");
            csv.append(String.valueOf(item.Upload)+",");
            csv.append(item.PingAvg+",");
            csv.append(item.PingMin+",");
            csv.append(item.PingMax+",");
            csv.append(item.PingLoss+",");
            csv.append(item.PingNumSent+",");
            csv.append(item.PingNumReceived+",");
            csv.append(item.IpAddress+",");
            csv.append(item.Longitude+",");
            csv.append(item.Latitude+",");
            csv.append(item.Accuracy+",");
            csv.append(item.Event+",");
            csv.append(item.TransportType+",");
            csv.append(item.ServeTime);
            if (i<(this.ListLogDetails.size()-1)) csv.append("\n");
        }
        return csv.toString();
    }

}
