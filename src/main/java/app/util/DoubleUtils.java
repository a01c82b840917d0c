/*
 * Rounds a double, or a trimmed string parsed as one, half up by scaling with 10 to the power of
 * places, rounding, and dividing back.
 */
package app.util;

public class DoubleUtils {
    public static Double roundDouble(double d, int places) {
        int i = 1;
        long l = 10;
        // l starts at 10, so places of 0 or less still round to one decimal: 2.36 gives 2.4.
        for (; i < places; ++i) {
            l *= 10;
        }

        return (double) (Math.round(d * l)) / l;
    }

    public static Double parseRounded(String str, int places) {
        Double d = Double.parseDouble(str.trim());
        int i = 1;
        long l = 10;
        for (; i < places; ++i) {
            l *= 10;
        }

        return (double) (Math.round(d * l)) / l;
    }
}
