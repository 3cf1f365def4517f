// Stand-in for Google Play Billing's BillingClient (com.android.billingclient:billing, not served on Maven Central).
// No store is reachable: the client connects at once, answers product-detail queries with SkuDetails built from the
// request (a plain price), answers purchase and history queries with the purchases it holds (none, unless a test
// called testPurchase), ends every purchase flow as USER_CANCELED (nothing is bought), and acknowledges a held
// purchase. Callbacks come on the main looper, as from the real library. The code calls the shrunk names
// (e = newBuilder, b = endConnection, c = isReady, d = launchBillingFlow, f = queryPurchaseHistoryAsync,
// g = queryPurchases, h = queryPurchasesAsync, i = querySkuDetailsAsync, j = startConnection) and some plain ones.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import billing.AckParams;
import billing.AckResponseListener;
import billing.ConnectionStateListener;
import billing.HistoryResponseListener;

public class BillingClient {
    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int SERVICE_DISCONNECTED = -1;
    private static final int ITEM_NOT_OWNED = 8;

    /** Purchases held per application, so one test's purchases never reach another's. */
    private static final Map<Context, List<Held>> HELD = new WeakHashMap<>();

    private final Context appContext;
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean ready;

    private BillingClient(Context appContext, PurchasesUpdatedListener listener) {
        this.appContext = appContext;
        this.purchasesUpdatedListener = listener;
    }

    /**
     * For tests only: records that the app's user bought {@code sku} ({@code skuType} "subs" or "inapp"), not yet
     * acknowledged. From then on the clients of this application answer it in purchase and history queries.
     */
    public static Purchase testPurchase(Context context, String skuType, String sku) {
        try {
            JSONObject json = new JSONObject()
                    .put("orderId", "GPA.test-" + UUID.randomUUID())
                    .put("packageName", context.getPackageName())
                    .put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("purchaseToken", "test-" + UUID.randomUUID())
                    .put("autoRenewing", "subs".equals(skuType))
                    .put("acknowledged", false);
            // A test purchase carries an empty signature. A purchase from Google Play carries a
            // signature of its JSON made with the app's licence key.
            Purchase purchase = new Purchase(json.toString(), "");
            synchronized (HELD) {
                heldOf(context.getApplicationContext()).add(new Held(skuType, purchase));
            }
            return purchase;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The held purchase with this token, in any application, or null: what the purchase web service stand-in checks. */
    public static Purchase findHeldPurchase(String purchaseToken) {
        synchronized (HELD) {
            for (List<Held> list : HELD.values()) {
                for (Held held : list) {
                    if (held.purchase.getPurchaseToken().equals(purchaseToken)) {
                        return held.purchase;
                    }
                }
            }
        }
        return null;
    }

    public static Builder e(Context context) {
        return new Builder(context.getApplicationContext());
    }

    public void startConnection(ConnectionStateListener listener) {
        // Ready turns true at once, before onSetupFinished is posted, and onDisconnected is never
        // called. The real client becomes ready only after its Play service connection is set up,
        // and it reports a dropped connection.
        ready = true;
        mainHandler.post(() -> listener.onSetupFinished(result(OK, "")));
    }

    public void j(ConnectionStateListener listener) {
        startConnection(listener);
    }

    public void b() {
        ready = false;
    }

    public boolean c() {
        return ready;
    }

    /** Launches the purchase flow; the user leaves it without paying, so the listener hears USER_CANCELED. */
    public BillingResult d(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return result(SERVICE_DISCONNECTED, "Service disconnected.");
        }
        mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(
                result(USER_CANCELED, "User canceled the purchase of " + params.skuDetails.getSku() + "."), null));
        return result(OK, "");
    }

    public void f(String skuType, HistoryResponseListener listener) {
        if (!ready) {
            mainHandler.post(() -> listener.onHistoryResponse(result(SERVICE_DISCONNECTED, "Service disconnected."), null));
            return;
        }
        List<PurchaseHistoryRecord> records = new ArrayList<>();
        try {
            // Every held purchase of the type is listed, even several for one SKU, and Play is
            // never asked. The real query asks Google Play and gives only the most recent purchase
            // for each SKU.
            for (Purchase purchase : held(skuType)) {
                records.add(new PurchaseHistoryRecord(purchase.getOriginalJson(), purchase.getSignature()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        mainHandler.post(() -> listener.onHistoryResponse(result(OK, ""), records));
    }

    public Purchase.PurchasesResult g(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(result(SERVICE_DISCONNECTED, "Service disconnected."), null);
        }
        return new Purchase.PurchasesResult(result(OK, ""), held(skuType));
    }

    public void h(String skuType, PurchasesResponseListener listener) {
        Purchase.PurchasesResult purchases = g(skuType);
        mainHandler.post(() -> listener.onQueryPurchasesResponse(purchases.a(), purchases.b()));
    }

    public void i(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        if (!ready) {
            mainHandler.post(() -> listener.onSkuDetailsResponse(result(SERVICE_DISCONNECTED, "Service disconnected."), null));
            return;
        }
        List<SkuDetails> details = new ArrayList<>();
        try {
            // Each requested SKU is answered with its ID as title and description and a fixed
            // one-dollar USD price. The real client returns details only for products set up for
            // the app on Play, with their own prices.
            for (String sku : params.skus) {
                JSONObject json = new JSONObject()
                        .put("productId", sku)
                        .put("type", params.skuType)
                        .put("title", sku)
                        .put("description", sku)
                        .put("price", "$1.00")
                        .put("price_amount_micros", 1_000_000L)
                        .put("price_currency_code", "USD");
                if ("subs".equals(params.skuType)) {
                    json.put("subscriptionPeriod", "P1M");
                }
                details.add(new SkuDetails(json.toString()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        mainHandler.post(() -> listener.onSkuDetailsResponse(result(OK, ""), details));
    }

    public void acknowledgePurchase(AckParams params, AckResponseListener listener) {
        if (!ready) {
            mainHandler.post(() -> listener.onAckResponse(result(SERVICE_DISCONNECTED, "Service disconnected.")));
            return;
        }
        boolean found = false;
        synchronized (HELD) {
            for (Held held : heldOf(appContext)) {
                if (held.purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                    try {
                        JSONObject json = new JSONObject(held.purchase.getOriginalJson()).put("acknowledged", true);
                        held.purchase = new Purchase(json.toString(), held.purchase.getSignature());
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                    found = true;
                }
            }
        }
        BillingResult result = found ? result(OK, "") : result(ITEM_NOT_OWNED, "Item not owned.");
        mainHandler.post(() -> listener.onAckResponse(result));
    }

    private List<Purchase> held(String skuType) {
        List<Purchase> purchases = new ArrayList<>();
        synchronized (HELD) {
            for (Held held : heldOf(appContext)) {
                if (held.skuType.equals(skuType)) {
                    purchases.add(held.purchase);
                }
            }
        }
        return purchases;
    }

    private static List<Held> heldOf(Context appContext) {
        List<Held> list = HELD.get(appContext);
        if (list == null) {
            list = new ArrayList<>();
            HELD.put(appContext, list);
        }
        return list;
    }

    private static BillingResult result(int code, String message) {
        return new BillingResult(code, message);
    }

    private static final class Held {
        final String skuType;
        Purchase purchase;

        Held(String skuType, Purchase purchase) {
            this.skuType = skuType;
            this.purchase = purchase;
        }
    }

    /** Shrunk names as the code calls them: b() = enablePendingPurchases, c() = setListener, a() = build. */
    public static final class Builder {
        private final Context appContext;
        private PurchasesUpdatedListener listener;

        private Builder(Context appContext) {
            this.appContext = appContext;
        }

        public Builder b() {
            return this;
        }

        public Builder c(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient a() {
            // enablePendingPurchases (b) does nothing here and build (a) never checks for it. The
            // real builder throws IllegalArgumentException from build when pending purchases were
            // not enabled.
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(appContext, listener);
        }
    }
}
