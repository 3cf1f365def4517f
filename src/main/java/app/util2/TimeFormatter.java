/*
 * Turns millisecond amounts into short countdown and duration strings. formatCountdown subtracts a
 * clock reading from a target time. By the largest non-zero unit, it then passes year, month or
 * day counts to a string resource, or uses a zero-padded clock pattern for shorter spans.
 * formatDuration renders an elapsed amount as hours, minutes and seconds.
 */
package app.util2;

import android.content.Context;
import android.os.SystemClock;

import com.syvano.utils.R;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class TimeFormatter {
    /**
     * Starts true, and nothing in this class changes it.
     */
    private static final AtomicBoolean useRealtimeClock = new AtomicBoolean(true);

    // Formats the time left until the given moment; wall clock time is used only when no realtime flag applies.
    public static String formatCountdown(Context context, boolean usePrecise, boolean forceUseRealtime, long until) {
        String time;
        // until must be on the clock chosen here: elapsedRealtime since boot when forced or
        // precise, otherwise wall-clock epoch milliseconds.
        long timeMs = until - (forceUseRealtime ? SystemClock.elapsedRealtime() :
                (usePrecise && useRealtimeClock.get()) ? SystemClock.elapsedRealtime() : System.currentTimeMillis());

        // A target that has passed shows 00:00 rather than a negative count.
        if (timeMs < 0L) {
            time = "00:00";
        } else {
            long seconds = timeMs / 1000 % 60;
            long minutes = timeMs / (60 * 1000) % 60;
            long hours = timeMs / (60 * 60 * 1000) % 24;
            // Months are fixed 30-day blocks and years 360 days; each unit is taken modulo the
            // next larger one.
            long days = timeMs / (24 * 60 * 60 * 1000) % 30L;
            // The long literal is needed: 30*24*60*60*1000 is 2,592,000,000, which is beyond
            // Integer.MAX_VALUE and would overflow in int arithmetic.
            long months = timeMs / (30 * 24 * 60 * 60 * 1000L) % 12L;
            long years = timeMs / (12 * 30 * 24 * 60 * 60 * 1000L);

            // At most the two largest units are shown; the smaller one is dropped when it is zero,
            // and all lower units are ignored.
            if (years > 0) {
                if (months == 0L) {
                    time = context.getString(R.string.f, years);
                } else {
                    time = context.getString(R.string.g, years, months);
                }
            } else if (months > 0) {
                if (days == 0L) {
                    time = context.getString(R.string.d, months);
                } else {
                    time = context.getString(R.string.e, months, days);
                }
            } else if (days > 0) {
                time = context.getString(R.string.c, days);
            } else if (hours > 0) {
                // Example: 3,725,000 ms is 3725 s, giving seconds 5, minutes 2, hours 1, and the
                // result 01:02:05.
                time = String.format(Locale.getDefault(),
                        "%02d:%02d:%02d", hours, minutes, seconds
                );
            } else {
                time = String.format(Locale.getDefault(),
                        "%02d:%02d", minutes, seconds
                );
            }
        }

        return time;
    }

    public static String formatDuration(Long duration) {
        // Null yields two fields, unlike the three fields produced otherwise.
        if (duration == null) {
            return "00:00";
        } else {
            long seconds = duration / 1000 % 60;
            long minutes = duration / (60 * 1000) % 60;
            // Hours are not wrapped at 24: 90,000,000 ms gives hours 25, minutes 0 and seconds 0.
            long hours = duration / (60 * 60 * 1000);

            return CollectionUtils.format("%1$02d:%2$02d:%3$02d", hours, minutes, seconds);
        }
    }
}
