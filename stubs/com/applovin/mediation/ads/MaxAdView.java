// Stand-in for AppLovin MAX (com.applovin:applovin-sdk, not served on Maven Central): a banner view. loadAd() shows a plain placeholder ("Ad") after a post to the main looper.
package com.applovin.mediation.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.applovin.impl.mediation.PlaceholderAd;

public class MaxAdView extends FrameLayout {
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean destroyed;

    public MaxAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * This stub fills the view once with text, while the real banner fetches an ad from the
     * network and refreshes it on its own.
     */
    public void loadAd() {
        destroyed = false;
        main.post(() -> {
            if (destroyed) {
                return;
            }
            removeAllViews();
            TextView text = new TextView(getContext());
            text.setText(PlaceholderAd.TEXT);
            text.setGravity(Gravity.CENTER);
            addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        });
    }

    public void destroy() {
        destroyed = true;
        removeAllViews();
    }
}
