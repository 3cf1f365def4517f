/*
 * Supplies default values for two cross-promotion flag keys, 0 for the regular key and 1 for the
 * test key; getFlagKey picks the test key only when DebugPanelPrefs reports remote config enabled.
 */
package app.promo;

import com.syvano.core.debugpanel.DebugPanelPrefs;

import java.util.HashMap;
import java.util.Map;

public class PhotoVaultPromo {

    public static Map<String, Object> getDefaults() {
        Map<String, Object> defaults = new HashMap<>();
        defaults.put("photo_vault_cross_promotion_enabled", 0L);
        defaults.put("photo_vault_cross_promotion_enabled_test", 1L);

        return defaults;
    }

    public static String getFlagKey() {
        return DebugPanelPrefs.isRemoteConfigEnabled()
                ? "photo_vault_cross_promotion_enabled_test"
                : "photo_vault_cross_promotion_enabled";
    }
}
