/*
 * Acknowledges a purchase that PurchaseVerifyCallback has already handled. Depending on the
 * acknowledgement result, it then sends analytics and may save pending subscription info. If
 * billing is not ready, execute asks for a connection and schedules itself again, so the
 * acknowledgement waits until the client is usable. Errors thrown inside the task are only logged.
 */
package com.syvano.purchases;

import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.syvano.analytics.BGNAnalytics;

import model.PurchaseInfo;
import model.SkuFlags;

import app.util2.Logger;
import app.util2.ThrowableSource;

class PurchaseAnalyticsTask extends ThrowableSource {
    final PurchaseVerifyCallback parent;
    final Purchase purchase;
    final boolean isTest;
    final boolean isTrial;
    final boolean saveInfo;
    final PurchaseInfo info;

    /**
     * Runs only as the acknowledgement listener. A nonzero response code is logged, and then no
     * event is sent and nothing is saved.
     */
    private void logAcknowledgedPurchase(boolean isTestPurchase, boolean isTrialPurchase, Purchase p, boolean save, PurchaseInfo pInfo, BillingResult result) {
        if (result.getResponseCode() == 0) {
            Logger.info("BGNPurchaseModule", "Purchase acknowledged. Is test purchase: " + isTestPurchase);
            // A trial purchase sends exactly one event. When analytics is initialized, the event
            // carries the stored redirect source, which is then cleared so later events do not
            // reuse it. Otherwise a simpler event with only the SKU name is sent.
            if (isTrialPurchase) {
                if (BGNAnalytics.isInitialized()) {
                    BGNAnalytics.event(parent.manager.application, "trial_period_start").addParam("redirect_from", PurchaseManager.getTrackingEvent()).addParam("sku_name", p.getSkus().get(0)).send();
                    PurchaseManager.clearTrackingEvents();
                } else {
                    BGNAnalytics.event(parent.manager.application, "start_trial_activated").addParam("sku_name", p.getSkus().get(0)).send();
                }
            } else if (!save && !parent.manager.trialSku.getName().equals(p.getSkus().get(0))) {
                if (BGNAnalytics.isInitialized()) {
                    BGNAnalytics.event(parent.manager.application, "purchase_success").addParam("redirect_from", PurchaseManager.getTrackingEvent()).addParam("sku_type", SkuFlags.getName(parent.manager.getSkuFlag(p.getSkus().get(0)))).addParam("sku_name", p.getSkus().get(0)).send();
                    PurchaseManager.clearTrackingEvents();
                } else {
                    BGNAnalytics.event(parent.manager.application, "app_store_subscription_direct").addParam("sku_name", p.getSkus().get(0)).send();
                }
            }
            // Saving needs both the save flag and a non-null PurchaseInfo; if either is missing,
            // nothing is saved.
            if (save && pInfo != null) {
                parent.manager.webService.savePendingSubscription(parent.manager.application, pInfo);
            }
        } else {
            Logger.info("BGNPurchaseModule", "Purchase is not acknowledged. Is test purchase: " + isTestPurchase);
        }
    }

    @Override
    public void execute() {
        if (parent.manager.isBillingReady()) {
            parent.manager.acknowledgePurchase(purchase, result -> {
                logAcknowledgedPurchase(isTest, isTrial, purchase, saveInfo, info, result);
            });
            return;
        }
        parent.manager.ensureConnected();
        parent.manager.getTaskExecutor().schedule(false, this);
    }

    @Override
    public void onError(@Nullable Exception e) {
        Logger.debug("BGNPurchaseModule", "Exception while processing acknowledgement.", e);
    }

    PurchaseAnalyticsTask(PurchaseVerifyCallback verifyCallback, Purchase p, boolean isTestPurchase, boolean isTrialPurchase, boolean saveInfoFile, PurchaseInfo json) {
        this.parent = verifyCallback;
        this.purchase = p;
        this.isTest = isTestPurchase;
        this.isTrial = isTrialPurchase;
        this.saveInfo = saveInfoFile;
        this.info = json;
    }
}
