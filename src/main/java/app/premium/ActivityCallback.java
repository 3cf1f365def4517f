/*
 * Callback that receives an activity holder once one is ready.
 */
package app.premium;

import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public interface ActivityCallback {
    void onActivityReady(app.billing.ActivityHolder activityHolder);
}
