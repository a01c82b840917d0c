/*
 * Plain holder for app release details, with public fields filled by the caller and a toString
 * that prints them.
 */
package com.telnelix.mobiqos.data.model;

public class AppVersionInfo {
    public String DateUpdated;
    public String LinkApp;
    public String Platform;
    public int VersionCode;
    public String VersionName;

    @Override
    public String toString() {
        // Prints Platform, VersionCode, VersionName, DateUpdated and LinkApp in that order. String
        // values are quoted, VersionCode is not, and null fields print as null.
        StringBuilder sb = new StringBuilder();
        sb.append("AppVersionInfo{Platform='");
        sb.append(this.Platform);
        sb.append('\'');
        sb.append(", VersionCode=");
        sb.append(this.VersionCode);
        sb.append(", VersionName='");
        sb.append(this.VersionName);
        sb.append('\'');
        sb.append(", DateUpdated='");
        sb.append(this.DateUpdated);
        sb.append('\'');
        sb.append(", LinkApp='");
        sb.append(this.LinkApp);
        sb.append('\'');
        sb.append('}');
        return sb.toString();
    }
}
