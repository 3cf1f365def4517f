// Stand-in for Launcher3 (the launcher host, not served): the launcher activity as its views and
// helpers see it (drag layer, hotseat, layout, event log, notifications), on the app's base
// activity.
package com.android.launcher3;

import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.android.launcher3.dragndrop.DragLayer;
import com.syvano.core.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import systembars.SystemBarController;

public class LauncherActivity extends BaseActivity {
    private DragLayer dragLayer;
    private Hotseat hotseat;
    private ProgressFormats progressFormats;
    private SystemBarController systemBarController;
    private final EventLogger eventLogger = new EventLogger();
    private final NotificationProvider notificationProvider = new NotificationProvider();

    /** The launcher a context belongs to, or null when it belongs to none. */
    public static LauncherActivity getLauncher(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof LauncherActivity) {
                return (LauncherActivity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    private static java.lang.ref.WeakReference<LauncherActivity> running = new java.lang.ref.WeakReference<>(null);

    /** The launcher instance created last and not yet destroyed, or null (the settings reload it). */
    public static LauncherActivity getRunning() {
        return running.get();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        running = new java.lang.ref.WeakReference<>(this);
    }

    @Override
    protected void onDestroy() {
        if (running.get() == this) {
            running.clear();
        }
        super.onDestroy();
    }

    /** A purchase was made: the home screen is built again with the premium state. */
    public void onPurchase(com.android.billingclient.api.Purchase purchase) {
        applyPurchaseState();
    }

    /** A purchase was consumed: the home screen is built again without it. */
    public void onConsume(com.android.billingclient.api.Purchase purchase) {
        applyPurchaseState();
    }

    /** Purchases were restored (purchase may be null): the home screen is built again. */
    public void onRestore(com.android.billingclient.api.Purchase purchase) {
        applyPurchaseState();
    }

    private void applyPurchaseState() {
        if (!isFinishing()) {
            recreate();
        }
    }

    public static LauncherActivity fromContext(Context context) {
        return getLauncher(context);
    }

    public static Context contextFromView(View view) {
        return view.getContext();
    }

    public static Context contextOf(View view) {
        return view.getContext();
    }

    public DragLayer getDragLayer() {
        if (dragLayer == null) {
            dragLayer = new DragLayer(this);
        }
        return dragLayer;
    }

    public Hotseat getHotseat() {
        if (hotseat == null) {
            hotseat = new Hotseat(this);
        }
        return hotseat;
    }

    public ProgressFormats getProgressFormats() {
        if (progressFormats == null) {
            progressFormats = new ProgressFormats(this);
        }
        return progressFormats;
    }

    /** The scrims of the window's status and navigation bars. */
    public SystemBarController getSystemBarController() {
        if (systemBarController == null) {
            systemBarController = new SystemBarController(getWindow());
        }
        return systemBarController;
    }

    /** How far the left screen's drawer covers the home screen (0 closed, 1 open); the home screen fades under it. */
    public void setDrawerProgress(float progress) {
        getDragLayer().setAlpha(1f - progress);
    }

    public ProgressFormats getDeviceProfile() {
        return getProgressFormats();
    }

    public EventLogger getEventLogger() {
        return eventLogger;
    }

    public NotificationProvider getNotificationProvider() {
        return notificationProvider;
    }

    /** Logs what the user starts from the launcher. */
    public static class EventLogger {
        public void logNotificationLaunch(View view, PendingIntent intent) {
            Log.d("Launcher", "notification launch: " + intent.getCreatorPackage());
        }
    }

    /** The notifications the launcher was asked to dismiss. */
    public static class NotificationProvider {
        private final List<String> cancelled = new ArrayList<>();

        public void cancelNotification(String key) {
            cancelled.add(key);
        }

        public List<String> getCancelledKeys() {
            return cancelled;
        }
    }
}
