/*
 * Turns Android telephony network-type codes into labels, either a coarse generation such as "3G"
 * or the specific technology name, converts ASU readings to dBm, and checks whether a mobile or
 * Wi-Fi connection is up. getQualityColor picks a map color for a measured value by routing the
 * measurement kind to one of three threshold tables. Each table returns a packed int from
 * Color.rgb, and values outside every band fall to a fixed last color.
 */
package app.util;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class NetworkUtils {
    //region Network Type

    public static String getNetworkGeneration(int networkType) {
        // GSM and UMTS/HSPA types collapse to 2G or 3G, LTE to 4G and NR to 5G, while CDMA-family
        // types other than plain CDMA, and IDEN, return their own names; unlisted codes, including
        // IWLAN, give "UNKNOWN".
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_CDMA:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                return "EVDO_0";
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                return "EVDO_A";
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return "1xRTT";
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "IDEN";
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                return "EVDO_B";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4G";
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return "EHRPD";
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_GSM:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5G";
            default:
                return "UNKNOWN";
        }
    }

    public static int rssiFromAsu(int asu) {
        // Two dBm per ASU step up from -113: asu 0 gives -113 dBm and asu 31 gives -51 dBm; the
        // input is not range-checked.
        return asu * 2 - 113;
    }


    public static boolean hasNetwork(Context ctx) {
        // Mobile is checked first, and Wi-Fi only when mobile is not connected.
        return hasMobileNetwork(ctx) || hasWifiNetwork(ctx);
    }

    public static boolean hasMobileNetwork(Context ctx) {
        try {
            // Any failure, such as getNetworkInfo returning null on a device without that
            // transport, lands in the catch and yields false rather than throwing.
            ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(ctx.CONNECTIVITY_SERVICE);
            NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (mobileInfo.isConnected()) {
                return true;
            }
            return false;
        } catch (Exception ex) {
            return false;
        }
    }

    public static boolean hasWifiNetwork(Context ctx) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(ctx.CONNECTIVITY_SERVICE);
            NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifiInfo.isConnected()) {
                return true;
            }
            return false;
        } catch (Exception ex) {
            return false;
        }
    }

    //endregion

    //region Network Type Name

    public static String getNetworkTypeName(int networkType) {
        // Returns the specific radio technology name rather than a generation.
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return "1xRTT";
            case TelephonyManager.NETWORK_TYPE_CDMA:
                return "CDMA";
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return "EDGE";
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return "EHRPD";
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                return "EVDO_0";
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                return "EVDO_A";
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                return "EVDO_B";
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return "GPRS";
            case TelephonyManager.NETWORK_TYPE_GSM:
                return "GSM";
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                return "HSDPA";
            case TelephonyManager.NETWORK_TYPE_HSPA:
                return "HSPA";
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                // The only label that differs from its constant's name; unlike
                // getNetworkGeneration, this method also names IWLAN.
                return "HSPA+";
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                return "HSUPA";
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "IDEN";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "LTE";
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return "UMTS";
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return "IWLAN";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "NR";
            default:
                return "UNKNOWN";
        }
    }

    //endregion

    //region Network Quality

    public static int getEcnoColor(double dbValue) {
        int colorValue;

        // Each band includes its lower bound, so -6 is in the first band and -10 in the second; -8
        // gives green (0,153,0), while 0 or above and anything below -15 give red.
        if (-6 <= dbValue && dbValue < 0) { //LD
            colorValue = Color.rgb(0, 0, 255);
        } else if (-10 <= dbValue && dbValue < -6) { //LK
            colorValue = Color.rgb(0, 153, 0);
        } else if (-12 <= dbValue && dbValue < -10) { //CL
            colorValue = Color.rgb(153, 255, 51);
        } else if (-15 <= dbValue && dbValue < -12) { //TB
            colorValue = Color.rgb(250, 172, 68);
        } else {
            colorValue = Color.rgb(255, 0, 0);
        }

        return colorValue;
    }

    public static int getRssiColor(double dbValue) {
        int colorValue;

        // Ten-dB bands from -65 down to -105, each closed at its lower end: -70 gives green, -100
        // red. Values of 0 or above and values below -105 both fall through to black.
        if (-65 <= dbValue && dbValue < 0) { //LD
            colorValue = Color.rgb(0, 0, 255);
        } else if (-75 <= dbValue && dbValue < -65) { //LK
            colorValue = Color.rgb(0, 153, 0);
        } else if (-85 <= dbValue && dbValue < -75) { //CL
            colorValue = Color.rgb(153, 255, 51);
        } else if (-95 <= dbValue && dbValue < -85) { //TB
            colorValue = Color.rgb(250, 172, 68);
        } else if (-105 <= dbValue && dbValue < -95) {
            colorValue = Color.rgb(255, 0, 0);
        } else {
            colorValue = Color.rgb(0, 0, 0);
        }

        return colorValue;
    }

    public static int getMosColor(double mosValue) {
        int colorValue;

        // One-point bands; 4 and above is blue, and anything below 1, including negative values
        // and NaN, is black. Example: 3.5 gives light green (153,255,51).
        if (4 <= mosValue) {
            colorValue = Color.rgb(0, 0, 255);
        } else if (3 <= mosValue && mosValue < 4) {
            colorValue = Color.rgb(153, 255, 51);
        } else if (2 <= mosValue && mosValue < 3) {
            colorValue = Color.rgb(250, 172, 68);
        } else if (1 <= mosValue && mosValue < 2) {
            colorValue = Color.rgb(255, 0, 0);
        } else {
            colorValue = Color.rgb(0, 0, 0);
        }

        return colorValue;
    }

    public static int getQualityColor(String technology, double value) {
        // Black is the default, so an unrecognised kind keeps it; names match case-sensitively,
        // and a null kind throws NullPointerException from the string switch.
        int colorValue = Color.rgb(0, 0, 0);

        // The grouped kinds share one table each, so the same dB thresholds apply whichever kind
        // of a group is passed.
        switch (technology) {
            case "RXLEV":
            case "RSCP":
            case "RSRP":
                colorValue = getRssiColor(value);
                break;
            case "ECNO":
            case "RSRQ":
                colorValue = getEcnoColor(value);
                break;
            case "MOS":
                colorValue = getMosColor(value);
                break;
        }

        return colorValue;
    }

    //endregion

}
