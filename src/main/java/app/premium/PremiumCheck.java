/*
 * Answers whether the user is premium by asking the purchase manager; the context argument is not
 * used.
 */
package app.premium;

import android.content.Context;

import com.syvano.purchases.PurchaseManager;

/**
 * The app's premium state, as the purchase manager holds it.
 */
final class PremiumCheck {

    private PremiumCheck() {
    }

    static boolean isPremium(Context context) {
        return PurchaseManager.isPremiumUser();
    }
}
