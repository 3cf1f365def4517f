/*
 * Callers run update as the content scrolls. update measures each visible content view's window
 * position against the system bar insets and reports to the callback only when the under-top or
 * under-bottom state flips. setInitialState seeds the stored state and setActive gates updates.
 * reset and release clear the stored state, so the next update reports any overlap anew.
 */
package scrim;

import android.util.TypedValue;
import android.view.View;
import android.view.WindowInsets;
import android.widget.ScrollView;

/**
 * Follows where content views stand in the window while their scroll view moves. While active,
 * each update tells the callback when the content starts or stops reaching under the top bar
 * (only when trackTop is set; topOffsetDp below the bar counts as under it) or the bottom bar.
 */
public class ContentScrollTracker {
    private final ScrollView scrollView;
    /**
     * Converted once from dp to pixels with the scroll view's display metrics; for example, 8 dp
     * at density 2.0 gives 16 px.
     */
    private final int topOffset;
    private final boolean trackTop;
    private final ScrimCallback callback;
    private final View[] views;
    private final int[] location = new int[2];
    private boolean active = false;
    private boolean underTop = false;
    private boolean underBottom = false;

    public ContentScrollTracker(ScrollView scrollView, int topOffsetDp, boolean trackTop, ScrimCallback callback,
                                View... views) {
        this.scrollView = scrollView;
        this.topOffset = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, topOffsetDp,
                scrollView.getResources().getDisplayMetrics()));
        this.trackTop = trackTop;
        this.callback = callback;
        this.views = views;
    }

    /** The bars' state as it stands now, so only later changes are reported. */
    public void setInitialState(boolean underTop, boolean underBottom) {
        this.underTop = underTop;
        this.underBottom = underBottom;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void update() {
        if (!active) {
            return;
        }
        WindowInsets insets = scrollView.getRootWindowInsets();
        // Without insets, for example before the view is attached, both bars count as zero high.
        int topInset = insets == null ? 0 : insets.getSystemWindowInsetTop();
        int bottomInset = insets == null ? 0 : insets.getSystemWindowInsetBottom();
        int windowHeight = scrollView.getRootView().getHeight();
        boolean top = false;
        boolean bottom = false;
        for (View view : views) {
            // Hidden or not yet laid out views are skipped, so they never put a bar into the scrim
            // state.
            if (view.getVisibility() != View.VISIBLE || view.getHeight() == 0) {
                continue;
            }
            view.getLocationInWindow(location);
            int viewTop = location[1];
            int viewBottom = viewTop + view.getHeight();
            // Example: with a 24 px status bar and a 16 px offset, a view spanning 30 to 200
            // counts as under the top, since 30 <= 40 and 200 > 24. A view ending at 24 does not
            // count.
            top |= trackTop && viewTop <= topInset + topOffset && viewBottom > topInset;
            bottom |= viewBottom > windowHeight - bottomInset && viewTop < windowHeight;
        }
        if (top != underTop || bottom != underBottom) {
            underTop = top;
            underBottom = bottom;
            // The arguments follow the callback's order, bottom before top; an empty view list
            // passes null as the view.
            callback.updateScrim(views.length > 0 ? views[0] : null, bottom, top);
        }
    }

    /** The content left the screen: nothing is under the bars any more. */
    public void reset() {
        underTop = false;
        underBottom = false;
    }

    /** Stops following until made active again. */
    public void release() {
        active = false;
        reset();
    }
}
