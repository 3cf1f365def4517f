/*
 * A callback that receives a changed view plus two flags, added and viewInserted.
 */
package app.leftscreen;

import android.view.View;

public interface ViewStateListener {

    void onViewChanged(View view, boolean added, boolean viewInserted);
}
