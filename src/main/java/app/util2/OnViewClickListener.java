/*
 * Callback that receives a clicked view and an int index.
 */
package app.util2;

import android.view.View;

import androidx.annotation.NonNull;

public interface OnViewClickListener {
    void onViewClick(@NonNull View view, int index);
}
