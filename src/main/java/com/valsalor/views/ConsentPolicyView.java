/*
 * Each time it is attached, this layout turns its first and third children into link texts. Each
 * gets its string resource as text, the whole text is clickable, and a tap opens a web page
 * through UrlOpener along with a key string. Both children are fetched by index and cast to
 * TextView, so the child order in the layout has to match; the second child is left alone.
 */
package com.valsalor.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.Size;
import androidx.annotation.StringRes;

import mobi.bgn.launcher.R;

import app.util2.UrlOpener;

@Keep
public class ConsentPolicyView extends LinearLayout {

    public ConsentPolicyView(Context context) {
        super(context);
    }

    public ConsentPolicyView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ConsentPolicyView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ConsentPolicyView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * The span runs from 0 to the string's length, so a tap anywhere on the text opens the page.
     */
    private void setViewProperties(TextView view, @StringRes int textRes, String url, @Size(max = 37) String key) {
        String consentPolicyText = this.getResources().getString(textRes);
        int len = consentPolicyText.length();
        // Create a Span Builder:
        SpannableStringBuilder ssb = new SpannableStringBuilder(consentPolicyText);

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                UrlOpener.open(widget.getContext(), url, key);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                // The link is drawn in the view's own default text color, underlined, instead of
                // the theme's link color. The color is read at draw time, so later text color
                // changes carry over.
                ds.setColor(view.getTextColors().getDefaultColor());
                ds.setUnderlineText(true);
            }
        };

        // Clickable text span:
        ssb.setSpan(clickableSpan, 0, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(ssb);
        // Without LinkMovementMethod the ClickableSpan would still be drawn but would never
        // receive taps.
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Runs on every attach, rebuilding both spans and replacing any text set since the last
        // attach.
        setViewProperties((TextView) this.getChildAt(0), R.string.consent_policy,
                "https://www.vendor.example/consent-policy", "Home_consent_policy_text_click");

        setViewProperties((TextView) this.getChildAt(2), R.string.what_is_collected,
                "https://policies.google.com/technologies/partner-sites", "Home_what_is_collected_text_click");
    }

}
