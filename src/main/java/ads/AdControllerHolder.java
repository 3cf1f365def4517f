/*
 * Holds the single shared AdController; the ActivityAdController constructor assigns it.
 */
package ads;

import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class AdControllerHolder {
    public static AdController controller;
}
