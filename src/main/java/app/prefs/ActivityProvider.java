/*
 * Supplies an AppCompatActivity on request; callers must handle a null result.
 */
package app.prefs;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

public interface ActivityProvider {
    @Nullable AppCompatActivity getActivity();
}
