/*
 * Runs the ad and discovery promotion popups end to end under Robolectric, against a local JDK
 * HttpServer that records every path it is asked for. Each test builds a Host whose only view is a
 * container, passes a Data item to FragmentNavigator.showFragment, and then polls the main looper
 * until the popup's list or pager holds a loaded image. The app finds the image server through the
 * adpopup.host.url system property, so serveTheLandingPages must run before any popup is shown.
 * Each test then clicks the download button and checks the VIEW intent that was started and that
 * the popup fragment is gone.
 */
package adpopup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.sun.net.httpserver.HttpServer;
import com.syvano.core.BaseActivity;
import com.valsalor.leftscreen.adapter.Data;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import app.data.AppContextHelper;
import app.leftscreen.FragmentNavigator;
import mobi.bgn.launcher.R;

/** The two promotion popups, opened as the left screen opens them, with their images served from this machine. */
@RunWith(RobolectricTestRunner.class)
public class PopupsTest {
    /**
     * The same id tags the Host's container and is passed to showFragment as the place where the
     * popup fragment goes.
     */
    private static final int CONTAINER = 0x7f0a7a01;

    /**
     * Synchronized because the server's handler thread appends while the test thread reads with
     * contains.
     */
    private final List<String> requested = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;
    private String host;

    /** A screen on the app's BaseActivity with a container for the popup. */
    public static class Host extends BaseActivity {
        /**
         * Sets a bare FrameLayout as the whole content, so the popup fragment has a container with
         * the CONTAINER id to attach to.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout container = new FrameLayout(this);
            container.setId(CONTAINER);
            setContentView(container);
        }
    }

    @Before
    public void serveTheLandingPages() throws IOException {
        // An 8x8 RGB image is encoded once as JPEG and becomes the body of every image request, so
        // Glide has a real picture to decode.
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        // Port 0 lets the system pick a free port, which is read back below to build host.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requested.add(path);
            // Matched by suffix because the discovery test places the link under this server's
            // root, as host + gamingvpn.page.link/discovery.
            if (path.endsWith(".page.link/discovery")) {
                // The promotion link redirects to the store page of the app.
                exchange.getResponseHeaders().add("Location", "https://play.google.com/store/apps/details?id=com.syvano.hypervpn");
                // A length of -1 tells HttpServer that the response has no body.
                exchange.sendResponseHeaders(302, -1);
            } else {
                // pagesize.txt gets the text "2" as its body, and every other path, such as 1.jpg,
                // gets the JPEG.
                byte[] body = path.endsWith("pagesize.txt") ? "2".getBytes() : jpeg.toByteArray();
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            // Closing ends the exchange in both branches, the redirect included.
            exchange.close();
        });
        server.start();
        host = "http://localhost:" + server.getAddress().getPort() + "/";
        // Set before any popup is shown, so the landing requests asserted in the tests reach this
        // server; host keeps its trailing slash.
        System.setProperty("adpopup.host.url", host);
    }

    @After
    public void stop() {
        server.stop(0);
        // Stopping with a delay of 0 drops open exchanges at once, and Glide.tearDown clears
        // Glide's singleton so the next test starts with a fresh loader and cache.
        Glide.tearDown();
    }

    @Test
    public void theAdPopupShowsItsLandingImagesAndItsButtonOpensThePromotionLink() throws Exception {
        Host activity = Robolectric.buildActivity(Host.class).setup().get();
        Data data = new Data("com.example.promoted", false, true, 0xFF2196F3, R.drawable.left_screen_game_booster,
                R.string.left_screen_game_booster_name, "", "", "", "", "", new ArrayList<>());
        // Checks first that AppContextHelper treats this package as an ad package, so a failure
        // here points at the data rather than at the popup.
        assertTrue(AppContextHelper.isAdPackage(data.getPackageName()));

        // Shows the "ad" popup in CONTAINER; its list appears asynchronously, which is why the
        // next lines poll.
        FragmentNavigator.showFragment(activity, data, "ad", "left_screen", CONTAINER);
        ViewGroup list = waitForView(activity, R.id.recyclerView);
        // Waits until an item in the list has a drawable, meaning Glide fetched and decoded a JPEG
        // from the server.
        waitFor(() -> firstImage(list) != null);

        assertTrue(requested.contains("/landing/com.example.promoted/pagesize.txt"));
        assertTrue(requested.contains("/landing/com.example.promoted/1.jpg"));
        assertNotNull(firstImage(list));

        activity.findViewById(R.id.downloadFreeTextView).performClick();
        // Idling after the click runs whatever the click posted to the main thread, such as the
        // fragment's removal, before the checks.
        ShadowLooper.idleMainLooper();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://promo.example/game_launcher", opened.getDataString());
        // The popup closes once the link is handed on.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(AdPopupFragment.class.getSimpleName()));
    }

    @Test
    public void theDiscoveryPopupShowsItsImagesAndItsButtonOpensWhereThePromotionLinkLeads() throws Exception {
        Host activity = Robolectric.buildActivity(Host.class).setup().get();
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // Gives the active network the INTERNET capability through Robolectric's shadows, so any
        // connectivity check sees the device as online.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), internet);
        Data data = AppContextHelper.forPackage(activity, "com.syvano.hypervpn");

        // The link lives on this server, so following it hits the 302 handler and ends at the
        // store URL asserted below.
        FragmentNavigator.showFragment(activity, data, "discovery", host + "gamingvpn.page.link/discovery", CONTAINER);
        ViewGroup pager = waitForView(activity, R.id.viewPager);
        waitFor(() -> firstImage(pager) != null);

        assertTrue(requested.contains("/landing/com.syvano.hypervpn/1.jpg"));
        assertNotNull(firstImage(pager));

        activity.findViewById(R.id.downloadFreeTextView).performClick();
        // Here the start is polled rather than read at once: the target is known only after the
        // redirect has been followed.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.syvano.hypervpn", opened.getDataString());
        // BROWSABLE is checked only on this intent; the ad test does not check it.
        assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE));
        // The fragment's removal is awaited as well, since it comes after the redirect rather than
        // directly on the click.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(DiscoveryPopupFragment.class.getSimpleName()) == null);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(DiscoveryPopupFragment.class.getSimpleName()));
    }

    /**
     * Polls until the id resolves and then looks it up again; if 60 s pass with no view, the
     * result is null and the caller fails later.
     */
    private static ViewGroup waitForView(Host activity, int id) throws InterruptedException {
        waitFor(() -> activity.findViewById(id) != null);
        return activity.findViewById(id);
    }

    /** The first image the list or pager shows that has its picture, or null. */
    private static Drawable firstImage(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // A child is used directly when it is an ImageView; otherwise its adPopupVerticalImage
            // is looked up, which covers both the list shape and the pager shape.
            ImageView image = child instanceof ImageView ? (ImageView) child : child.findViewById(R.id.adPopupVerticalImage);
            if (image != null && image.getDrawable() != null) {
                return image.getDrawable();
            }
        }
        return null;
    }

    /** Runs the main looper until the condition holds or about 60 s have passed. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 2400 rounds of 25 ms sleep make up the 60 s, and the sleeps let the server and Glide
        // threads progress. On timeout the loop returns quietly and leaves the failure to the next
        // assertion.
        for (int i = 0; i < 2400 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
    }
}
