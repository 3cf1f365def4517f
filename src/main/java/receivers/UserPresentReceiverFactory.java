/*
 * create returns a new receiver on each call, and that receiver resets both LaunchState flags on a
 * user-present broadcast. Registering it with a matching filter is left to the caller.
 */
package receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import helpers.LaunchState;

/**
 * Makes the home screen's receiver of the user unlocking the device: each unlock starts a new
 * session, so the per-session flags are cleared.
 */
public class UserPresentReceiverFactory {
    public BroadcastReceiver create(Context context) {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Any other action, or a null intent, leaves the flags as they are.
                if (intent != null && Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
                    LaunchState.shownThisSession = false;
                    LaunchState.checkedThisSession = false;
                }
            }
        };
    }
}
