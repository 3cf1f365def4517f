/*
 * Runs a memory boost in the background, then keeps the task open until ads are ready and a
 * minimum duration has passed, and reports stages to an AnimationEventListener on the main thread.
 * doInBackground kills killable background apps when the default ad config is in use. It then
 * polls ad readiness through a main-thread check that wakes the worker via a shared lock, and
 * sleeps off whatever is left of minDuration. onPreExecute reports the first stage and
 * onPostExecute reports onReadyToEnd, and attachListener replays any stage that found no listener.
 * configure and the with-methods only take effect if called before the task runs, since the task's
 * callbacks read the fields they set.
 */
package app.boost;

import android.app.ActivityManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.valsalor.config.ads.AdUnitIds;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import ads.AdManager;
import com.syvano.purchases.PurchaseManager;

public class BoosterTask extends AsyncTask<Void, Void, Void> {
    public final static String[] protectedPackages = {
            "com.android.vending", // Google Play Store.
            "com.android.cts.priv.ctsshim",
            "com.google.android.youtube", // YouTube.
            "com.google.android.gms",
            "com.android.internal.display.cutout.emulation.corner",
            "com.android.chrome"};
    private PackageManager packageManager;
    private ActivityManager activityManager;
    private AnimationEventListener listener;

    private AdConfig adConfig = new DefaultAdConfig();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Object lock = new Object();
    /**
     * A true flag means this ad needs no more waiting. The constructors set it true when the
     * caller says there is no such ad, and updateAdReadiness sets it from AdManager.
     */
    private final AtomicBoolean firstAdReady = new AtomicBoolean(false);
    private final AtomicBoolean secondAdReady = new AtomicBoolean(false);
    /**
     * showPending and completed record that a stage was reached, while completedNotified and
     * closeNotified record that a listener actually received it. This lets attachListener replay
     * what a null listener missed.
     */
    private boolean showPending = false;
    private boolean completed = false;
    private boolean completedNotified = false;
    private boolean closeNotified = false;

    /**
     * Set once exec of su succeeds; doInBackground then also posts finishOnMainThread to the main
     * thread.
     */
    private boolean rooted = false;

    private long minDuration = 0L;
    /**
     * Stays -1 until doInBackground computes minDuration minus the elapsed time, and it is
     * negative when the work took longer than minDuration.
     */
    private long remainingTime = -1L;
    private boolean fullScreen = false;

    BoosterTask(boolean noFirstAd, boolean noSecondAd, ActivityManager activityManager, PackageManager packageManager, AnimationEventListener listener) {
        this.listener = Objects.requireNonNull(listener);
        this.activityManager = activityManager;
        this.packageManager = packageManager;
        // For example, noFirstAd true makes firstAdReady true, so waitUntilAdsReady never waits
        // for the first ad.
        firstAdReady.set(!noFirstAd);
        secondAdReady.set(!noSecondAd);
    }

    BoosterTask(long minDuration, boolean noFirstAd, boolean noSecondAd, ActivityManager activityManager, PackageManager packageManager, AnimationEventListener listener) {
        this.listener = Objects.requireNonNull(listener);
        this.activityManager = activityManager;
        this.packageManager = packageManager;
        firstAdReady.set(!noFirstAd);
        secondAdReady.set(!noSecondAd);
        this.minDuration = minDuration;
    }

    private void boostIfDefaultConfig() {
        // The boost runs only with DefaultAdConfig, which is the field's initial value; after
        // withAdConfig(new AltAdConfig()) the task skips killing apps and goes straight to the ad
        // wait.
        if (adConfig instanceof DefaultAdConfig) {
            killBackgroundApps();
        }
    }

    /**
     * Returns true when the given name contains an entry of protectedPackages, as the names of a
     * protected package's other processes do.
     */
    private boolean isProtectedPackage(String pkgName) {
        if (protectedPackages == null)
            return false;

        for (String p : protectedPackages)
            if (pkgName.contains(p))
                return true;

        return false;
    }

    private void killBackgroundApps() {
        // Each cancellation check drops the ActivityManager reference and stops before the next
        // phase.
        if (isCancelled()) {
            this.activityManager = null;
            return;
        }

        // Get information about RAM usage.
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        try {
            activityManager.getMemoryInfo(memoryInfo);
            long completeMemory = memoryInfo.totalMem;
            long availableMemory = memoryInfo.availMem;
            Math.round(availableMemory * 100.0 / completeMemory * 100.0);
        } catch (Throwable e) {
            Log.e("BoosterTask", "Error while fetching memory info.", null);
        }

        if (isCancelled()) {
            this.activityManager = null;
            return;
        }

        // Get installed applications.
        final List<ApplicationInfo> packages = new ArrayList<>();
        try {
            packages.addAll(packageManager.getInstalledApplications(0));
        } catch (Exception ignored) {
        }

        this.packageManager = null;

        // Kill background processes of killable, non-system apps.
        for (final ApplicationInfo info : packages) {
            try {
                // System apps are skipped by FLAG_SYSTEM and then isKillable filters by name; a
                // failure for one package is swallowed so the loop moves on to the next.
                if (isSystemApp(info) || !isKillable(info.packageName))
                    continue;

                Log.i("BoosterTask", "killing service " + info);

                try {
                    activityManager.killBackgroundProcesses(info.packageName);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Log.i("BoosterTask", "killed service " + info);
            } catch (Exception e) {
            }
        }

        try {
            // If su cannot be started, exec throws and the catch below kills killable running
            // processes by pid instead. Otherwise an am force-stop line for each killable running
            // process name is written to the su shell's input.
            Process p = Runtime.getRuntime().exec("su");
            rooted = true;

            DataOutputStream dos = new DataOutputStream(p.getOutputStream());
            String command;
            dos.writeBytes("adb shell\n");
            dos.flush();

            try {
                List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();
                if (runningAppProcesses != null) {
                    for (ActivityManager.RunningAppProcessInfo processInfo : runningAppProcesses) {
                        if (isKillable(processInfo.processName)) {
                            command = "am force-stop " + processInfo.processName + "\n";
                            dos.writeBytes(command);
                        }
                    }
                    dos.flush();
                }
            } catch (Exception ignored) {
            } finally {
                try {
                    // Closing the stream ends the shell's input before waitFor blocks on the
                    // process exit.
                    dos.close();
                } catch (IOException ignored) {
                }
            }

            int exitCode = p.waitFor();

        } catch (InterruptedException | IOException | SecurityException e) {
            e.printStackTrace();

            List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();
            if (runningAppProcesses != null) {
                for (ActivityManager.RunningAppProcessInfo processInfo : runningAppProcesses) {
                    if (!isKillable(processInfo.processName)) continue;
                    try {
                        android.os.Process.killProcess(processInfo.pid);
                    } catch (Throwable ignored) {
                    }
                }
            }
        }

        if (isCancelled()) {
            this.activityManager = null;
            return;
        }

        Runtime.getRuntime().gc();
        System.gc();

        if (isCancelled()) {
            this.activityManager = null;
            return;
        }

        // Read the memory info again after killing applications.
        try {
            activityManager.getMemoryInfo(memoryInfo);
            long incMemory = memoryInfo.availMem;
            Math.round(incMemory * 100.0 / memoryInfo.totalMem * 100.0);
        } catch (Throwable e) {
            Log.e("BoosterTask", "Error while fetching memory info.", null);
        }
    }

    void attachListener(AnimationEventListener listener) {
        // Once onReadyToEnd has been delivered, a newly attached listener receives nothing.
        if (this.completed && this.completedNotified) return;

        Objects.requireNonNull(listener);
        if (listener != this.listener) {
            this.listener = listener;
        }

        // Replays the latest stage: notifyBoostCompleted if completed, otherwise the first-stage
        // callback if onPreExecute reached it. Each notify method returns at once if its callback
        // already reached a listener, so only a missed callback is delivered.
        if (this.completed) {
            notifyBoostCompleted();
        } else if (this.showPending) {
            if (fullScreen) {
                notifyStageOne();
            } else {
                notifyStageTwo();
            }
        }
    }

    private void updateAdReadiness() {
        // Runs on the main thread via waitForAds; a flag that is already true stays true, so
        // readiness only moves from false to true.
        if (!firstAdReady.get())
            firstAdReady.set(AdManager.isAdShowing(null, adConfig.firstUnitId));
        if (!secondAdReady.get())
            secondAdReady.set(AdManager.isAdAvailable(adConfig.secondUnitId));

        // Wakes the worker blocked in waitForAds. The worker holds lock from before posting this
        // runnable until its wait releases it, so this notify cannot run before the wait has
        // started.
        synchronized (lock) {
            lock.notify();
        }
    }

    void detachListener() {
        this.listener = null;
    }

    private void notifyBoostCompleted() {
        if (this.completedNotified)
            return;

        this.completed = true;
        // completed is set even without a listener, while completedNotified waits for a real
        // delivery so attachListener can replay it.
        if (listener != null) {
            listener.onReadyToEnd();
            this.completedNotified = true;
        }

    }

    private void notifyStageOne() {
        if (this.closeNotified)
            return;

        this.showPending = true;
        if (listener != null) {
            listener.onActionDone();
            this.closeNotified = true;
        }
    }

    private void notifyStageTwo() {
        if (this.closeNotified)
            return;

        this.showPending = true;
        if (listener != null) {
            listener.onRunning();
            this.closeNotified = true;
        }
    }

    @Override
    protected Void doInBackground(Void... voids) {
        long startTime = SystemClock.uptimeMillis();

        boostIfDefaultConfig();

        waitUntilAdsReady();

        // For example, a minDuration of 5000 with 3200ms spent boosting and waiting gives a
        // remainingTime of 1800, which is slept; a value of 0 or less skips the sleep.
        remainingTime = minDuration - (SystemClock.uptimeMillis() - startTime);
        if (remainingTime > 0L) {
            try {
                Thread.sleep(remainingTime);
            } catch (InterruptedException e) {
                // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so this run
                // delivers no onReadyToEnd.
                cancel(false);
                return null;
            }
        }

        // On the rooted path onPostExecute is also posted directly. The completedNotified check in
        // notifyBoostCompleted keeps a second call from repeating onReadyToEnd once a listener has
        // received it.
        if (rooted) {
            new Handler(Looper.getMainLooper()).post(this::finishOnMainThread);
        }

        return null;
    }

    private void finishOnMainThread() {
        onPostExecute(null);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        notifyBoostCompleted();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Runs on the main thread before doInBackground; fullScreen picks onActionDone or
        // onRunning.
        if (fullScreen) {
            notifyStageOne();
        } else {
            notifyStageTwo();
        }
    }

    BoosterTask configure(boolean fullScreen, long delay) {
        this.fullScreen = fullScreen;

        // -1 keeps the current minDuration.
        if (delay != -1L) {
            this.minDuration = delay;
        }

        return this;
    }

    private boolean isSystemApp(ApplicationInfo info) {
        return (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    /**
     * Checks if the given package may be killed. The app's own packages, the launcher and the
     * protected packages are excluded.
     *
     * @param pkgName The name of the package.
     * @return True if the package may be killed, otherwise false.
     */
    private boolean isKillable(final String pkgName) {
        if (pkgName == null) return false;
        return !pkgName.contains("exampleapps") && !pkgName.contains("exampleauthor") && !pkgName.contains("exampledev")
                && !pkgName.equals("com.google.android.apps.nexuslauncher") && !pkgName.contains("dev.example") &&
                !isProtectedPackage(pkgName);
    }

    public long getRemainingTime() {
        return remainingTime;
    }

    BoosterTask withMinDuration(long minDuration) {
        this.minDuration = minDuration;
        return this;
    }

    BoosterTask withAdConfig(AdConfig config) {
        this.adConfig = config;
        return this;
    }

    /**
     * Posts an ad readiness check to the main thread and waits up to 350ms for it.
     * Returns the elapsed time, or 0 if both ads are already ready.
     */
    private long waitForAds() {
        // A check is posted only while an ad is still not ready; with both ready the method
        // returns 0 at once.
        if (!firstAdReady.get() || !secondAdReady.get()) {
            synchronized (lock) {
                final long startTime = SystemClock.uptimeMillis();

                mainHandler.postAtFrontOfQueue(this::updateAdReadiness);
                long wCounter = 350L;
                try {
                    // Returns after the notify or after 350ms, whichever comes first; an interrupt
                    // also ends the wait, and the elapsed time is still returned.
                    lock.wait(wCounter);
                } catch (InterruptedException ignored) {
                }
                final long endTime = SystemClock.uptimeMillis();
                final long timeTaken = endTime - startTime;


                return timeTaken;
            }
        }

        return 0L;
    }

    private void waitUntilAdsReady() {
        // Premium users skip ad waiting entirely.
        if (PurchaseManager.isPremiumUnlocked()) {
            return;
        }

        // wait1 and wait2 decide which ads the loop waits for; an ad that AdManager reports as not
        // showable or not loaded here is not waited for, even if it becomes ready later.
        final boolean wait1 = AdManager.canShowAd(null, adConfig.firstUnitId);
        final boolean wait2 = AdManager.isAdLoaded(adConfig.secondUnitId);

        waitForAds();

        // Wait for at most about 6 seconds in total.
        int total = 0;
        // total adds each round's 500ms sleep plus the check time. A round whose check times out
        // adds 850, so after 7 rounds total is 5950, an 8th round runs, and the loop stops at
        // 6800.
        while (((wait1 && !firstAdReady.get()) || (wait2 && !secondAdReady.get())) && total < 6000) {
            if (isCancelled()) return;

            try {
                // Wait 500ms before checking the ad status again.
                Thread.sleep(500L);
            } catch (Exception e) {
                if (isCancelled()) return;
            }

            // waitForAds returns a long, and the compound assignment narrows the sum to int.
            total += waitForAds() + 500L;

        }
    }

    abstract static class AdConfig {
        /**
         * These are private, but the enclosing BoosterTask reads them directly, as Java permits
         * for nested classes.
         */
        private String firstUnitId, secondUnitId;

        public AdConfig(String firstUnitId, String secondUnitId) {
            this.firstUnitId = firstUnitId;
            this.secondUnitId = secondUnitId;
        }
    }

    public static class AltAdConfig extends AdConfig {
        public AltAdConfig() {
            super(AdUnitIds.altFirstUnitId(), AdUnitIds.altSecondUnitId());
        }
    }

    public static class DefaultAdConfig extends AdConfig {
        /**
         * The private constructor lets only BoosterTask create it, as the adConfig field
         * initializer does.
         */
        private DefaultAdConfig() {
            super(AdUnitIds.defaultFirstUnitId(), AdUnitIds.defaultSecondUnitId());
        }
    }
}
