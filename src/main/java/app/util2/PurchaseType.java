/*
 * The callback receives the view and its new visibility constant, such as View.GONE.
 */
package app.util2;

import android.view.View;

/**
 * Told when ViewUtils changes the visibility of a view it was added to.
 */
public interface PurchaseType {
    void onVisibilityChanged(View view, int visibility);
}
