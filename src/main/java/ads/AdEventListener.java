/*
 * Ad event callback base with empty defaults; click and close each take a placement string.
 */
package ads;

import androidx.annotation.Nullable;

public abstract class AdEventListener {
    public void onOpened() {}

    public void onFailed(@Nullable String message) {}

    public void onClicked(@Nullable String placement) {}

    public void onClosed(@Nullable String placement) {}

    public void onCompleted() {}

    public void onReward(@Nullable Object reward) {}
}
