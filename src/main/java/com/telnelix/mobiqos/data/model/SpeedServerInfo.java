/*
 * Describes a speed-test server by id, name, and download and upload URLs.
 */
package com.telnelix.mobiqos.data.model;

public class SpeedServerInfo {
    public int Id;
    public String Name, DownloadUrl, UploadUrl;

    /**
     * Returns only Name, so anything that shows this object as text shows the server name, or null
     * when Name is unset.
     */
    @Override
    public String toString() {
        return Name;
    }
}
