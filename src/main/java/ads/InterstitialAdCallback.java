/*
 * Base class for interstitial ad show, hide and failure events; the error code may be null.
 */
package ads;

import androidx.annotation.Nullable;

/**
 * Interstitial ad events, each a no-op by default, so subclasses override only what they need.
 */
public abstract class InterstitialAdCallback {
    public void onAdShown() {}

    public void onAdHidden() {}

    public void onLoadFailed(@Nullable String errorCode) {}

    public void onDisplayFailed(@Nullable String errorCode) {}
}
