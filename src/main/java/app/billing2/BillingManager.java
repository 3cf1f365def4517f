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
    boolean isPurchased(String skuId);
    boolean hasSku(String skuId);

    int getSkuState(String sku);

    boolean launchPurchaseFlow(ActivityHolder activityHolder, int response);

    void connect();

    void acknowledgePurchase(Purchase purchase);

    boolean isRestoring();

    boolean isConnected();

    boolean isFeatureSupported();

    @NonNull
    TaskExecutor getTaskExecutor();

    void addUpdateListener(@NonNull ThrowableSource listener);

    void removeUpdateListener(@NonNull ThrowableSource listener);

    void addListener(@NonNull ThrowableSource listener);

    void removeListener(@NonNull ThrowableSource listener);

    void clearCache();

    boolean isLoading();

    boolean isBusy();

    void disconnect();

    /**
     * Position and SKU id lookups may both return null.
     */
    @Nullable SkuDetails getSkuDetailsAt(int item);

    @Nullable String getSkuName(int item);

    @Nullable SkuDetails getSkuDetails(String item);

    void reconnect();

    boolean hasPendingPurchases();

    @Nullable
    SubscriptionPurchase getPurchaseInfo(Purchase purchase);

    void refresh();

    @NonNull
    Application getApplication();

    @NonNull Map<String, SkuDetails> getAllSkuDetails();

    boolean isSetupComplete();

    boolean isInitialized();

    boolean isSubscriptionSupported();

    boolean isInAppSupported();

    @NonNull
    List<String> getSubscriptionSkus();

    @NonNull
    List<String> getInAppSkus();
}
