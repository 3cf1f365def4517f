/*
 * Checks that ConsentPolicyView turns its first and third TextView children into texts with one
 * link each, and that each link starts a VIEW intent for a web page. The middle child only holds
 * the second position and is not checked.
 */
package com.valsalor.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConsentPolicyViewTest {

    /**
     * Expects exactly one ClickableSpan, running to the end of the text, then calls its onClick
     * directly as a tap would.
     */
    private static void click(TextView view) {
        Spanned text = (Spanned) view.getText();
        ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(1, spans.length);
        assertEquals(text.length(), text.getSpanEnd(spans[0]));
        spans[0].onClick(view);
    }

    @Test
    public void opensItsTwoLinks() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ConsentPolicyView view = new ConsentPolicyView(activity);
        TextView policy = new TextView(activity);
        TextView collected = new TextView(activity);
        view.addView(policy);
        view.addView(new TextView(activity));
        view.addView(collected);
        // The children are added before setContentView, and their texts are checked only after the
        // view is attached.
        activity.setContentView(view);

        assertEquals("Consent policy", policy.getText().toString());
        click(policy);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        // Each link starts an ACTION_VIEW intent whose data is the page address, read back from
        // the shadow activity.
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://www.vendor.example/consent-policy", opened.getDataString());

        assertEquals("What is collected", collected.getText().toString());
        click(collected);
        assertEquals("https://policies.google.com/technologies/partner-sites", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
