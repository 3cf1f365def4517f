/*
 * Purchase helpers for callbacks: notifyPurchases ignores its arguments, and isListenerActive
 * always answers true.
 */
package app.billing;

import java.util.List;

public final class PurchaseUtils {
    public static void notifyPurchases(PurchaseCallback callback, List purchases) {
    }

    public static boolean isListenerActive(PurchaseCallback callback) {
        return true;
    }
}
