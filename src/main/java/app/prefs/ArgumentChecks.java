/*
 * Keeps one process-wide instance that tells the app's other processes when a preferences file has
 * been written, and applies such notices when they come from them. scheduleBroadcast debounces
 * sends per preferences name by two seconds and cancels the previous pending send each time, but
 * once the postponements for a name add up to ten seconds it sends at once. A receiver for the
 * package-prefixed action ignores broadcasts stamped with this process's name. It hands the rest
 * to LockedSharedPreferences.onBundleChanged on the same single-thread scheduler that runs the
 * sends, so sends and restores run one after another. init must run before getInstance is used.
 */
package app.prefs;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import app.util2.CollectionUtils;
import app.util2.NamedThreadFactory;
import app.util.Pair2;

@SuppressLint("LongLogTag")
public class ArgumentChecks {
    private final BroadcastReceiver restoreReceiver;
    private static ArgumentChecks instance;
    private final Context context;
    private final String processName;
    private final String prefsChangedAction;
    /**
     * Per preferences name, holds the pending delayed send and the elapsedRealtime at which it was
     * scheduled; rescheduleBroadcast uses that time to measure how long the send had waited.
     */
    private final Map<String, Pair2<Future<?>, Long>> scheduledTasks;
    private final Map<String, Future<?>> restoreTasks;
    /**
     * Milliseconds by which a name's broadcast has been postponed since its last successful send;
     * a successful sendBroadcast removes the entry.
     */
    private final Map<String, Long> pendingTimes;
    private final ScheduledExecutorService scheduler;
    /**
     * Cap on the total postponement: at or past it, the next reschedule sends immediately instead
     * of waiting again.
     */
    private static final long DELAY_MS = TimeUnit.SECONDS.toMillis(10);

    ArgumentChecks(Context context) {
        this.scheduledTasks = Collections.synchronizedMap(new HashMap<String, Pair2<Future<?>, Long>>());
        this.restoreTasks = Collections.synchronizedMap(new HashMap<String, Future<?>>());
        this.pendingTimes = Collections.synchronizedMap(new HashMap<String, Long>());
        this.scheduler = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("BGNMultiProcessBroadcastSender-mpbe"));
        this.restoreReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                if (context == null || intent == null) {
                    return;
                }
                if (context.getApplicationContext() != null) {
                    context = context.getApplicationContext();
                }
                if (context == null) {
                    return;
                }
                String prefsChangedAction = ArgumentChecks.this.prefsChangedAction;
                String action = CollectionUtils.getActionOrEmpty(intent);
                if (!CollectionUtils.equalsNullable(prefsChangedAction, action)) {
                    return;
                }
                String targetProcessName = CollectionUtils.getStringExtraOrEmpty(intent, "BGNProcessNameExtra");
                // A broadcast stamped with this process's own name came from one of its own
                // writes, so there is nothing to restore.
                if (CollectionUtils.equalsNullable(targetProcessName, ArgumentChecks.this.processName)) {
                    return;
                }
                final String prefsName = CollectionUtils.getStringExtraOrEmpty(intent, "BGNPrefsNameExtra");
                if (TextUtils.isEmpty(prefsName)) {
                    Log.w("BGNMultiProcessBroadcastSender", "Received broadcast with empty preference name. Skipping restore task.");
                    return;
                }
                // A newer notice supersedes an unfinished restore for the same name, so only the
                // latest one is applied.
                final Future<?> restoreTask = restoreTasks.remove(prefsName);
                if (restoreTask != null && !restoreTask.isDone()) {
                    restoreTask.cancel(true);
                }

                final Context iContext = context;
                final Intent iIntent = intent;
                Future<?> future = scheduler.submit(() -> restorePrefs(prefsName, iContext, iIntent));
                restoreTasks.put(prefsName, future);
            }

            private void restorePrefs(String prefsName, Context context, Intent intent) {
                Bundle ignoredKeysBundle = intent.getBundleExtra("BGNExtraPrefsIgnoredKeys");
                LockedSharedPreferences.onBundleChanged(context, prefsName, ignoredKeysBundle);
                restoreTasks.remove(prefsName);
            }
        };
        this.context = context;
        this.processName = CollectionUtils.getProcessName(this.context);
        // The action is prefixed with the package name, so it does not clash with other apps'
        // actions; registerReceiver keeps other apps from sending it.
        this.prefsChangedAction = context.getPackageName() + "_MULTI_PREFS_CHANGED";
        // Registering last means the receiver only ever sees fields that are already assigned.
        registerReceiver();
    }

    /**
     * Cancels the pending send for prefsName, if there is one, and then either flushes or extends
     * the postponement. Example with a write every 1.5 s: each call from the second write on adds
     * 1500 ms, so after the eighth write pendingTimes holds 10500. The ninth write finds 10500 >=
     * 10000 and sends at once, and that send also clears the count. When sendBroadcastNow calls it
     * with false, it only drops the delayed send that the immediate one made redundant.
     */
    private void rescheduleBroadcast(String prefsName, boolean rescheduleNow) {
        Pair2<Future<?>, Long> taskPair = scheduledTasks.remove(prefsName);
        if (taskPair == null) {
            return;
        }
        Future<?> task = taskPair.getFirst();
        if (task == null) {
            return;
        }
        task.cancel(true);
        long totalDelay = CollectionUtils.getOrDefault(pendingTimes, prefsName, 0L);
        if (totalDelay >= DELAY_MS) {
            Log.w("BGNMultiProcessBroadcastSender", "Detected past time for preference " + prefsName + " with " + totalDelay + "ms. Sending broadcast immediately.");
            sendBroadcastNow(prefsName);
        } else if (rescheduleNow) {
            long elapsedDelay = SystemClock.elapsedRealtime() - taskPair.getSecond();
            totalDelay += elapsedDelay;
            pendingTimes.put(prefsName, totalDelay);
        }
    }

    /**
     * Only the first call with a non-null context creates the instance, using the application
     * context when there is one; later calls change nothing.
     */
    public static void init(Context context) {
        if (context == null) {
            return;
        }
        if (instance == null) {
            Context applicationContext = context;
            if (context.getApplicationContext() != null) {
                applicationContext = context.getApplicationContext();
            }
            instance = new ArgumentChecks(applicationContext);
        }
    }

    private boolean sendBroadcast(String prefs) {
        Intent intent = new Intent(this.prefsChangedAction);
        // Limiting the intent to this package keeps delivery within the app's own components and
        // processes.
        intent.setPackage(this.context.getPackageName());
        intent.putExtra("BGNPrefsNameExtra", prefs);
        intent.putExtra("BGNProcessNameExtra", this.processName);
        // The ignored-keys bundle travels with the notice and reaches onBundleChanged in the
        // receiving processes.
        Bundle ignoredKeys = LockedSharedPreferences.buildBundle(prefs);
        intent.putExtra("BGNExtraPrefsIgnoredKeys", ignoredKeys);

        try {
            this.context.sendBroadcast(intent);
            this.pendingTimes.remove(prefs);
            return true;
        } catch (Exception e) {
            if (CollectionUtils.isDebuggable()) {
                Log.e("BGNMultiProcessBroadcastSender", "Failed to send broadcast for preference with name " + prefs, e);
            }
            return false;
        }
    }

    void scheduleBroadcast(LockedSharedPreferences sharedPrefsBgn) {
        if (sharedPrefsBgn.syncEnabled) {
            final String prefs = sharedPrefsBgn.name;
            // Cancels any earlier delayed send for this name and adds its waiting time before the
            // new two-second send is scheduled.
            rescheduleBroadcast(prefs, true);
            final ArgumentChecks iManager = this;
            ScheduledFuture<?> sendTask = this.scheduler.schedule(() -> iManager.sendBroadcastTask(prefs), 2L, TimeUnit.SECONDS);
            this.scheduledTasks.put(prefs, Pair2.of(sendTask, SystemClock.elapsedRealtime()));
        }
    }

    public void sendBroadcastNow(String prefsName) {
        if (sendBroadcast(prefsName)) {
            rescheduleBroadcast(prefsName, false);
        }
    }

    @NonNull
    public static ArgumentChecks getInstance() {
        return instance;
    }

    /**
     * Because it returns a value, the scheduling lambda is a Callable, whose call may throw.
     */
    private Boolean sendBroadcastTask(String prefsName) throws Exception {
        return sendBroadcast(prefsName);
    }

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter(this.prefsChangedAction);
        // From API 33 a flags argument is passed to registerReceiver. Older versions have no such
        // flag, so ContextCompat guards the receiver with the app's own signature permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.context.registerReceiver(this.restoreReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            ContextCompat.registerReceiver(this.context, this.restoreReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }
}
