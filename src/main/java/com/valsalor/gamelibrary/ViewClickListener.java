/*
 * Single-method callback that receives the view that was clicked.
 */
package com.valsalor.gamelibrary;

import android.view.View;

public interface ViewClickListener {
    void onViewClick(View v);
}
