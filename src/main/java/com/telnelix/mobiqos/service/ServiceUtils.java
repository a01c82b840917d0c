/*
 * Reports whether a service of the given class is running as a foreground service, scanning the
 * running services and returning false when none of that class is found.
 */
package com.telnelix.mobiqos.service;

import android.app.ActivityManager;
import android.content.Context;

public class ServiceUtils {
    public static boolean isServiceForeground(Context c, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager)
                c.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(info.service.getClassName())) {
                return info.foreground;
            }
        }
        return false;
    }
}
