/*
 * Opens a popup fragment for an app entry in the given activity. It shows an ad popup when the
 * entry's package is an ad package and a discovery popup otherwise. Each popup is added to the
 * container with id appId and pushed on the back stack under its class's simple name.
 */
package app.leftscreen;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.valsalor.leftscreen.adapter.Data;

import adpopup.AdPopupFragment;
import adpopup.DiscoveryPopupFragment;

import app.data.AppContextHelper;

public class FragmentNavigator {

    public static void showFragment(AppCompatActivity activity, Data data, String name, String contextName, int appId) {
        if (activity == null || activity.getSupportFragmentManager().isDestroyed()) {
            return;}
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out,
                android.R.animator.fade_in, android.R.animator.fade_out);

        if (AppContextHelper.isAdPackage(data.getPackageName())) {
            ft.add(appId, new AdPopupFragment().setData(data).self(), AdPopupFragment.class.getSimpleName());
            ft.addToBackStack(AdPopupFragment.class.getSimpleName());
        } else {
            ft.add(appId,
                    new DiscoveryPopupFragment()
                            .withData(data, contextName)
                    , DiscoveryPopupFragment.class.getSimpleName());
            ft.addToBackStack(DiscoveryPopupFragment.class.getSimpleName());
        }
        try {
            // Allowing state loss lets the commit go through after the activity has saved its
            // state. The debug log is cleared only when the commit returns; any exception is
            // dropped without clearing it.
            ft.commitAllowingStateLoss();
            EventPrefixes.clearDebug();
        } catch (Exception ignored) {

        }
    }

    /**
     * Builds the Data from the package name and forwards desc as the name and params as the
     * context name; nothing happens when activity or name is null.
     */
    public static void showFragmentForPackage(AppCompatActivity activity, String name, String desc, String params, int appId) {
        if(activity != null && name != null) {
            Data data = AppContextHelper.forPackage(activity, name);
            showFragment(activity, data, desc, params, appId);
        }

    }
}
