/*
 * Rounds doubles to a decimal scale and turns a byte count over a duration into a bitrate rounded
 * to one decimal.
 */
package app.util;

public class MathUtils {
    public static double roundTo(double num, int scale) {
        if (scale < 0) {
            throw new IllegalArgumentException();
        }
        // Scale 2 gives 100, so 3.14159 becomes 314 after rounding, then 3.14.
        double multiplyer = (long)Math.pow(10, scale);
        return (double)Math.round(num * multiplyer) / multiplyer;
    }

    public static double bitrateKbps(long totalBytes, long millis) {
        // Bits per second divided by 1000: 125000 bytes in 1000 ms is 1000000 bit/s, so 1000.0
        // kbps, and bitrateMbps gives 1.0.
        return roundTo((((double) totalBytes) * 8.0 / ((double) millis / 1000.0)) / 1000.0, 1);
    }

    public static double bitrateMbps(long totalBytes, long millis) {
        return roundTo((((double) totalBytes) * 8.0 / ((double) millis / 1000.0)) / 1000000.0, 1);
    }
}
