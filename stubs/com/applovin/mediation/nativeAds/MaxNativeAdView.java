// Stand-in for AppLovin MAX (com.applovin:applovin-sdk, not served on Maven Central): the view that shows a native ad: it holds the binder's layout and fills its views from the ad.
package com.applovin.mediation.nativeAds;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class MaxNativeAdView extends FrameLayout {
    private final MaxNativeAdViewBinder binder;

    public MaxNativeAdView(MaxNativeAd ad, MaxNativeAdViewBinder binder, Context context) {
        super(context);
        this.binder = binder;
        View main = binder.mainView;
        if (main.getParent() instanceof ViewGroup) {
            ((ViewGroup) main.getParent()).removeView(main);
        }
        addView(main);
        if (ad != null) {
            show(ad);
        }
    }

    /**
     * Only the title, body and call-to-action views are filled; the binder's advertiser, icon,
     * options and media ids are ignored, while the real view fills those too.
     */
    void show(MaxNativeAd ad) {
        setText(binder.titleTextViewId, ad.getTitle());
        setText(binder.bodyTextViewId, ad.getBody());
        setText(binder.callToActionButtonId, ad.getCallToAction());
    }

    private void setText(int id, String text) {
        if (id == View.NO_ID || text == null) {
            return;
        }
        View view = findViewById(id);
        if (view instanceof TextView) {
            ((TextView) view).setText(text);
        }
    }
}
