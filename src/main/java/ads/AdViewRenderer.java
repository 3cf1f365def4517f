/*
 * Fills a binder's views from an ad and returns the view group to show, or null.
 */
package ads;

import android.view.ViewGroup;

import androidx.annotation.Nullable;

public interface AdViewRenderer {
    @Nullable
    ViewGroup render(AdManagerApi adManager, AdViewBinder holder, String ad,
                       @Nullable Object nativeAd);
}
