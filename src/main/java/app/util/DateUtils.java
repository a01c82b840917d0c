/*
 * Formats an epoch-millisecond timestamp as text using the given SimpleDateFormat pattern, in the
 * device's default time zone and locale.
 */
package app.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DateUtils {
    public static String formatMillis(long millis, String format) {
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return formatter.format(calendar.getTime());
    }
}
