/*
 * Event object carrying one PingLogInfo record in a public field, null until set.
 */
package app.network2;

import com.telnelix.mobiqos.data.model.PingLogInfo;

import java.util.EventObject;

public class PingEvent extends EventObject {
    public PingLogInfo pingLog;

    public PingEvent(Object source) {
        super(source);
    }
}
