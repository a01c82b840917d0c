/*
 * Holds the result of pinging one address: minimum, maximum and average times, sent and received
 * counts, and loss. It also records the time the object was created. The class can be passed
 * between Android components as a Parcelable and printed through toString.
 */
package com.telnelix.mobiqos.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class PingLogInfo implements Parcelable {

    public String IpAddress;
    public double PingMin = 0, PingMax = 0, PingAvg = 0;
    public int PingNumSent = 0, PingNumReceived = 0;
    public double PingLoss = 0;
    public Date DateTime;
    public PingLogInfo() {
        this.DateTime = new Date();
    }

    /**
     * Reads the fields in the order writeToParcel writes them. DateTime is not in the parcel, so
     * the copy gets the time it was rebuilt, not the time of the original.
     */
    protected PingLogInfo(Parcel in) {
        IpAddress = in.readString();
        PingMin = in.readDouble();
        PingMax = in.readDouble();
        PingAvg = in.readDouble();
        PingNumSent = in.readInt();
        PingNumReceived = in.readInt();
        PingLoss = in.readDouble();
        this.DateTime = new Date();
    }

    /**
     * newArray returns an array of the requested size with every slot null.
     */
    public static final Creator<PingLogInfo> CREATOR = new Creator<PingLogInfo>() {
        @Override
        public PingLogInfo createFromParcel(Parcel in) {
            return new PingLogInfo(in);
        }

        @Override
        public PingLogInfo[] newArray(int size) {
            return new PingLogInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the seven ping fields in the order the Parcel constructor reads them; DateTime is
     * left out.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(IpAddress);
        dest.writeDouble(PingMin);
        dest.writeDouble(PingMax);
        dest.writeDouble(PingAvg);
        dest.writeInt(PingNumSent);
        dest.writeInt(PingNumReceived);
        dest.writeDouble(PingLoss);
    }

    /**
     * Leaves out DateTime and prints the ping fields under shorter labels.
     */
    @Override
    public String toString() {
        return "PingLogInfo{" +
                "IpAddress='" + IpAddress + '\'' +
                ", MinPing=" + PingMin +
                ", MaxPing=" + PingMax +
                ", AvgPing=" + PingAvg +
                ", NumSent=" + PingNumSent +
                ", NumReceived=" + PingNumReceived +
                ", PercentLoss=" + PingLoss +
                '}';
    }
}
