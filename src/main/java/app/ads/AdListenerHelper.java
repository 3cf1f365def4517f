/*
 * Four static entry points, one per ad event (load, failure, click, expand), each taking the
 * listener and the ad, callable without an instance.
 */
package app.ads;

import com.amazon.aps.ads.ApsAd;
import com.amazon.aps.ads.listeners.ApsAdListener;

// Listener notification hooks; all of them are no-ops.
public final class AdListenerHelper {
    public static void notifyLoaded(ApsAdListener listener, ApsAd ad) {
    }

    public static void notifyFailed(ApsAdListener listener, ApsAd ad) {
    }

    public static void notifyClicked(ApsAdListener listener, ApsAd ad) {
    }

    public static void notifyExpanded(ApsAdListener listener, ApsAd ad) {
    }
}
