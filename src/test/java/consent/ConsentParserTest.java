/*
 * Checks that ConsentParser builds a tree of ConsentModule objects from a raw resource. The tree
 * holds header and body texts with links as URLSpans, placeholder text replaced by the app's name,
 * resource text with its item lines and footer, and groups nested with their depth. setUp clears
 * ConfigCache before each test. The second test shows that a cached ConsentConfig is used in place
 * of the resource, and that parse returns null when its root lacks the root mark.
 */
package consent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.text.Spanned;
import android.text.style.URLSpan;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.GsonBuilder;
import com.syvano.consentmodule.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.cache.ConfigCache;
import app.consent.ConsentListener;
import app.consent.ContentLoader;
import app.model.ConsentConfig;
import app.model.ConsentItemModel;

@RunWith(RobolectricTestRunner.class)
public class ConsentParserTest {
    private Application app;
    private ConsentParser parser;

    @Before
    public void setUp() {
        // Clears the shared static cache so that a config left by another test does not replace
        // the resource.
        ConfigCache.put(null);
        app = RuntimeEnvironment.getApplication();
        // The parser needs a ContentLoader; the RecyclerView is never shown, and NoOpListener
        // ignores every callback.
        ContentLoader loader = ContentLoader.builder(new RecyclerView(app), new NoOpListener()).build();
        parser = new ConsentParser(loader);
    }

    @Test
    public void parsesTheConfigIntoGroupsAndItems() {
        // The list holds the root module first, and the whole tree hangs from it.
        List<ConsentModule> roots = parser.parse(app, R.raw.a);

        ConsentModule root = roots.get(0);
        assertEquals("Your privacy", root.getHeaderText().getContent().toString());
        // Plain text with a link, and the app's name in place of its placeholder.
        CharSequence intro = root.getText().getContent();
        assertEquals("Launcher and its partners use the data described below. Read the privacy policy for details.",
                intro.toString());
        // The link is kept as a URLSpan, and the text it covers is read back from the span's start
        // and end.
        URLSpan[] introLinks = ((Spanned) intro).getSpans(0, intro.length(), URLSpan.class);
        assertEquals("https://www.vendor.example/privacy-policy", introLinks[0].getURL());
        assertEquals("privacy policy", intro.subSequence(((Spanned) intro).getSpanStart(introLinks[0]),
                ((Spanned) intro).getSpanEnd(introLinks[0])).toString());

        List<ConsentModule> groups = root.getChildren();
        assertEquals(2, groups.size());
        // Resource text, its lines and its footer.
        ConsentItemModel analytics = groups.get(0).getText();
        assertEquals("Analytics", groups.get(0).getHeaderText().getContent().toString());
        assertEquals("Launcher collects the following data to find faults and improve the app:",
                analytics.getContent().toString());
        // Each item line is stored on its own, so the second of three is "Crash reports".
        assertEquals(3, analytics.getItems().size());
        assertEquals("Crash reports", analytics.getItems().get(1).toString());
        assertEquals("This data is used only for the purposes above.", analytics.getFooterText().toString());
        // HTML with a link, and a nested group one level deeper.
        CharSequence ads = groups.get(1).getText().getContent();
        assertEquals("Ads are chosen with the help of your advertising ID. See how ad partners use data.",
                ads.toString());
        assertEquals("https://www.vendor.example/ad-partners",
                ((Spanned) ads).getSpans(0, ads.length(), URLSpan.class)[0].getURL());
        ConsentModule partners = groups.get(1).getChildren().get(0);
        // The partner group sits under a top-level group, which places it at depth 2.
        assertEquals(2, partners.getDepth());
        assertEquals("Ad networks that show ads in Launcher.", partners.getText().getContent().toString());
    }

    @Test
    public void configWithoutRootMarkIsRejected() {
        // Gson fills only the fields marked @Expose; this JSON has a root with a header but no
        // isRoot flag.
        ConfigCache.put(new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(
                "{\"root\": {\"header\": {\"text\": \"Privacy\"}}}", ConsentConfig.class));

        // parse signals a rejected config by returning null rather than throwing.
        assertNull(parser.parse(app, R.raw.a));
    }

    /**
     * Satisfies the loader's builder, which requires a listener, without reacting to anything.
     */
    static class NoOpListener implements ConsentListener {
        @Override
        public void onInitialized() {
        }

        @Override
        public void onDismissed() {
        }

        @Override
        public void onShown() {
        }

        @Override
        public void onError(String message, Throwable throwable) {
        }
    }
}
