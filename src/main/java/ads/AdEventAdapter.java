/*
 * Base for ad event callbacks with empty default bodies, so subclasses override only the events
 * they need.
 */
package ads;

import androidx.annotation.Nullable;

public abstract class AdEventAdapter {
    public void onOpened() {}

    public void onFailed(@Nullable String message) {}

    public void onClicked(@Nullable String message) {}

    public void onClosed(@Nullable String message) {}

    public void onCompleted() {}

    public void onReward(@Nullable Object reward) {}
}
