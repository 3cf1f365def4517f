/*
 * Abstract ad controller contract, plus a static accessor for the process-wide instance kept in
 * AdControllerHolder. getInstance returns null until a controller sets that field.
 * getInstanceHolder wraps whatever it returns, null included, in a DialogWindowHelper.
 */
package ads;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.util2.DialogWindowHelper;

public abstract class AdController {
    @Nullable
    public static AdController getInstance() {
        return AdControllerHolder.controller;
    }

    @NonNull
    public static DialogWindowHelper<AdController> getInstanceHolder() {
        return new DialogWindowHelper<>(getInstance());
    }
    // Interface definition

    public abstract boolean isReady();

    public abstract boolean hasPendingAd();

    public abstract boolean isShowingAd();

    public abstract void prepareAd(Activity activity);

    public abstract void presentAd(Activity activity, boolean reshow);

    public abstract void showAd(Activity activity);

    public abstract void runWhenReady(Runnable runnable);

    public abstract boolean isBlocked();
}
