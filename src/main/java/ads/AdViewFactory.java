package ads;

import android.content.Context;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;

/**
 * Makes the view holder for a native ad; implementations pick whether inflation gets the default
 * ad theme.
 */
public interface AdViewFactory {
    /**
     * Creates the views of an ad and returns a holder for them.
     *
     * @param context The context to use for inflating the views.
     * @return A holder object that contains the views of the ad.
     */
    @MainThread
    AdViewBinder createView(@NonNull Context context);

    // When true, layouts are inflated with the default ad theme unless the context already defines the ad attributes.
    boolean needsThemeWrap();
}
