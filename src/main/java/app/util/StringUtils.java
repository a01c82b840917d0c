/*
 * Small string helpers for capitalizing, shortening long node names, formatting dates and times
 * with SimpleDateFormat in the default time zone, and pulling the host out of a URL.
 */
package app.util;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

public class StringUtils {
    public static String capitalize(String str) {
        if (str == null || str.isEmpty()) return str;
        // Lowercases everything first, so "hELLO wORLD" becomes "Hello world".
        str = str.toLowerCase();
        return str.substring(0, 1).toUpperCase() + str.substring(1);
    }

    public static String shortenName(String nodeName) {
        if (nodeName.length() > 15) {
            // Over 15 characters, the name keeps its first 8, then "...", then the tail from the
            // last underscore, or just the last character if there is none: "ABCDEFGHIJKL_123"
            // gives "ABCDEFGH..._123"; a null name throws.
            nodeName = nodeName.substring(0, 8) + "..." + (nodeName.lastIndexOf("_") >= 0 ? nodeName.substring(nodeName.lastIndexOf("_")) : nodeName.substring(nodeName.length() - 1));
        }

        return nodeName;
    }

    public static String formatDate(int day, int month, int year) {
        // Day and month are zero-padded to two digits, and the year is used as given, so day 5,
        // month 3 starts "05/03/".
        String sDate = day >= 10 ? String.valueOf(day) : "0" + String.valueOf(day);
        sDate += "/";
        sDate += month >= 10 ? String.valueOf(month) : "0" + String.valueOf(month);
        sDate += "/" + String.valueOf(year);
        return sDate;
    }

    public static String formatDateTime(Date date) {
        SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        return dateFormatter.format(date);
    }

    public static String formatDate(Date date, String format) {
        SimpleDateFormat dateFormatter = new SimpleDateFormat(format);
        return dateFormatter.format(date);
    }

    public static String extractHost(String fileUrl) {
        try {
            URL url = new URL(fileUrl);
            return url.getHost();
        } catch (Exception ex) {
            // A string that is not a valid URL, such as one with no scheme, comes back unchanged.
            return fileUrl;
        }
    }

    public static String formatTime(Date date) {
        SimpleDateFormat dateFormatter = new SimpleDateFormat("HH:mm:ss");
        return dateFormatter.format(date);
    }
}
