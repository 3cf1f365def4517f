/*
 * A single callback through which the loaded model hands over the list of e_2 entries it found.
 */
package model;

import com.android.launcher3.e_2;

import java.util.List;

/**
 * What the launcher's model reports to once it has loaded: the launcher binds the apps it found to
 * each registered callbacks.
 */
public interface ModelCallbacks {
    void bindApps(List<e_2> apps);
}
