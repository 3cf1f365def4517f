/*
 * showPopup records where the request came from and builds the popup with the app's context data
 * and the link prefix. It then replaces the container's content with the popup in one committed
 * transaction.
 */
package tools;

import androidx.fragment.app.FragmentActivity;

import adpopup.DiscoveryPopupFragment;
import app.data.AppContextHelper;
import app.leftscreen.EventPrefixes;

/**
 * Shows the promotion popup of an app in a container of the activity's layout. The popup closes
 * with back, so it goes on the back stack.
 */
public final class PopupHelper {
    private PopupHelper() {
    }

    /**
     * packageName is the promoted app, from the screen the popup was asked from (for the events)
     * and urlPrefix the promotion link its button opens.
     */
    public static void showPopup(FragmentActivity activity, String packageName, String from, String urlPrefix, int containerId) {
        // Committing after the state is saved would throw, so a finishing activity, or one whose
        // state is saved, gets no popup.
        if (activity.isFinishing() || activity.getSupportFragmentManager().isStateSaved()) {
            return;
        }
        EventPrefixes.setFromParameter(from);
        DiscoveryPopupFragment popup = new DiscoveryPopupFragment()
                .withData(AppContextHelper.forPackage(activity, packageName), urlPrefix);
        // The back stack entry is named after the package.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(containerId, popup)
                .addToBackStack(packageName)
                .commit();
    }
}
