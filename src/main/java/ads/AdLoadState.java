/*
 * Mutable, chainable record of one ad's load progress, created only through create(). The load
 * start time comes from SystemClock.elapsedRealtime, so wall-clock changes do not affect it.
 * setLoading(true) stamps that time, and any call that clears loading sets it to zero. A zero
 * start time makes getElapsedTime return zero and isExpired return false.
 */
package ads;

import android.os.SystemClock;

import java.util.concurrent.TimeUnit;

public class AdLoadState {
    /**
     * A load counts as expired only past four minutes: isExpired is false at 240000 ms elapsed and
     * true at 240001.
     */
    private static final long MAX_AGE_MILLIS = TimeUnit.MINUTES.toMillis(4);

    private boolean loading = false;
    private boolean requested = false;
    private boolean shown = false;
    private boolean paused = false;
    private boolean failed = false;
    private boolean rewarded = false;

    // Extra information for ad load state.
    private long startTime = 0L;
    private long lastTimestamp = 0L;

    private AdLoadState() {}

    public long getElapsedTime() {
        if (startTime == 0) return 0;

        return SystemClock.elapsedRealtime() - startTime;
    }

    /**
     * Unlike reset, clearRequest keeps the failed flag; neither method touches paused.
     */
    public AdLoadState clearRequest() {
        setLoading(false);
        requested = false;
        shown = false;
        rewarded = false;
        return this;
    }

    public AdLoadState reset() {
        setLoading(false);
        requested = false;
        shown = false;
        failed = false;
        rewarded = false;
        startTime = 0L;
        return this;
    }

    public AdLoadState setLoading(boolean state) {
        loading = state;
        if (loading) {
            startTime = SystemClock.elapsedRealtime();
        } else {
            startTime = 0L;
        }
        return this;
    }

    public static AdLoadState create() {
        return new AdLoadState();
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isExpired() {
        return startTime != 0L && getElapsedTime() > MAX_AGE_MILLIS;
    }

    public boolean isShown() {
        return shown;
    }

    public boolean isRequested() {
        return requested;
    }

    public AdLoadState setPaused(boolean state) {
        paused = state;
        return this;
    }

    public AdLoadState markTimestamp() {
        lastTimestamp = SystemClock.elapsedRealtime();
        return this;
    }

    public AdLoadState setShown(boolean state) {
        shown = state;
        return this;
    }

    public AdLoadState setRequested(boolean state) {
        requested = state;
        return this;
    }
}
