/*
 * Describes a billing manager that connects to the billing client, fetches SKUs and their details,
 * queries purchases and purchase history, and launches purchases. Its default methods adapt this
 * interface to ConnectionManager, so a task runner written against ConnectionManager can read
 * billing state and schedule work through the manager's own TaskExecutor. Setup counts as finished
 * only when SKU details are ready, not when the client merely connects.
 */
package app.billing2;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.syvano.webservice.responses.SubscriptionPurchase;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import app.billing.ActivityHolder;

import app.connection.ConnectionManager;
import app.executor.TaskExecutor;
import app.foreground.ForegroundMonitors;

import app.util2.ThrowableSource;

public interface BillingManager extends ConnectionManager {
    boolean isSubscriptionSku(String skuId);
    boolean isInAppSku(String skuId);

    int getSkuFlag(String sku);

    boolean launchPurchase(ActivityHolder activityHolder, int response);

    void setUp();

    void markPurchaseHandled(Purchase purchase);

    boolean isFetchingSkus();

    boolean isConnected();

    boolean isBillingClientReady();

    @NonNull
    TaskExecutor getTaskExecutor();

    /**
     * The query and fetch methods take a ThrowableSource listener, and none of them returns a
     * result directly.
     */
    void queryPurchaseHistory(@NonNull ThrowableSource listener);

    void fetchSkus(@NonNull ThrowableSource listener);

    void fetchSkuDetails(@NonNull ThrowableSource listener);

    void queryPurchases(@NonNull ThrowableSource listener);

    void clearCache();

    boolean areSkusReady();

    boolean isConnecting();

    void endConnection();

    @Nullable SkuDetails getSkuDetailsForFlag(int item);

    @Nullable String getSku(int item);

    @Nullable SkuDetails getSkuDetails(String item);

    void ensureConnected();

    boolean hasPurchasesInClient();

    @Nullable
    SubscriptionPurchase getSubscriptionInfo(Purchase purchase);

    @NonNull
    Application getApplication();

    @NonNull Map<String, SkuDetails> getSkuDetailsMap();

    boolean isReady();

    boolean isInitialized();

    boolean areSkuDetailsReady();

    boolean shouldFetchSkus();

    @NonNull
    List<String> getSubscriptionSkus();

    @NonNull
    List<String> getInAppSkus();

    // The connection state under the names BackgroundTaskExecutor reads it by (ConnectionManager).
    // Manager tasks run while the app is in the foreground; a setup failed for good leaves the
    // manager connecting but not initialized.
    @Override
    default boolean isForeground() { return ForegroundMonitors.getInstance().isForeground(); }

    /**
     * Being connected or initialized is not enough: setup is finished only once areSkuDetailsReady
     * reports true.
     */
    @Override
    default boolean isSetupFinished() { return areSkuDetailsReady(); }

    @Override
    default boolean isSetupFailed() { return isConnecting() && !isInitialized(); }

    @Override
    default boolean isBillingReady() { return isBillingClientReady(); }

    @Override
    default boolean isManagerActive() { return isReady(); }

    /**
     * These return SKU id lists: subscription ids as pending purchases and in-app ids as pending
     * SKU details, not Purchase or SkuDetails objects.
     */
    @Override
    default Collection<?> getPendingPurchases() { return getSubscriptionSkus(); }

    @Override
    default Collection<?> getPendingSkuDetails() { return getInAppSkus(); }

    /**
     * Scheduling always passes false as the executor's first argument, and removeTask cancels
     * through the same getTaskExecutor result, so both must reach one executor.
     */
    @Override
    default void scheduleTask(ThrowableSource task) { getTaskExecutor().schedule(false, task); }

    @Override
    default void removeTask(ThrowableSource task) { getTaskExecutor().cancelTask(task); }

    /**
     * Connecting goes through ensureConnected rather than setUp.
     */
    @Override
    default void connectManager() { ensureConnected(); }
}
