package app.billing;

import androidx.appcompat.app.AppCompatActivity;

/**
 * ActivityUtils tests implementers by runtime type, such as Fragment or View.
 */
public interface ActivityHolder {
    // ActivityUtils holds the default bodies.
    default AppCompatActivity getAppCompatActivity() { return ActivityUtils.getActivity2(this); }

    default boolean isAttached() { return ActivityUtils.hasActivity(this); }

    default AppCompatActivity getActivity() { return getAppCompatActivity(); }
}
