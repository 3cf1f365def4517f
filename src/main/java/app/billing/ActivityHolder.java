package app.billing;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

/**
 * ActivityUtils tests implementers by runtime type, such as Fragment or View.
 */
public interface ActivityHolder {
    // ActivityUtils holds the default bodies.
    default AppCompatActivity getAppCompatActivity() { return ActivityUtils.getAppCompatActivity(this); }

    default boolean isAttached() { return ActivityUtils.hasActivity(this); }

    // FragmentActivity, as Fragment.getActivity() returns it, so a fragment can be a holder too.
    default FragmentActivity getActivity() { return getAppCompatActivity(); }
}
