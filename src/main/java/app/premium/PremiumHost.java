package app.premium;

import com.syvano.core.ToggleableCheck;

/**
 * Joins premium state and the toggle check, so one object answers both.
 */
public interface PremiumHost extends PremiumState, ToggleableCheck {
    /** While active, the application's own status (getPurchaseStore) overrides the purchases. */
    boolean isActive();
}
