/*
 * Forwards package broadcasts to one listener. setListener and attach may be called at any time,
 * and a broadcast that arrives while there is no listener is dropped. With a handler attached,
 * delivery moves to that handler's thread.
 */
package helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

/**
 * Hands the package broadcasts it receives (added, changed, removed) to its listener, on the
 * handler it is attached to, or at once when it has none.
 */
public class PackageChangeReceiver extends BroadcastReceiver {
    private Listener listener;
    private Handler handler;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void attach(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // The listener is read once, so the posted task calls the same listener even if
        // setListener replaces it before the task runs.
        final Listener current = listener;
        if (current == null) {
            return;
        }
        if (handler == null) {
            current.onPackageChanged(context, intent);
        } else {
            handler.post(() -> current.onPackageChanged(context, intent));
        }
    }

    public interface Listener {
        void onPackageChanged(Context context, Intent intent);
    }
}
