/*
 * Registers one process-wide network callback that turns every network that becomes available or
 * is lost into a local broadcast. The broadcast is sent only while the enabled flag is set.
 * prepare must run before any broadcast can happen. setEnabled may be called before or after it,
 * and it only gates sending, not registration. The flag is volatile because the callback and
 * setEnabled may run on different threads.
 */
package helpers;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Watches the device's networks and, while enabled, tells the app of every change with the local
 * broadcast "mobi.bgn.launcher.NETWORK_CHANGE_ACTION".
 */
public final class NetworkOptimizer {
    public static final String ACTION_NETWORK_CHANGE = "mobi.bgn.launcher.NETWORK_CHANGE_ACTION";

    private static volatile boolean enabled = false;
    private static ConnectivityManager.NetworkCallback callback;

    private NetworkOptimizer() {
    }

    /** Starts watching the networks, once per process. */
    public static synchronized void prepare(Context context) {
        // A set callback means prepare already ran; registering a second one would send each
        // change twice.
        if (callback != null) {
            return;
        }
        // The callback keeps the application context, so no activity stays referenced for the life
        // of the process.
        final Context appContext = context.getApplicationContext();
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return;
        }
        callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                notifyChange(appContext);
            }

            @Override
            public void onLost(Network network) {
                notifyChange(appContext);
            }
        };
        manager.registerNetworkCallback(new NetworkRequest.Builder().build(), callback);
    }

    private static void notifyChange(Context context) {
        if (enabled) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_NETWORK_CHANGE));
        }
    }

    public static boolean isEnabled(Context context) {
        return enabled;
    }

    public static void setEnabled(Context context, boolean enable) {
        enabled = enable;
    }
}
