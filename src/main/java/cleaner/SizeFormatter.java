/*
 * Formats byte counts by dividing by 1024 until the value is below 1024 or the unit reaches TB.
 */
package cleaner;

import java.util.Locale;

/**
 * Byte counts as "<number> <unit>" (1024 based), e.g. "512 B", "1.5 KB", "12.3 MB"; zero or less
 * is "0".
 */
public class SizeFormatter {
    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    public static String formatSize(long size) {
        if (size <= 0) return "0";

        double value = size;
        int unit = 0;
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        // Bytes print as a whole number. Larger units get one decimal with Locale.US, so 1536
        // gives "1.5 KB" in any locale.
        if (unit == 0) return size + " " + UNITS[0];
        return String.format(Locale.US, "%.1f %s", value, UNITS[unit]);
    }
}
