/*
 * Opens a cross-promotion short link. It resolves the link's redirect off the main thread and
 * launches the resulting location as an intent, while a full-screen progress view is overlaid on
 * the activity window. The public open methods check the activity, the URL and the network, then
 * startPromotionFlow posts a delayed show task and a 10-second finish task and runs
 * resolveRedirect asynchronously. resolveRedirect requests the URL without following redirects,
 * parses the Location header of a 302 response into an intent and posts launchRedirectIntent to
 * the main thread. A per-call lock object and shared flag keep the progress view from being added
 * once the finish task has started, and every outcome reaches the caller through the
 * ResultCallback2 via the report and notify helpers.
 */
package com.syvano.core.crosspromotions;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.widget.ProgressBar;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;

import com.syvano.core.BaseActivity;
import com.syvano.core.ClipboardHandler;
import com.syvano.core.R;
import com.syvano.core.provider.CrossPromotionManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Url;

import app.util2.CollectionUtils;
import app.util2.CollectionUtils.Mapper;
import app.util2.BuildFlags;
import app.util2.DialogWindowHelper;
import app.util2.Logger;
import app.util2.DeviceChecks;
import app.util2.ResultCallback2;
import app.util2.ValueSource;

import services.ServiceFactory;

@SuppressWarnings({"WeakerAccess", "deprecation"})
public class CrossPromotionOpener {
    private static final String TAG = "b0";
    private static final Map<String, String> packageLinks = new HashMap<>();
    static {
        packageLinks.put("com.martianmode.applock", "https://applocker.page.link");
        packageLinks.put("mobi.bgn.launcher", "https://bgnlauncher.page.link");
        packageLinks.put("com.valsalor.dnschanger", "https://dnschanger.page.link");
        packageLinks.put("com.valsalor.netoptimizer", "https://nocrossprom.page.link");
        packageLinks.put("com.valsalor.gamebooster3", "https://gbcrossprom.page.link");
        packageLinks.put("mobi.bgn.gamingvpn", "https://gamingvpn.page.link");
        packageLinks.put("com.syvano.hypervpn", "https://cyberguardvpn.page.link");
        packageLinks.put("photo.vault.hide.safe.secret.gallery", "https://bgnphotovault.page.link");
    }
    // Starts false; when true, launchRedirectIntent copies a tab-separated record of promo name,
    // URL and app name to the clipboard before launching.
    private static final AtomicBoolean loggingEnabled = new AtomicBoolean(false);
    // Created lazily by getRedirectService and reused by every later redirect request.
    private static RedirectService redirectService;
    // Cached default WebView user agent, sent as the user-agent header of each redirect request.
    private static String userAgent;
    // Zero means no tint is applied, so a color value of 0 can never be used as a tint.
    private static int progressTint = 0;

    // Looks up the default WebView user agent once and caches it; a null or empty cached value
    // triggers a fresh lookup.
    private static String getUserAgent(Context context) {
        if (TextUtils.isEmpty(userAgent)) {
            userAgent = WebSettings.getDefaultUserAgent(context);
        }

        return userAgent;
    }

    /**
     * Returns the promotion identifier of a deep link URL: the text after the first underscore
     * of its last path segment, e.g. "promo" for a URL ending in "/deeplinking_promo".
     *
     * @param url The DeepLink URL containing a promo identifier.
     * @return The promo identifier contained in the URL.
     */
    private static String getPromoName(String url) {
        if (!TextUtils.isEmpty(url)) {
            final int slashIndex = url.lastIndexOf("/");
            if (slashIndex != -1 && slashIndex < url.length()) {
                String temp = url.substring(slashIndex + 1);
                // With no underscore, indexOf returns -1 and the whole last segment is returned; a
                // URL ending in a slash gives an empty segment and so an empty name.
                return temp.substring(temp.indexOf("_") + 1);
            }
        }
        // A null or empty URL, or one with no slash at all, yields an empty name.
        return "";
    }

    // Runs on the main thread after the 200 ms delay. It inflates the progress layout, copies the
    // activity window's flags and system UI visibility so the overlay matches the screen under it,
    // and adds the view only if the finish task has not yet cleared shownRef.
    private static void showProgressView(BaseActivity activity, boolean transparent, Object lockRef,
                                         ValueSource<Boolean> shownRef, ValueSource<View> viewRef) {
        WindowManager manager = activity.getWindowManager();
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.e, null, false);
        ProgressBar progressBar = view.findViewById(R.id.f);
        // The tint is applied only when the build flag allows it, the layout contains the bar and
        // a non-zero tint has been set.
        if (BuildFlags.tintSupported && progressBar != null && progressTint != 0) {
            CollectionUtils.runIfNonNull(progressBar.getIndeterminateDrawable(), CrossPromotionOpener::tintDrawable);
        }

        // Full-screen, application-level window. Its flags start at 0 and are replaced below by
        // the activity window's own flags.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                0,
                0,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                0,
                PixelFormat.TRANSPARENT);

        // If the window or its attributes are unavailable, the flags fall back to 0; the UI
        // visibility below falls back the same way.
        int windowFlags = DialogWindowHelper.of(activity.getWindow())
                .map(Window::getAttributes)
                .map(CrossPromotionOpener::getWindowFlags)
                .orElse(0);
        int uiFlags = DialogWindowHelper.of(activity.getWindow())
                .map(Window::getDecorView)
                .map(View::getSystemUiVisibility)
                .orElse(0);

        params.flags = windowFlags;
        view.setSystemUiVisibility(uiFlags);

        // If the view should be transparent, eliminate the flags that may prevent it from
        // drawing properly.
        if (transparent) {
            params.flags &= ~WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
            params.dimAmount = 0f;
            params.format = PixelFormat.TRANSLUCENT;
        }

        boolean performedShow;
        // Reads the flag under the same lock the finish task holds when it clears it, so this read
        // sees that write.
        synchronized (lockRef) {
            performedShow = shownRef.get();
        }

        if (performedShow) {
            try {
                // The listener is attached before addView so its attach callback fires for this
                // add and schedules the delayed removal. viewRef is set only after a successful
                // add, so the finish task only ever finds a view that was added.
                view.addOnAttachStateChangeListener(new ProgressViewAttachListener(view, manager));
                manager.addView(view, params);
                viewRef.set(view);
            } catch (Exception e) {
                // A failed add is only logged, and viewRef stays empty.
                Log.e(TAG, "Exception while adding progress view.", e);
            }
        }
    }

    // Runs on the main thread. The intentListener may take over the intent by returning true;
    // otherwise the activity starts it, falls back to opening the original URL if that throws, and
    // records the promoted package in the background.
    private static void launchRedirectIntent(BaseActivity activity, String url, Mapper<Intent, Boolean> intentListener,
                                             Intent redirectIntent, ResultCallback2<Void> finishListener) {
        // Save the event in the clipboard if logging is enabled.
        if (loggingEnabled.get()) {
            try {
                // Any exception here is swallowed, so the clipboard log can never stop the launch.
                String promoName = getPromoName(url);
                String appName = getAppNameForLink(url);
                ClipboardHandler.getInstance(activity.getApplicationContext())
                        .copyToClipboard("link data", promoName + "\t" + url + "\t" + appName);
            } catch (Exception ignored) {}
        }

        if (intentListener == null || !intentListener.apply(redirectIntent)) {
            try {
                activity.startActivity(redirectIntent);
            } catch (Exception e) {
                Log.e(TAG, "Exception while redirecting after response.", e);
                // The original short link is opened instead, and the failure callback is posted to
                // a later main-thread turn.
                CollectionUtils.openLink(activity, url, true);
                activity.postOnMainThread(() -> notifyRedirectFailure(finishListener, e));
            }
            // This runs after the catch, so the record is also saved when startActivity threw; an
            // unknown host gives an empty package and nothing is saved.
            String pkg = getPackageForLink(url);
            if (!TextUtils.isEmpty(pkg)) {
                CrossPromotionManager.saveRecordInBackground(activity, pkg);
            }

        }

        // Resolved.
        CollectionUtils.runIfNonNull(finishListener, CrossPromotionOpener::reportSuccess);
    }
    // Runs on a background thread because execute() blocks on the network. finishedListener is the
    // task that hides the progress view; it runs as soon as a response arrives and again in
    // finally, so the view is also cleared when the request throws.
    private static void resolveRedirect(String url, BaseActivity activity, Runnable finishedListener,
                                        Mapper<Intent, Boolean> intentListener,
                                        ResultCallback2<Void> finishListener) {
        boolean result = false;
        try {
            Logger.info(TAG, "Opening cross promotion with URL: " + url);
            // The service does not follow redirects, so the 302 response and its Location header
            // come back to this call instead of being followed.
            Call<Void> redirectCall = getRedirectService().requestRedirect(url, getUserAgent(activity));
            Response<Void> redirectResponse = redirectCall.execute();

            finishedListener.run();
            // Redirect was successful.
            if (redirectResponse != null && redirectResponse.code() == 302) {
                // Location holds the target of the short link; both intent: URIs and plain URLs
                // are handled by parseUri below.
                String location = redirectResponse.headers().get("Location");

                // The response may arrive after the user has left, so a finishing or destroyed
                // activity gets a failure callback instead of a launch.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    try {
                        // Adding the browsable category and clearing component and selector limits
                        // the intent to activities that accept browsable links, so the Location
                        // cannot name one specific component.
                        Intent intent = Intent.parseUri(location, 0);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        activity.postOnMainThread(() -> launchRedirectIntent(activity, url, intentListener, intent,
                                finishListener));

                        // Resolved.
                        result = true;
                    } catch (Exception e) {
                        Log.e(TAG, "Exception while redirecting after response.", e);
                        // A Location that cannot be parsed falls back to opening the original
                        // short link.
                        CollectionUtils.openLink(activity, url, true);
                        activity.postOnMainThread(() -> notifyRedirectError(finishListener, e));
                    }
                } else {
                    CollectionUtils.runOnMainThread(() -> notifyActivityDestroyed(finishListener));
                }
            } else { // Location was not found.
                // Any status other than 302 ends here, and the caller gets the status as failure
                // text, e.g. "Location not found. Code: 200, message: OK".
                String message = "Location not found. Code: " +
                        redirectResponse.code() +
                        ", message: " +
                        redirectResponse.message();

                Log.w(TAG, message);
                activity.postOnMainThread(() -> notifyMessage(finishListener, message));
            }
        } catch (Exception e) {
            // Catches network, service-creation and response errors alike and passes them to the
            // caller on the main thread.
            Log.e(TAG, "Exception occurred while getting redirect status.", e);
            activity.postOnMainThread(() -> notifyStatusError(finishListener, e));
        } finally {
            finishedListener.run();

            // Failed to resolve.
            if (!result) {
                // result is set only after a launch has been posted, so every other path is logged
                // as a failure.
                Logger.error(TAG, "Failed to open the cross promotion with URL: " + url);
            }
        }
    }

    // Checks run in order. A missing activity or URL fails without opening anything; a URL lacking
    // the link marker is reported as a failure and then opened directly; no network reports
    // failure and then completion. Only then does the flow start, with a non-transparent progress
    // view.
    public static void openPromotionWithListener(BaseActivity activity, String url, @Nullable ResultCallback2<Void> finishListener,
                                                 @Nullable Mapper<Intent, Boolean> intentListener) {
        if (activity == null || TextUtils.isEmpty(url)) {
            CollectionUtils.runIfNonNull(finishListener, CrossPromotionOpener::reportMissingActivityOrUrl);
            return;
        }

        // Cannot perform cross promotion without page.link in it's redirection.
        if (!url.contains("page.link")) {
            CollectionUtils.runIfNonNull(finishListener, CrossPromotionOpener::reportNotPageLink);
            CollectionUtils.openLink(activity, url, true);
            return;
        }

        if (!DeviceChecks.isNetworkAvailable(activity)) {
            CollectionUtils.runIfNonNull(finishListener, CrossPromotionOpener::reportNoConnection);
            // Of the early exits, only the no-network one also calls onComplete after onFailure.
            CollectionUtils.runIfNonNull(finishListener, ResultCallback2::onComplete);
            return;
        }

        startPromotionFlow(activity, url, false, finishListener, intentListener);
    }

    // Same checks as openPromotionWithListener, but the flow uses a transparent progress view and
    // no intent listener, so a resolved intent is always started by the activity.
    public static void openPromotionAutoRedirect(BaseActivity activity, String url, @Nullable ResultCallback2<Void> finishListener) {
        if (activity == null || TextUtils.isEmpty(url)) {
            CollectionUtils.runIfNonNull(finishListener, CrossPromotionOpener::reportMissingActivityOrUrlForAuto);
            return;
        }

        // Cannot perform cross promotion without page.link in it's redirection.
        if (!url.contains("page.link")) {
            CollectionUtils.runIfNonNull(finishListener, CrossPromotionOpener::reportNotPageLinkForAuto);
            CollectionUtils.openLink(activity, url, true);
            return;
        }

        if (!DeviceChecks.isNetworkAvailable(activity)) {
            CollectionUtils.runIfNonNull(finishListener, CrossPromotionOpener::reportNoConnectionForAuto);
            CollectionUtils.runIfNonNull(finishListener, ResultCallback2::onComplete);
            return;
        }

        startPromotionFlow(activity, url, true, finishListener, null);
    }

    // Sets up per-call state shared by the show task, the finish task and the background request:
    // viewRef holds the added view, shownRef says whether showing is still allowed, and lockRef
    // guards shownRef.
    private static void startPromotionFlow(BaseActivity activity, String url, boolean transparentView,
                                           @Nullable ResultCallback2<Void> finishListener,
                                           @Nullable Mapper<Intent, Boolean> intentListener) {
        ValueSource<View> viewRef = new ValueSource<>();
        // Starts true so the delayed show can add the view unless the finish task runs first.
        ValueSource<Boolean> shownRef = new ValueSource<>(true);
        Object lockRef = new Object();

        Runnable showTask = () -> showProgressView(activity, transparentView, lockRef, shownRef, viewRef);
        // An anonymous class rather than a lambda, so that this refers to the task itself when its
        // own pending main-thread callback is removed.
        Runnable finishedTask = new Runnable() {
            @Override
            public void run() {
                // Do not show the progress view anymore.
                synchronized (lockRef) {
                    shownRef.set(false);
                }

                // Remove it from the UI.
                CollectionUtils.runOnMainThread(() -> {
                    // Null when the show task never added a view, e.g. when the response came back
                    // within 200 ms.
                    View view = CollectionUtils.takeValue(viewRef, true);
                    if (view != null && ViewCompat.isAttachedToWindow(view)) {
                        try {
                            activity.getWindowManager().removeView(view);
                        } catch (Exception e) {
                            CollectionUtils.toException(e);
                        }
                    }

                    // Cancelling both pending callbacks stops a late show after finishing and
                    // keeps the 10-second task from running again once the request is done.
                    activity.removeMainThreadCallbacks(showTask);
                    activity.removeMainThreadCallbacks(this);
                });
            }
        };

        // Display progress after the timer expires.
        activity.postOnMainThreadDelayed(showTask, 200);

        // Hide the progress view after 10 seconds, regardless of any result.
        activity.postOnMainThreadDelayed(finishedTask, 10_000);

        // finishedTask is handed to the background work so the view can be hidden as soon as a
        // response or error arrives, well before the 10-second fallback.
        CollectionUtils.runAsync(() -> resolveRedirect(url, activity, finishedTask, intentListener, finishListener));
    }

    // Maps a URL to a display name by substring match on the known short-link hosts, checked in
    // order with the first match winning; a null or unknown URL gives an empty string. Used only
    // for the clipboard log record.
    private static String getAppNameForLink(String url) {
        if (url == null) {
            return "";
        }
        else if (url.contains("https://applocker.page.link")) {
            return "App Locker";
        }
        else if (url.contains("https://gbcrossprom.page.link")) {
            return "Game Booster";
        }
        else if (url.contains("https://bgnlauncher.page.link")) {
            return "BGN Launcher";
        }
        else if (url.contains("https://cyberguardvpn.page.link")) {
            return "Cyberguard VPN";
        }
        else if (url.contains("https://dnschanger.page.link")) {
            return "DNS Changer";
        }
        else if (url.contains("https://gamingvpn.page.link")) {
            return "Gaming VPN";
        }
        else if (url.contains("https://nocrossprom.page.link")) {
            return "Net Optimizer";
        }
        else if (url.contains("https://bgnphotovault.page.link")) {
            return "Photo Vault";
        }

        return "";
    }

    // Uses the same host checks as getAppNameForLink to return the promoted app's package. The
    // result is saved as a promotion record, and an empty string means nothing is saved.
    private static String getPackageForLink(String url) {
        if (url == null) {
            return "";
        }
        if (url.contains("https://applocker.page.link")) {
            return "com.martianmode.applock";
        }
        if (url.contains("https://gbcrossprom.page.link")) {
            return "com.valsalor.gamebooster3";
        }
        if (url.contains("https://bgnlauncher.page.link")) {
            return "mobi.bgn.launcher";
        }
        if (url.contains("https://cyberguardvpn.page.link")) {
            return "com.syvano.hypervpn";
        }
        if (url.contains("https://dnschanger.page.link")) {
            return "com.valsalor.dnschanger";
        }
        if (url.contains("https://gamingvpn.page.link")) {
            return "mobi.bgn.gamingvpn";
        }
        if (url.contains("https://nocrossprom.page.link")) {
            return "com.valsalor.netoptimizer";
        }

        if (url.contains("https://bgnphotovault.page.link")) {
            return "photo.vault.hide.safe.secret.gallery";
        }
        return "";
    }

    // Entry point with no intent listener, so the resolved intent is started by the activity.
    public static void openPromotion(BaseActivity activity, String url, @Nullable ResultCallback2<Void> finishListener) {
        openPromotionWithListener(activity, url, finishListener, null);
    }

    /* DELEGATE METHODS. */

    // Missing activity or url for cross prom.
    private static void reportMissingActivityOrUrl(ResultCallback2<Void> finishListener) {
        // The report helpers are called only through runIfNonNull, so finishListener is never null
        // here.
        finishListener.onFailure("Activity or the URL is null.", null);
    }

    // Page link missing.
    private static void reportNotPageLink(ResultCallback2<Void> finishListener) {
        finishListener.onFailure("The URL does not contain \"page.link\" in its redirection." +
                " Performing auto redirect.", null);
    }

    // User is offline
    private static void reportNoConnection(ResultCallback2<Void> finishListener) {
        finishListener.onFailure("No internet connection.", null);
    }

    // Missing activity or url for cross prom (auto redirect).
    private static void reportMissingActivityOrUrlForAuto(ResultCallback2<Void> finishListener) {
        finishListener.onFailure("Activity or the URL is null.", null);
    }

    // Page link missing (auto redirect).
    private static void reportNotPageLinkForAuto(ResultCallback2<Void> finishListener) {
        finishListener.onFailure("The URL does not contain \"page.link\" in its redirection." +
                " Performing auto redirect.", null);
    }

    // User is offline (auto redirect).
    private static void reportNoConnectionForAuto(ResultCallback2<Void> finishListener) {
        finishListener.onFailure("No internet connection.", null);
    }

    // Redirect failed.
    private static void reportRedirectFailure(Exception e, ResultCallback2<Void> finishListener) {
        finishListener.onFailure("Exception while redirecting after response.", e);
    }

    // The notify helpers wrap a report helper in a null check and are posted to the main thread,
    // so those failures reach the caller on the main thread.
    private static void notifyRedirectFailure(ResultCallback2<Void> finishListener, Exception e) {
        CollectionUtils.runIfNonNull(finishListener, task -> reportRedirectFailure(e, task));
    }

    // All good.
    private static void reportSuccess(ResultCallback2<Void> finishListener) {
        // The result type is Void, so success carries no value.
        finishListener.onSuccess(null);
    }

    // The redirect location could not be handled.
    private static void reportRedirectError(Exception e, ResultCallback2<Void> finishListener) {
        finishListener.onFailure("Exception while redirecting after response.", e);
    }

    private static void notifyRedirectError(ResultCallback2<Void> finishListener, Exception e) {
        CollectionUtils.runIfNonNull(finishListener, task -> reportRedirectError(e, task));
    }

    // Activity is not available anymore.
    private static void reportActivityDestroyed(ResultCallback2<Void> finishListener) {
        finishListener.onFailure("Activity is destroyed after the response.", null);
    }

    private static void notifyActivityDestroyed(ResultCallback2<Void> finishListener) {
        CollectionUtils.runIfNonNull(finishListener, CrossPromotionOpener::reportActivityDestroyed);
    }

    // Redirect link not found. Additional information attached.
    private static void reportMessage(String message, ResultCallback2<Void> finishListener) {
        finishListener.onFailure(message, null);
    }

    private static void notifyMessage(ResultCallback2<Void> finishListener, String message) {
        CollectionUtils.runIfNonNull(finishListener, task -> reportMessage(message, task));
    }

    // Redirect status error.
    private static void reportStatusError(Exception e, ResultCallback2<Void> finishListener) {
        finishListener.onFailure("Exception occurred while getting redirect status.", e);
    }

    private static void notifyStatusError(ResultCallback2<Void> finishListener, Exception e) {
        CollectionUtils.runIfNonNull(finishListener, task -> reportStatusError(e, task));
    }

    // Tint the progress drawable with the configured color.
    private static void tintDrawable(Drawable drawable) {
        // SRC_ATOP keeps the drawable's alpha and replaces its color, so the spinner keeps its
        // shape and takes the tint color.
        drawable.setColorFilter(new PorterDuffColorFilter(progressTint, PorterDuff.Mode.SRC_ATOP));
    }

    // The @Url parameter takes the full short-link URL, which replaces the builder's base URL for
    // these calls. The user agent is sent as a header on each call.
    private interface RedirectService {
        @GET
        Call<Void> requestRedirect(@Url String url, @Header("user-agent") String userAgent);
    }

    // Builds the service once, from the shared client builder with redirects turned off;
    // resolveRedirect needs this to see the 302.
    private static RedirectService getRedirectService() {
        if (redirectService == null) {
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl("https://dummy.url/")
                    .client(ServiceFactory.newClientBuilder().followRedirects(false).build())
                    .build();
            redirectService = retrofit.create(RedirectService.class);
        }

        return redirectService;
    }

    // Boxes the flags so they fit the map chain in showProgressView.
    private static Integer getWindowFlags(WindowManager.LayoutParams layoutParams) {
        return layoutParams.flags;
    }

    /**
     * Set the color to be used for the progress bar during cross promotion.
     * After invoking this method, only cross promotions performed after the invocation
     * will get the new color.
     *
     * @param color The color to tint the progress bar.
     */
    public static void setProgressTint(@ColorInt int color) {
        progressTint = color;
    }
}
