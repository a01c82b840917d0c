/*
 * Snapshot of connectivity state: transport type, online flag, IP address and upload and download
 * rates. clone and equals let NetworkTask keep a private copy of the last reported state and
 * report again only when a field differs.
 */
package app.network2;

import java.util.EventObject;

public class NetworkEvent extends EventObject {
    public String ipAddress= "";
    public String transportType = "";
    public boolean online = false;
    /**
     * Kilobits counted over one timer tick, as computed by NetworkTask's traffic timer.
     */
    public double upload = 0;
    public double download = 0;
    public NetworkEvent(Object source) {
        super(source);
    }

    @Override
    protected NetworkEvent clone() {
        // The copy's event source is this event, not the source of the original.
        NetworkEvent info = new NetworkEvent(this);
        info.transportType = this.transportType;
        info.online = this.online;
        info.upload = this.upload;
        info.download = this.download;
        info.ipAddress = this.ipAddress;
        return info;
    }

    @Override
    public boolean equals(Object o) {
        // All five fields are compared, the rates by exact double equality, so any change of a
        // rounded rate counts as a difference.
        NetworkEvent ev = (NetworkEvent)o;
        return  this.online == ev.online &&
                this.transportType.equals(ev.transportType)&&
                this.ipAddress.equals(ev.ipAddress)&&
                this.download == ev.download &&
                this.upload == ev.upload;
    }

    @Override
    public String toString() {
        return "EventNetworkObject{" +
                "TransportType='" + transportType + '\'' +
                ", Download=" + String.valueOf(download) +
                ", Upload=" + String.valueOf(upload) +
                ", IsOnline=" + String.valueOf(online) +
                ", IpAddress='" + ipAddress + '\'' +
                '}';
    }
}
