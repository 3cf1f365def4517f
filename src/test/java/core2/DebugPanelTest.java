/*
 * Registers a switch, a text field and a button with DebugPanelPrefs before the panel activity is
 * built. It then works their views in items_layout. It checks that the debug preferences file
 * holds the switch and text values under the keys the items were given, and that the button's
 * callback ran.
 */
package core2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.syvano.core.debugpanel.DebugPanelPrefs;
import com.syvano.core.debugpanel.items.BGNButtonDebugItem;
import com.syvano.core.debugpanel.items.BGNEditTextDebugItem;
import com.syvano.core.debugpanel.items.BGNSwitchDebugItem;
import com.valsalor.analyticsmodule.debugpanel.BGNDefaultPanelActivity;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import mobi.bgn.launcher.R;

@RunWith(RobolectricTestRunner.class)
public class DebugPanelTest {
    @Test
    public void thePanelOpensAndItsItemsChangeTheDebugPreferencesTheyName() {
        // An array, because the lambda cannot assign a local variable.
        boolean[] clicked = {false};
        DebugPanelPrefs.registerPanelItem(new BGNSwitchDebugItem("core2_switch", null).setDescription("Switch"));
        DebugPanelPrefs.registerPanelItem(new BGNEditTextDebugItem("core2_text", null));
        DebugPanelPrefs.registerPanelItem(new BGNButtonDebugItem(v -> clicked[0] = true).setDescription("Button"));

        BGNDefaultPanelActivity activity = Robolectric.buildActivity(BGNDefaultPanelActivity.class).setup().get();
        ViewGroup items = activity.findViewById(R.id.items_layout);
        items.findViewById(R.id.b).performClick();
        ((EditText) items.findViewById(R.id.c)).setText("hello");
        // The ad loader the app starts adds its own button first: click the one registered here.
        ArrayList<View> buttons = new ArrayList<>();
        // The button is found by its description text, since more than one button sits in the
        // layout.
        items.findViewsWithText(buttons, "Button", View.FIND_VIEWS_WITH_TEXT);
        buttons.get(0).performClick();
        // Runs pending main-looper work before the preferences are read.
        ShadowLooper.idleMainLooper();

        SharedPreferences prefs = activity.getSharedPreferences("com.valsalor.analyticsmodule.debug_preferences", Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean("core2_switch", false));
        assertEquals("hello", prefs.getString("core2_text", null));
        // The callback set this flag when the button was clicked.
        assertTrue(clicked[0]);
    }
}
