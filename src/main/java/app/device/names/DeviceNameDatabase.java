package app.device.names;

import android.content.Context;

import com.jaredrummler.android.device.DeviceDatabase;
import com.jaredrummler.android.device.DeviceName;

/**
 * Looks a device up in the device-name database of com.jaredrummler:android-device-names (its
 * asset android-devices.db, table devices(name, codename, model)), matching the codename or the
 * model.
 */
public class DeviceNameDatabase implements AutoCloseable {
    private final DeviceDatabase database;

    public DeviceNameDatabase(Context context) {
        // The library copies its database on first use; two lookups at once must not both copy it.
        synchronized (DeviceNameDatabase.class) {
            this.database = new DeviceDatabase(context);
        }
    }

    /**
     * Returns the matching device, or null when the database has none. The database has no
     * manufacturer column, so manufacturer is left null.
     */
    public DeviceNames.DeviceInfo findDevice(String codename, String model) {
        DeviceName.DeviceInfo info = database.queryToDevice(codename, model);
        if (info == null) {
            return null;
        }
        return new DeviceNames.DeviceInfo(info.manufacturer, info.marketName, info.codename, info.model);
    }

    @Override
    public void close() {
        database.close();
    }
}
