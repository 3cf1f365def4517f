package app.premium;

import com.syvano.core.ToggleableCheck;

/**
 * Joins premium state and the toggle check, so one object answers both.
 */
public interface PremiumHost extends PremiumState, ToggleableCheck {
}
