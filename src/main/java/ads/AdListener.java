/*
 * Per-placement ad callbacks with no-op defaults, registered through AdManager.setListener.
 */
package ads;

import androidx.annotation.Nullable;

public abstract class AdListener {
    public void onFailed(String placement) {}

    public void onClosed(String placement) {}

    public void onClicked(@Nullable String placement) {}

    public void onCompleted() {}

    public void onOpened() {}
}
