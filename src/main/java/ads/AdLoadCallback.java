/*
 * Load callback: onLoaded and onResult must be implemented, while onError is optional.
 */
package ads;

import androidx.annotation.Nullable;

public abstract class AdLoadCallback {
    public abstract void onLoaded();

    public void onError(String placement) {

    }

    public abstract void onResult(@Nullable Object nativeAd);
}
