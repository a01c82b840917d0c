/*
 * Gson fills the fields from the JSON keys named in the annotations: a name, an address, upload
 * and download URLs, a number, a validity flag, and created and updated audit fields. Parcelable
 * support writes and reads the same fields in one shared order so an entry can be passed between
 * Android components. The getters only expose the values.
 */
package com.telnelix.mobiqos.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Server entry from the API.
 */
public class ServerInfo implements Parcelable {

    @SerializedName("Id")
    private int id;
    @SerializedName("Name")
    private String name;
    @SerializedName("IpAddress")
    private String ipAddress;
    @SerializedName("UploadUrl")
    private String uploadUrl;
    @SerializedName("DownloadUrl")
    private String downloadUrl;
    @SerializedName("No")
    private int no;
    @SerializedName("Valid")
    private boolean valid;
    @SerializedName("CreatedDate")
    private String createdDate;
    @SerializedName("UpdatedDate")
    private String updatedDate;
    @SerializedName("CreatedBy")
    private String createdBy;
    @SerializedName("UpdatedBy")
    private String updatedBy;

    /**
     * Must read in exactly the order writeToParcel writes, or every later field is misread. valid
     * comes back from one byte, and any nonzero value means true.
     */
    protected ServerInfo(Parcel in) {
        id = in.readInt();
        name = in.readString();
        ipAddress = in.readString();
        uploadUrl = in.readString();
        downloadUrl = in.readString();
        no = in.readInt();
        valid = in.readByte() != 0;
        createdDate = in.readString();
        updatedDate = in.readString();
        createdBy = in.readString();
        updatedBy = in.readString();
    }

    /**
     * newArray returns a null-filled array of the requested size.
     */
    public static final Creator<ServerInfo> CREATOR = new Creator<ServerInfo>() {
        @Override
        public ServerInfo createFromParcel(Parcel in) {
            return new ServerInfo(in);
        }

        @Override
        public ServerInfo[] newArray(int size) {
            return new ServerInfo[size];
        }
    };

    public String getCreatedBy() {
        return createdBy;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public int getId() {
        return id;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getName() {
        return name;
    }

    public int getNo() {
        return no;
    }

    public String getUpdatedBy() {
        return updatedBy;
    }

    public String getUpdatedDate() {
        return updatedDate;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }

    public boolean isValid() {
        return valid;
    }

    /**
     * Zero, because no file descriptors are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the fields in the order the Parcel constructor reads them; valid is stored as byte 1
     * or 0 through writeByte.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(ipAddress);
        dest.writeString(uploadUrl);
        dest.writeString(downloadUrl);
        dest.writeInt(no);
        dest.writeByte((byte) (valid ? 1 : 0));
        dest.writeString(createdDate);
        dest.writeString(updatedDate);
        dest.writeString(createdBy);
        dest.writeString(updatedBy);
    }
}
