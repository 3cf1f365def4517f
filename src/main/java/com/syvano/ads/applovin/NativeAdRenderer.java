/*
 * Renders a loaded AppLovin MAX native ad into a binder that implements NativeAdViews, taking the
 * MaxAd from customData. render returns null when customData is null, when the ad has no native
 * content, or when attaching throws IllegalStateException. Otherwise it hides the container, fills
 * the text and image views, builds a MaxNativeAdViewBinder from their ids and lets a
 * MaxNativeAdLoader render the ad. Once the resulting view is attached, it reports the placement
 * to the AdManagerApi.
 */
package com.syvano.ads.applovin;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.nativeAds.MaxNativeAd;
import com.applovin.mediation.nativeAds.MaxNativeAdLoader;
import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder;
import com.syvano.analytics.CrashlyticsLogger;

import app.util2.ViewUtils;

import ads.AdManagerApi;
import ads.AdViewBinder;
import ads.AdViewRenderer;

class NativeAdRenderer implements AdViewRenderer {

    /**
     * Invoked through ViewUtils.runWhenAttached; records the placement under the "native" key.
     */
    private static void notifyAdRendered(AdManagerApi adManagerApi, String placement) {
        adManagerApi.setPlacement("native", placement);
    }

    @Override
    public @Nullable
    ViewGroup render(AdManagerApi caller, AdViewBinder nativeAdView, String placement, @Nullable Object customData) {
        // This return happens before setBinderId, so a missing MaxAd leaves the caller's binder id
        // untouched.
        if (customData == null) {
            return null;
        }

        // Recorded before the native ad is checked, so a later null return still leaves the binder
        // id set.
        caller.setBinderId("native", placement);

        // Both casts throw ClassCastException if the binder is not a NativeAdViews or customData
        // is not a MaxAd.
        NativeAdViews nativeAdLayout = (NativeAdViews) nativeAdView;
        MaxAd maxAd = (MaxAd) customData;
        ViewGroup rootView = nativeAdLayout.getRootView();
        ViewGroup containerView = nativeAdLayout.getContainerView();
        TextView descriptionView = nativeAdLayout.getIconView();
        TextView advertiserView = nativeAdLayout.getAdvertiserView();
        View mediaView = nativeAdLayout.getMediaView();
        TextView captionView = nativeAdLayout.getTitleView();
        TextView iconView = nativeAdLayout.getCtaView();
        ImageView imageView = (ImageView) nativeAdLayout.getAdView();
        ViewGroup mediaContainerView = nativeAdLayout.getMediaContainer();
        ViewGroup optionsContainerView = nativeAdLayout.getOptionsContainer();

        // Ensure nothing is shown by default.
        ViewUtils.setInvisible(containerView);
        // Only the four layout-param types below are adjusted; any other parent type leaves the
        // view's params unchanged.
        if (descriptionView != null) {
            // Force the textview to be centered vertically.
            if (descriptionView.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                ((RelativeLayout.LayoutParams) descriptionView.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL);
                // Reassigning the same params makes the view request a new layout, so the added
                // rule takes effect.
                descriptionView.setLayoutParams(descriptionView.getLayoutParams());
            } else if (descriptionView.getLayoutParams() instanceof ConstraintLayout.LayoutParams) {
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) descriptionView.getLayoutParams();
                // Pinning both top and bottom to the parent centers the view vertically in a
                // ConstraintLayout.
                params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
                params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
                descriptionView.setLayoutParams(params);
            } else if (descriptionView.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) descriptionView.getLayoutParams();
                params.gravity = Gravity.CENTER_VERTICAL;
                descriptionView.setLayoutParams(params);
            } else if (descriptionView.getLayoutParams() instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) descriptionView.getLayoutParams();
                params.gravity = Gravity.CENTER_VERTICAL;
                descriptionView.setLayoutParams(params);
            }
        }
        MaxNativeAd nativeAd = maxAd.getNativeAd();
        // Reached after the container is already hidden and the view adjusted, so those changes
        // stay in place when null is returned.
        if (nativeAd == null) {
            return null;
        }
        if (descriptionView != null) {
            // The view is hidden only when the body is null; an empty body is still set as text.
            if (nativeAd.getBody() != null) {
                descriptionView.setText(nativeAd.getBody());
            } else {
                descriptionView.setVisibility(View.GONE);
            }
        }
        // One check drives both views: with a call to action both are made visible, and without
        // one both are set to gone.
        if (nativeAd.getCallToAction() != null) {
            captionView.setText(nativeAd.getCallToAction());
            ViewUtils.setVisible(captionView);
            ViewUtils.setVisible(mediaView);
        } else {
            ViewUtils.setGone(captionView);
            ViewUtils.setGone(mediaView);
        }
        // Set and shown with no null check, so the layout must provide this view.
        advertiserView.setText(nativeAd.getTitle());
        ViewUtils.setVisible(advertiserView);
        // When an icon exists, the image view's visibility is left as the layout defines it.
        if (nativeAd.getIcon() == null) {
            ViewUtils.setGone(imageView);
        }

        // Assemble the native ad views.
        MaxNativeAdViewBinder binder = new MaxNativeAdViewBinder.Builder(rootView)
                .setBodyTextViewId(descriptionView != null ? descriptionView.getId() : View.NO_ID)
                .setCallToActionButtonId(mediaView.getId())
                .setMediaContentViewGroupId(mediaContainerView != null ? mediaContainerView.getId() : View.NO_ID)
                .setOptionsContentViewGroupId(optionsContainerView.getId())
                .setIconImageViewId(imageView != null ? imageView.getId() : View.NO_ID)
                .setTitleTextViewId(advertiserView.getId())
                .setAdvertiserTextViewId(iconView != null ? iconView.getId() : View.NO_ID)
                .build();

        // The loader is created per call, with the placement passed as its ad unit id.
        MaxNativeAdView maxNativeAdView = new MaxNativeAdView(nativeAd, binder, caller.getApplication());
        MaxNativeAdLoader loader = new MaxNativeAdLoader(placement, advertiserView.getContext());
        // The SDK fills the views bound in maxNativeAdView with the ad's assets.
        loader.render(maxNativeAdView, maxAd);

        // Attach the native ad view and notify once it is attached.
        try {
            // Only setNativeAdView and runWhenAttached are inside the try. An
            // IllegalStateException from either is logged, wrapped with its cause, and turns into
            // a null return.
            nativeAd.setNativeAdView(maxNativeAdView);
            ViewUtils.runWhenAttached(maxNativeAdView, () -> notifyAdRendered(caller, placement));
            return maxNativeAdView;
        } catch (IllegalStateException e) {
            CrashlyticsLogger.logException(new RuntimeException("Cannot attach native ad. Check cause for details.", e));
            return null;
        }
    }
}
