package app.billing;

import androidx.appcompat.app.AppCompatActivity;

/**
 * ActivityUtils tests implementers by runtime type, such as Fragment or View.
 */
public interface ActivityHolder {
    AppCompatActivity getAppCompatActivity();

    boolean isAttached();
}
