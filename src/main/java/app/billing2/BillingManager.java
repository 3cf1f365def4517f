package app.billing2;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.syvano.webservice.responses.SubscriptionPurchase;

import java.util.List;
import java.util.Map;

import app.billing.ActivityHolder;

import app.executor.TaskExecutor;

import app.util2.ThrowableSource;

public interface BillingManager {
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

    void queryPurchaseHistory(@NonNull ThrowableSource listener);

    void fetchSkus(@NonNull ThrowableSource listener);

    void fetchSkuDetails(@NonNull ThrowableSource listener);

    void queryPurchases(@NonNull ThrowableSource listener);

    void clearCache();

    boolean areSkusReady();

    boolean isConnecting();

    void endConnection();

    /**
     * Position and SKU id lookups may both return null.
     */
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
}
