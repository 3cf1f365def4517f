/*
 * A single callback. bgView is the tracker's first content view, or null when the tracker follows
 * no views.
 */
package scrim;

import android.view.View;

import androidx.annotation.Nullable;

/**
 * Told by a {@link ContentScrollTracker} whether its content now reaches under the top (status)
 * and bottom (navigation) bars, so the bars can get or drop their scrim.
 */
public interface ScrimCallback {
    void updateScrim(@Nullable View bgView, boolean applyBottomInset, boolean applyTopInset);
}
