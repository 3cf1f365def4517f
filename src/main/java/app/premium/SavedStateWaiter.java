/*
 * Polls an activity holder on a Handler until its fragment manager no longer reports saved state,
 * then delivers the callback. ForegroundActivityTracker posts it when a callback asks to wait for
 * saved state.
 */
package app.premium;

import android.os.Handler;

import app.util2.Logger;

class SavedStateWaiter implements Runnable {

    final app.billing.ActivityHolder holder;
    final ActivityCallback callback;
    final Handler handler;

    private int retryDelayMs;
    private int maxWaitMs;
    private int elapsedMs;

    SavedStateWaiter(app.billing.ActivityHolder holder, ActivityCallback callback, Handler handler) {
        this.holder = holder;
        this.callback = callback;
        this.handler = handler;
        // Checks run at 0, 200, 400, 600, 800 and 1000 ms elapsed, six in all; after that the
        // callback runs even if the state is still saved.
        retryDelayMs = 200;
        maxWaitMs = 1000;
        elapsedMs = 0;
    }

    @Override
    public void run() {
        Logger.logDebug("BGNActivityHolder", "Saved state wait time elapsed: " + elapsedMs + " ms, class: " + holder);
        // A detached holder is only logged, and the callback is neither run nor queued.
        if (!holder.isAttached()) {
            Logger.logInfo("BGNActivityHolder", "Saved state check: the interface does not have an activity anymore. Class: " + holder);
        } else if (!holder.getActivity().getSupportFragmentManager().isStateSaved()) {
            Logger.logDebug("BGNActivityHolder", "State is not saved anymore, running runnable. Class: " + holder);
            callback.onActivityReady(holder);
        } else if (elapsedMs < maxWaitMs) {
            elapsedMs += retryDelayMs;
            handler.postDelayed(this, retryDelayMs);
        } else {
            Logger.logWarning("BGNActivityHolder", "State remained saved for 1 seconds, running runnable. Class: " + holder);
            callback.onActivityReady(holder);
        }
    }
}
