/*
 * Holds app-wide settings as static fields that other code reads directly. These are a location
 * interval and minimum distance, font sizes and radii, lookup tables from operator codes and
 * network generations to display names, and string constants for test and network types.
 * adjustForDensity only raises values and never lowers them, so it has to run before the affected
 * fields are read.
 */
package app.util;

import android.app.Application;
import android.util.DisplayMetrics;

import java.util.HashMap;
import java.util.Map;

public class AppConfig extends Application {
    public static long locationIntervalMillis = 10000;
    public static float locationMinDistance = 5f;
    public static int siteKeyFontSize = 17;
    public static int cellKeyFontSize = 14;
    public static int distanceFontSize = 15;
    public static int siteCircleRadius = 5;
    public static int signalRssiRadius = 5;
    public static int btsSignalOffset = 10;
    /**
     * At or above DENSITY_420, changes only siteKeyFontSize, cellKeyFontSize, siteCircleRadius and
     * signalRssiRadius; distanceFontSize and btsSignalOffset keep their defaults at every density.
     */
    public static void adjustForDensity(int densityDpi) {
        if (densityDpi >= DisplayMetrics.DENSITY_420) {
            siteKeyFontSize = 26;
            cellKeyFontSize = 23;
            siteCircleRadius = 7;
            signalRssiRadius = 7;
        }
    }

    public static final Map<String, String> operatorNames = new HashMap<>();

    static {
        operatorNames.put("45201", "Mobifone");
        operatorNames.put("45202", "Vinaphone");
    }

    public static final Map<String, String> signalMetricNames = new HashMap<>();

    static {
        signalMetricNames.put("2G", "RxLev");
        signalMetricNames.put("3G", "RSCP");
        signalMetricNames.put("4G", "RSRP");
    }

    public static final Map<String, String> qualityMetricNames = new HashMap<>();

    static {
        qualityMetricNames.put("2G", "RxQual");
        qualityMetricNames.put("3G", "EC/NO");
        qualityMetricNames.put("4G", "RSRQ");
    }

    public static class TestType {
        public static String signal = "SIGNAL";
        public static String download = "DOWNLOAD";
        public static String upload = "UPLOAD";
        public static String ping = "PING";
    }

    public static class NetworkType {
        public static String mobile = "MOBILE";
        public static String wifi = "WIFI";
    }
}
