/*
 * Drives the consent screen end to end through a ContentLoader bound to a RecyclerView in a real
 * activity. builder records the lifecycle callbacks in calls and the event names in events. load
 * starts loading, runs a second of queued work and lays the list out. rows then gathers every
 * TextView under the list's children in order, so tests compare the visible texts. ConfigCache is
 * cleared first, so each test starts from the bundled resource unless it places its own config.
 */
package consent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.GsonBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.cache.ConfigCache;
import app.consent.ConsentListener;
import app.consent.ContentLoader;
import app.model.ConsentConfig;
import app.util.Pair2;
import consent.ui.ConsentAdapter;

@RunWith(RobolectricTestRunner.class)
public class ConsentScreenTest {
    /**
     * Instance lists start empty for each test, since JUnit makes a new instance per test method.
     */
    private final List<String> calls = new ArrayList<>();
    private final List<String> events = new ArrayList<>();
    private Activity activity;
    private RecyclerView list;

    @Before
    public void setUp() {
        ConfigCache.put(null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        list = new RecyclerView(activity);
        activity.setContentView(list);
    }

    private ContentLoader.Builder builder() {
        return ContentLoader.builder(list, new ConsentListener() {
            @Override
            public void onInitialized() {
                calls.add("initialized");
            }

            @Override
            public void onDismissed() {
                calls.add("dismissed");
            }

            @Override
            public void onShown() {
                calls.add("shown");
            }

            @Override
            public void onError(String message, Throwable throwable) {
                calls.add("error");
            }
        }).setListener((String event, Pair2<String, Object>... data) -> events.add(event));
    }

    private void load(ContentLoader loader) {
        loader.loadContent();
        // One second of clock time lets delayed posts from loading run before the list is laid
        // out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        layout();
    }

    private void layout() {
        // Runs work that is already due, such as adapter updates after a click, before measuring.
        shadowOf(Looper.getMainLooper()).idle();
        // The 5000 px height lets every row fit, so the RecyclerView binds all rows and not just a
        // screenful.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
    }

    private List<TextView> rows() {
        List<TextView> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Children are walked depth first in child order, which gives the top-to-bottom order
            // of the texts.
            collect(list.getChildAt(i), texts);
        }
        return texts;
    }

    private static void collect(View view, List<TextView> into) {
        if (view instanceof TextView) {
            into.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), into);
            }
        }
    }

    private List<String> shownTexts() {
        List<String> texts = new ArrayList<>();
        for (TextView row : rows()) {
            texts.add(row.getText().toString());
        }
        return texts;
    }

    private TextView row(String text) {
        for (TextView row : rows()) {
            // Matches by prefix, because the intro text is long; the first match wins.
            if (row.getText().toString().startsWith(text)) {
                return row;
            }
        }
        // The failure lists everything shown, so a missing row is easy to trace.
        throw new AssertionError(text + " not shown in " + shownTexts());
    }

    @Test
    public void screenListsTheGroups() {
        load(builder().build());

        assertTrue(list.getAdapter() instanceof ConsentAdapter);
        // The expected order puts dismissed before initialized and shown.
        assertEquals(List.of("dismissed", "initialized", "shown"), calls);
        List<String> texts = shownTexts();
        // Four rows: the root header, the intro and two group headers; group bodies stay hidden
        // until a group is clicked.
        assertEquals(4, texts.size());
        assertEquals("Your privacy", texts.get(0));
        assertTrue(texts.get(1).startsWith("Launcher and its partners"));
        assertEquals("Analytics", texts.get(2));
        assertEquals("Advertising", texts.get(3));
    }

    @Test
    public void clickingAGroupShowsAndHidesItsItems() {
        load(builder().build());

        ((View) row("Analytics").getParent()).performClick();
        // After the click the list is laid out again, so the rows added on expansion are bound.
        layout();
        List<String> texts = shownTexts();
        // texts.get(1) is reused for the long intro, so only the expanded part is spelled out.
        assertEquals(List.of("Your privacy", texts.get(1), "Analytics",
                "Launcher collects the following data to find faults and improve the app:",
                "Screens viewed and features used", "Crash reports", "Device model and Android version",
                "This data is used only for the purposes above.", "Advertising"), texts);

        ((View) row("Analytics").getParent()).performClick();
        // A second click on the same group collapses it back to the four rows.
        layout();
        assertEquals(4, shownTexts().size());
    }

    @Test
    public void policyLinkOpensTheUrlAndLogsItsEvent() {
        load(builder().build());

        TextView intro = row("Launcher and its partners");
        URLSpan link = ((Spanned) intro.getText()).getSpans(0, intro.length(), URLSpan.class)[0];
        // URLSpan.onClick starts an ACTION_VIEW intent for its URL, which the shadow activity
        // records.
        link.onClick(intro);

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://www.vendor.example/privacy-policy", opened.getDataString());
        assertEquals(List.of("consent_privacy_policy_click"), events);
    }

    @Test
    public void groupWhoseConsentCheckFailsIsLeftOut() {
        // The "ads" detector is of custom type with key ads_allowed and expects true, and only the
        // Advertising group names it.
        ConfigCache.put(new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(
                "{\"detectors\": [{\"name\": \"ads\", \"type\": \"custom\", \"key\": \"ads_allowed\", \"value\": true}],"
                        + " \"root\": {\"isRoot\": true, \"header\": {\"text\": \"Privacy\"}, \"children\": ["
                        + " {\"header\": {\"text\": \"Analytics\"}},"
                        + " {\"header\": {\"text\": \"Advertising\"}, \"detectors\": [\"ads\"]}]}}",
                ConsentConfig.class));

        // The check for ads_allowed returns false, so Advertising is dropped while Analytics
        // stays.
        load(builder().addConsentCheck("ads_allowed", () -> false).build());

        assertEquals(List.of("Privacy", "Analytics"), shownTexts());
        // A failed check removes the group quietly, without raising an error.
        assertFalse(calls.contains("error"));
    }
}
