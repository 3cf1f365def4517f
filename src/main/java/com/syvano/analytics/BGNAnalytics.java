/*
 * SetupBuilder registers component types in componentQueues, and start() runs initializeSdks. That
 * call sets the key prefix and UTM source at once, then initializes Firebase, fetches the
 * advertising id, drains the component queues and applies the third-party choice on a background
 * thread. EventBuilder.log() either puts its task in the bounded init queue until isSdkReady holds
 * or runs it, and logEventInternal sends it to every active component, queueing it again when
 * nothing reported it. Enabling and disabling components goes through setComponentState, which
 * records the state per type and keeps failed changes for a retry. All state lives in the INSTANCE
 * singleton: referrerLock puts referrer logging ahead of events, and initLock with the
 * initializing flag holds events back while queued ones drain.
 */
package com.syvano.analytics;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.Size;
import androidx.fragment.app.Fragment;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.appevents.AppEventsLogger;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.perf.FirebasePerformance;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import api.GsonHolder;
import prefs.ConsentProvider;
import services.ServiceFactory;
import app.prefs.LockedSharedPreferences;
import app.util2.CollectionUtils;
import app.util2.BoundedList;
import app.util2.BoundedQueue;
import util.ClipboardSupport;
import app.util2.Logger;
import util.ReentryGuard;
import app.util2.ValueSource;

/**
 * Central analytics entry point. Routes events and user properties to Firebase, Flurry and
 * Facebook once the user's consent allows it, queueing them until then.
 */
public class BGNAnalytics {
    /**
     * Process-wide singleton; every static entry point reads and writes this one instance, so its
     * state is shared across all callers and threads.
     */
    static final BGNAnalytics INSTANCE = new BGNAnalytics();
    /**
     * A single thread, so events passed to logEventAsync are sent one at a time in the order they
     * were submitted.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Events and user properties wait here until consent and third-party SDKs are ready;
     * addToInitQueue trims it back to 100, dropping the oldest first.
     */
    final Queue<Runnable> initQueue = new BoundedQueue<>(100);
    /**
     * Maps an event key to tasks that run once an event with that key has been reported;
     * runAndRemoveQueued then drops every list that held the task.
     */
    private final Map<String, List<Runnable>> keyedTasks = Collections.synchronizedMap(new HashMap<>());
    /**
     * Only successfully reported events are kept here, capped at 100.
     */
    private final List<AnalyticsEvent> events = Collections.synchronizedList(new BoundedList<>(100));
    /**
     * Plain lists; logEventInternal and applyUserProperty iterate them while synchronized on the
     * list itself.
     */
    private final List<AnalyticsEventListener> listeners = new ArrayList<>(0);
    private final List<AnalyticsEventListener> userPropertyListeners = new ArrayList<>(0);
    /**
     * When set, getUserId and the Crashlytics user id in initializeSdks use its value in place of
     * the fallback or advertising id.
     */
    private CollectionUtils.Factory<String> userIdProvider = null;
    /**
     * Starts false and nothing shown sets it, so isNewTrackingEnabled returns false.
     */
    private volatile boolean newTrackingEnabled = false;
    private final AtomicBoolean readyFlag = new AtomicBoolean(false);
    /**
     * Mirrors the persisted third-party choice; canLog requires it, and only a non-forced
     * applyThirdPartySdksState changes it.
     */
    private final AtomicBoolean thirdPartyEnabled = new AtomicBoolean(false);
    /**
     * Changed only through setClipboardEnabled, which keeps it false unless the build is
     * debuggable and the clipboard is supported.
     */
    private final AtomicBoolean clipboardEnabled = new AtomicBoolean(false);
    public String sessionTag = "";
    public boolean crossPromoEnabled = false;
    /**
     * Held both by the install referrer handler and by logEventInternal, so the two never run at
     * the same time.
     */
    private final Object referrerLock = new Object();
    /**
     * While true, dispatch posts events to waitForInit, which waits on initLock for up to 10 s
     * before dispatching again; dispatch reads it under initLock.
     */
    boolean initializing = false;
    final Object initLock = new Object();
    /**
     * Never waited on; dispatch only asks whether the current thread holds it, to tell whether it
     * is running inside the queue drain.
     */
    final Object queueLock = new Object();
    boolean flurryStarted = false;
    /**
     * Replaced in initializeSdks only by a non-empty key, so it stays "" when no key is given.
     */
    String flurryKey = "";
    /**
     * Sticky: isSdkReady ORs in the provider's answer, so once consent has been seen as granted it
     * stays true for the life of the process.
     */
    private boolean consentGranted = false;
    /**
     * A component type counts as enabled only while it has an entry here, so adding or removing a
     * key turns the component on or off for isComponentEnabled; the queue holds state changes that
     * threw and wait to be retried.
     */
    final Map<AnalyticsComponentType, Queue<Runnable>> componentQueues = new HashMap<>();
    /**
     * The last state applied with success for each type; a missing entry means no change has run
     * yet, so the first request always runs.
     */
    private final Map<AnalyticsComponentType, Boolean> componentStates = Collections.synchronizedMap(new HashMap<>());
    /**
     * Holds each property as the string last applied, so applyUserProperty can skip values that
     * have not changed.
     */
    private final Map<String, String> userProperties = Collections.synchronizedMap(new HashMap<>());
    /**
     * Null until initializeSdks sets it, and canLog returns false until then.
     */
    private Application app;
    private boolean libInitialized = false;
    /**
     * In-memory cache of the id; once it is non-empty, fetchAdvertisingIdNow does nothing and
     * calls no listener.
     */
    private volatile String advertisingId = null;
    /**
     * Holds the prefix plus a trailing underscore once initialized; a non-empty value alone is
     * enough for isConfigured to return true.
     */
    private volatile String keyPrefix = "";
    /**
     * Sent as utm_source in cross promotion referrers; it is empty until initializeSdks runs.
     */
    private volatile String utmSource = "";
    /**
     * When true, applyPrefix adds the key prefix; when false it removes a leading prefix instead.
     */
    private volatile boolean prefixEvents = true;

    /**
     * Returns the default both for a null map and for a missing key; a key that is present with a
     * null value returns null.
     */
    private static <T> T valueOrDefault(Map<String, T> map, String key, T defaultValue) {
        return map == null ? defaultValue : map.containsKey(key) ? map.get(key) : defaultValue;
    }

    /**
     * Opens the Play Store page of the given app with UTM referrer data and no campaign.
     *
     * @param context        Application or Activity context.
     * @param packageName    The full package name.
     * @param utmMedium      The UTM medium.
     */
    public static void openCrossPromotionDefault(@NonNull Context context, @NonNull String packageName, @NonNull String utmMedium) {
        // No campaign means no utm_campaign pair, and the first attempt is tried before any
        // fallback.
        openCrossPromotion(context, packageName, utmMedium, null, false);
    }

    /**
     * Opens the Play Store page of the given app. The referrer is a UTF-8 url encoded query string
     * that carries the UTM source, medium and the optional campaign.
     *
     * @param context        Application or Activity context.
     * @param packageName    The full package name.
     * @param utmMedium      The UTM medium.
     * @param utmCampaign    The optional UTM campaign.
     * @param forceFallback  Whether to skip the first attempt and go straight to the fallback.
     */
    public static void openCrossPromotion(@NonNull Context context, @NonNull String packageName, @NonNull String utmMedium, @Nullable String utmCampaign, boolean forceFallback) {
        // Stays empty if encoding fails, and then nothing is opened at all.
        String referrerExtra = "";
        // The catch exists only because URLEncoder.encode declares a checked exception for unknown
        // charsets; UTF-8 is a standard charset on every Java platform.
        try {
            // With source "src", medium "m" and campaign "c" this gives
            // "utm_source=src&utm_medium=m&utm_campaign=c"; a null or empty campaign leaves off
            // the last pair.
            String referrerValue = "utm_source=" + INSTANCE.utmSource + "&utm_medium=" + utmMedium + (!TextUtils.isEmpty(utmCampaign) ? ("&utm_campaign=" + utmCampaign) : "");
            // Only the referrer value is URL-encoded, so its '&' and '=' become one query
            // parameter instead of splitting the Play Store query; the package name is appended
            // raw.
            referrerExtra = packageName + "&referrer=" + URLEncoder.encode(referrerValue, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger.warn("BGNAnalytics", "Error parsing referrer URL: ", e);
        }

        if (!referrerExtra.isEmpty()) {
            // finalUrl is only a label, the medium plus an optional app suffix, used in logs and
            // as the clipboard text prefix; for medium "menu" and an unlisted package it is
            // "menu".
            String finalUrl = (utmMedium + getGameSuffix(packageName));
            String url = "https://play.google.com/store/apps/details?id=" + referrerExtra;
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Starting an activity from a non-Activity context needs a new task, otherwise
            // startActivity throws.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            // When forceFallback is set, the throw jumps straight into the catch below, so the
            // first startActivity is skipped.
            try {
                // Throwing ActivityNotFoundException to force fallback
                if (forceFallback)
                    throw new ActivityNotFoundException();

                intent.setData(Uri.parse(url));
                context.startActivity(intent);
                if (CollectionUtils.isDebuggable()) {
                    Logger.debug("BGNAnalytics", "Opening the cross promotion:\nqueryString: " + referrerExtra + "\nurl: " + url);
                    Logger.verbose("BGNAnalytics", "Target UTM medium: " + finalUrl);
                }

                // The clipboard gets the label and the URL separated by a tab.
                if (INSTANCE.clipboardEnabled.get()) {
                    ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clipData = ClipData.newPlainText("main", finalUrl + '\t' + url);
                    cm.setPrimaryClip(clipData);
                }
            } catch (ActivityNotFoundException e) {
                try {
                    // The fallback sets the same store URL on the same intent and starts it again;
                    // only when that also throws is the toast shown.
                    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + referrerExtra));
                    context.startActivity(intent);
                    if (CollectionUtils.isDebuggable()) {
                        Logger.info("BGNAnalytics", "Opening the cross promotion:\nqueryString: " + referrerExtra + "\nurl: " + url);
                        Logger.info("BGNAnalytics", "Target UTM medium: " + finalUrl);
                    }

                    if (INSTANCE.clipboardEnabled.get()) {
                        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clipData = ClipData.newPlainText("main", finalUrl + '\t' + url);
                        cm.setPrimaryClip(clipData);
                    }
                } catch (ActivityNotFoundException ignored2) {
                    try {
                        // Toast can fail when it is called off the main thread, so any failure
                        // here is swallowed and the cross promotion silently does nothing.
                        Toast.makeText(context, "You do not have a browser to open this link.", Toast.LENGTH_SHORT).show();
                    } catch (Exception ignored3) {
                    }
                }
            }
        }
    }

    /**
     * Maps a few known package names to a display suffix in parentheses for the cross promotion
     * label; any other package gives "".
     */
    private static String getGameSuffix(String packageName) {
        switch (packageName) {
            case "io.examplevpn.vpn":
                return " (Globe VPN)";

            case "com.acmemobile.hypervpn":
                return " (Cyberguard VPN)";

            case "mobi.acme.gamingvpn":
                return " (Gaming VPN)";

            case "com.lockerco.applock":
                return " (App Locker)";

            case "com.acmeapps.dnschanger":
                return " (DNS Changer)";

            case "com.acmeapps.gamebooster3":
                return " (Game Booster)";

            case "mobi.acme.launcher":
                return " (Acme Launcher)";

            case "com.acmeapps.netoptimizer":
                return " (Net Optimizer)";

            default:
                return "";
        }
    }

    /**
     * The two checks below run on the caller's thread and throw at once; the prefix, UTM source
     * and lifecycle registration are also set before this returns, and the rest runs
     * asynchronously.
     */
    private static void initializeSdks(@NonNull Application application, @NonNull String prefix, @NonNull String utmSource, @Nullable String utmCampaign, @Nullable InitializedListener initializedListener, @Nullable @Size(min = 3) String flurryKey, @Nullable @Size(min = 3) String secondAppToken, @Nullable LogListener advertisingIdCallback, boolean libraryInitializeBlocking) {
        // The application itself must provide consent state, because later checks cast it or look
        // it up as a ConsentProvider.
        if (!(application instanceof ConsentProvider))
            throw new IllegalStateException("The application class must extend from \"BGNApplication\" or explicitly implement the interface \"BGNConsentInterface\"");

        // On release builds Crashlytics must be registered in componentQueues, which the
        // SetupBuilder does by default when the build is not debuggable.
        if (!CollectionUtils.isDebuggable() && !isComponentEnabled(AnalyticsComponentType.CRASHLYTICS))
            throw new IllegalArgumentException("Crashlytics is disabled on release build and must be activated.");

        ConsentProvider consentProvider = (ConsentProvider) application;
        CollectionUtils.initDebuggableFlag(application);
        INSTANCE.app = application;
        // The underscore is appended here, so a prefix of "app" makes event "open" into
        // "app_open".
        INSTANCE.keyPrefix = prefix + '_';
        INSTANCE.utmSource = utmSource;
        ActivityLifecycleTracker.register(application);
        // start() returns before this runs, so Firebase, the advertising id and isInitialized are
        // not ready right after setup.
        CollectionUtils.runAsync(new Runnable() {
            // Reached only through the advertising id callback, which fetchAdvertisingIdNow calls
            // only when no id was held in memory.
            private static void applyUserId(FirebaseAnalytics analytics, LogListener advertisingIdCallback, String adId) {
                // Crashlytics gets the custom user id when a provider is set, but Firebase
                // Analytics and the callback always get the advertising id.
                String resultingUserId = INSTANCE.userIdProvider == null
                        ? adId
                        : INSTANCE.userIdProvider.create();

                // An empty id is recorded as a non-fatal exception, but processing goes on and the
                // empty id is still applied.
                if (TextUtils.isEmpty(adId))
                    FirebaseCrashlytics.getInstance().recordException(new NullPointerException("UserID is either null or empty."));
                FirebaseCrashlytics.getInstance().g(resultingUserId);
                analytics.setUserId(adId);
                if (advertisingIdCallback != null)
                    advertisingIdCallback.onLog(adId);
            }

            @Override
            public void run() {
                // The missing-source error is thrown on a background thread, so initialization
                // still carries on.
                if (TextUtils.isEmpty(utmSource) && !isInitialized())
                    CollectionUtils.rethrowInBackground(new IllegalStateException("A utm source has to be defined while initializing the library. Do NOT forget to set \"utmSource\" in the metadata as well or cross promotions will not be tracked down."));

                FirebaseApp.initializeApp(application);
                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(application);
                // The fetch runs on another background thread, so the user id can be applied after
                // this task has finished.
                fetchAdvertisingIdAsync(application, createdId -> applyUserId(firebaseAnalytics,
                        advertisingIdCallback,
                        createdId));

                if (!TextUtils.isEmpty(flurryKey))
                    INSTANCE.flurryKey = flurryKey;

                ServiceFactory.registerServices(application);

                // Component queues are drained before consent is checked; flushComponentQueue
                // skips any type that is not registered in componentQueues.
                flushInitQueues();

                // When a listener is given it takes over enabling third-party SDKs; otherwise the
                // persisted on/off choice is applied, and it defaults to off.
                if (consentProvider.isConsentGranted()) {
                    if (initializedListener != null) {
                        initializedListener.onInitialized();
                    } else {
                        setThirdPartySdksEnabled(application, LockedSharedPreferences.getDefault(application).getBoolean("com.acmeapps.analyticsmodule.THIRD_PARTY_SDKS_ACTIVE", false));
                    }
                }

                // Set whether or not consent was granted, so isInitialized turns true even when no
                // SDK was enabled.
                INSTANCE.libInitialized = true;
                Logger.info("BGNAnalytics", "Initialize successful.");
            }
        });
    }

    /**
     * Check whether the analytics library is configured. That means it is initialized and third
     * party sdk's are enabled.
     *
     * @return The configuration state.
     */
    public static boolean canLog() {
        // All three must hold: a prefix or finished initialization, the third-party flag, and an
        // Application reference.
        if (isConfigured() && INSTANCE.thirdPartyEnabled.get() && INSTANCE.app != null) {
            ConsentProvider provider = CollectionUtils.findContextOfTypeInApp(INSTANCE.app, ConsentProvider.class);
            // A missing provider counts as unrestricted, so logging is allowed.
            return provider == null || !provider.isDataRestricted();
        } else {
            return false;
        }
    }

    /**
     * Check whether the analytics library is configured. That means it is initialized.
     *
     * @return The configuration state.
     */
    public static boolean isConfigured() {
        // keyPrefix becomes non-empty early in initializeSdks, so this returns true before the
        // asynchronous SDK setup has finished.
        return (INSTANCE.libInitialized && INSTANCE.app != null)
                || (INSTANCE.keyPrefix != null && !INSTANCE.keyPrefix.isEmpty());
    }

    /**
     * Enabling turns on auto-init and automatic app events, fully initializes the SDK and
     * activates the app; disabling only turns the two auto flags off.
     */
    private static void configureFacebook(boolean enabled, Application app) {
        if (enabled) {
            FacebookSdk.setAutoInitEnabled(true);
            FacebookSdk.setAutoLogAppEventsEnabled(true);
            if (CollectionUtils.isDebuggable())
                FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);

            // Facebook needs a full initialization before activateApp, or app events will not be
            // sent.
            FacebookSdk.fullyInitialize();
            // activate app for facebook analytics
            AppEventsLogger.activateApp(app);
        } else {
            FacebookSdk.setAutoInitEnabled(false);
            FacebookSdk.setAutoLogAppEventsEnabled(false);
        }
    }

    /**
     * Analytics and Performance are each wrapped in their own try, so a failure in one does not
     * stop the other, and any exception is swallowed.
     */
    private static void configureFirebase(Application app, boolean enabled) {
        // Firebase is initialized again here because this path can run before the asynchronous
        // initialization in initializeSdks.
        FirebaseApp.initializeApp(app);

        try {
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(app);
            if (firebaseAnalytics != null)
                firebaseAnalytics.setAnalyticsCollectionEnabled(enabled);
        } catch (Exception ignored) {
        }

        try {
            FirebasePerformance firebasePerformance = FirebasePerformance.getInstance();
            if (firebasePerformance != null)
                firebasePerformance.setPerformanceCollectionEnabled(enabled);
        } catch (Exception ignored) {
        }
    }

    /**
     * Does the same as the disabled branch of configureFacebook.
     */
    private static void turnOffFacebookSdk() {
        FacebookSdk.setAutoInitEnabled(false);
        FacebookSdk.setAutoLogAppEventsEnabled(false);
    }

    /**
     * Unlike configureFirebase, this turns off only Analytics collection and leaves Performance as
     * it was.
     */
    private static void turnOffFirebase(Application app) {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(app);
        if (firebaseAnalytics != null)
            firebaseAnalytics.setAnalyticsCollectionEnabled(false);
    }

    /**
     * Unlike the other enable methods, this checks registration itself, because an uninitialized
     * SDK would otherwise be initialized for a type that is not registered.
     */
    static void enableFacebook(Application app) {
        if (!isComponentEnabled(AnalyticsComponentType.FACEBOOK_ANALYTICS))
            return;

        // The per-component choice comes from ComponentEnabler for this app, not from the global
        // third-party flag.
        boolean enabled = ComponentEnabler.isComponentEnabled(app, AnalyticsComponentType.FACEBOOK_ANALYTICS);
        Runnable setFacebookState = () -> setFacebookState(enabled, app);
        // If the SDK is not initialized yet, the state is applied in its completion callback so
        // that configureFacebook never runs against an SDK that is still uninitialized.
        if (enabled && !FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(app, setFacebookState::run);
        } else {
            setFacebookState.run();
        }
    }

    private static void runAndRemoveQueued(Runnable r) {
        r.run();
        // After the task runs, every keyed list that still contains it is dropped, so a task
        // shared by several keys fires only once.
        CollectionUtils.removeValuesIfSafe(INSTANCE.keyedTasks, l -> containsRunnable(r, l));
    }

    /**
     * The state change goes through setComponentState, so nothing happens when Firebase Analytics
     * is not registered or already has this state.
     */
    static void enableFirebase(Application app) {
        AnalyticsComponentType type = AnalyticsComponentType.FIREBASE_ANALYTICS;
        boolean enabled = ComponentEnabler.isComponentEnabled(app, type);
        setComponentState(type, enabled, () -> configureFirebase(app, enabled));
    }

    /**
     * The value true is stored as "1", the Integer 5 as "5", and null removes the property.
     */
    private static void applyUserProperty(Object value, String key, Context context) {
        @Nullable
        String valString = null;
        if (value != null) {
            // Booleans are stored as "1"/"0", matching how toBundle encodes Boolean event
            // parameters.
            if (value instanceof Boolean)
                valString = Boolean.TRUE.equals(value) ? "1" : "0";
            else
                valString = String.valueOf(value);
        }

        BGNAnalytics tracker = INSTANCE;
        String oldValue = tracker.userProperties.get(key);
        // Skipping values that have not changed avoids repeat calls to the SDKs and repeat
        // listener notifications; null to null also counts as unchanged.
        if (CollectionUtils.equalsNullable(oldValue, valString)) {
            String message = "setUserProperty: Not setting user property for key: "
                    + key
                    + ", value is the same: "
                    + oldValue;

        } else {
            // A null value removes the property both locally and from Firebase and Flurry.
            if (valString == null) {
                String message = "Removing user property. Key: " + key;
                Log.i("BGNAnalytics", message);
                tracker.userProperties.remove(key);
                // Listeners get a synthetic event named with the message and no parameters, and
                // each listener's failure is handled by forEachSafe.
                synchronized (tracker.userPropertyListeners) {
                    CollectionUtils.forEachSafe(tracker.userPropertyListeners, l -> notifyUserPropertyRemoved(message, l));
                }
            } else {
                String message = "Setting user property. Key: " + key + ", value: " + valString;
                Log.i("BGNAnalytics", message);
                tracker.userProperties.put(key, valString);
                synchronized (tracker.userPropertyListeners) {
                    CollectionUtils.forEachSafe(tracker.userPropertyListeners, l -> notifyUserPropertySet(message, l));
                }
            }

            // The SDK calls come after the local map is updated, and their exceptions are
            // swallowed, so the map keeps the new value either way.
            if (isComponentActive(context, AnalyticsComponentType.FIREBASE_ANALYTICS))
                try {
                    FirebaseAnalytics.getInstance(context).setUserProperty(key, valString);
                } catch (Exception ignored) {
                }

            if (isComponentActive(context, AnalyticsComponentType.FLURRY_ANALYTICS))
                try {
                    if (valString == null) {
                        FlurryAgent.UserProperties.remove(key);
                    } else {
                        FlurryAgent.UserProperties.set(key, valString);
                    }
                } catch (Exception ignored) {
                }
        }
    }

    /**
     * Both notify helpers build the same kind of event, the message as its name with the current
     * elapsed realtime and no parameters.
     */
    private static void notifyUserPropertyRemoved(String message, AnalyticsEventListener l) {
        l.onEvent(new AnalyticsEvent(message, SystemClock.elapsedRealtime(), null));
    }

    private static void notifyUserPropertySet(String message, AnalyticsEventListener l) {
        l.onEvent(new AnalyticsEvent(message, SystemClock.elapsedRealtime(), null));
    }

    /**
     * Like enableFirebase, the target state comes from ComponentEnabler and is applied only if
     * Crashlytics is registered.
     */
    static void enableCrashlytics(Application app) {
        AnalyticsComponentType type = AnalyticsComponentType.CRASHLYTICS;
        boolean enabled = ComponentEnabler.isComponentEnabled(app, type);
        setComponentState(type, enabled, () -> setCrashlyticsState(enabled));
    }

    static void enableMessaging(Application app) {
        AnalyticsComponentType type = AnalyticsComponentType.FIREBASE_MESSAGING;
        boolean enabled = ComponentEnabler.isComponentEnabled(app, type);
        setComponentState(type, enabled, () -> setMessagingState(enabled));
    }

    /**
     * Add a code that will run after analytics library is initialized.
     *
     * @param context      The context used to check whether the sdk is ready.
     * @param initCallback The callback that will be called when the analytics library is initialized.
     */
    public static void runAfterInit(Application context, Runnable initCallback) {
        // Runs immediately on the caller's thread when the SDK is ready; otherwise the task waits
        // in the capped init queue and may be dropped if more than 100 tasks are queued ahead of
        // it.
        if (isSdkReady(context))
            initCallback.run();
        else {
            addToInitQueue(initCallback);
            Logger.info("BGNAnalytics", "Added a custom task to initialize queue.");
        }
    }

    /**
     * The public path is never forced, so an unchanged state returns early and a change is
     * persisted.
     */
    public static void setThirdPartySdksEnabled(Application app, boolean enabled) {
        applyThirdPartySdksState(app, enabled, false);
    }

    private static void applyThirdPartySdksState(Application app, boolean newState, boolean forced) {
        // Before configuration, a call does nothing and persists nothing.
        if (!isConfigured())
            return;

        // A forced call skips the no-change check and the persisted write, and only re-applies the
        // current state to the SDKs.
        if (!forced && INSTANCE.thirdPartyEnabled.get() == newState)
            return;

        if (!forced) {
            // Marking initialization here makes events logged from now on wait until InitTask has
            // drained the queued events, which keeps their order.
            if (newState && !INSTANCE.initQueue.isEmpty())
                INSTANCE.initializing = true;

            // apply() writes asynchronously; initializeSdks reads this same key on the next start
            // when no InitializedListener is given.
            LockedSharedPreferences.getDefault(app)
                    .edit()
                    .putBoolean("com.acmeapps.analyticsmodule.THIRD_PARTY_SDKS_ACTIVE", newState)
                    .apply();
            // The flag changes before InitTask runs, so canLog may return true while the SDKs are
            // still being configured.
            INSTANCE.thirdPartyEnabled.set(newState);
        }
        // InitTask runs for both enabling and disabling, with the new state.
        CollectionUtils.runAsync(new InitTask(newState, app));
    }

    /**
     * Each disable goes through setComponentState with false, so it is skipped when the type is
     * not registered or is already recorded as off.
     */
    static void disableFacebook(Application app) {
        setComponentState(AnalyticsComponentType.FACEBOOK_ANALYTICS, false, BGNAnalytics::turnOffFacebookSdk);
    }

    static void disableFirebase(Application app) {
        setComponentState(AnalyticsComponentType.FIREBASE_ANALYTICS, false, () -> turnOffFirebase(app));
    }

    static void disableCrashlytics(Application app) {
        setComponentState(AnalyticsComponentType.CRASHLYTICS, false, BGNAnalytics::turnOffCrashlytics);
    }

    static void disableMessaging(Application app) {
        setComponentState(AnalyticsComponentType.FIREBASE_MESSAGING, false, BGNAnalytics::turnOffMessaging);
    }

    /**
     * Puts an event task into the init queue until the SDKs are ready.
     *
     * @param key The event key.
     */
    private static void queueEvent(String key, Runnable trackEvent) {
        addToInitQueue(trackEvent);
        Logger.info("BGNAnalytics", "Adding event with key to queue: " + key);
    }

    /**
     * Removal uses Runnable equality; each lambda is a new object, so only the same instance
     * queued again is replaced. At 100 tasks, one more offer makes 101 and the oldest is polled.
     */
    private static void addToInitQueue(Runnable trackEvent) {
        synchronized (INSTANCE.initQueue) {
            // Removing any earlier copy first means a task queued more than once runs only once,
            // at its latest position.
            while (INSTANCE.initQueue.remove(trackEvent))
                ;
            INSTANCE.initQueue.offer(trackEvent);
            // The loop enforces the 100-task cap even if the queue's own bound would allow more.
            while (INSTANCE.initQueue.size() > 100)
                INSTANCE.initQueue.poll();
        }
    }

    /**
     * Runs on the executor thread. It reports to every active component under referrerLock, then
     * either queues a retry or records the event, runs keyed tasks and notifies listeners.
     */
    private static void logEventInternal(WeakReference<Context> context, String key, List<EventParameter> events) {
        // Lock on the referrer lock to wait for all referrers to be tracked first (if any)
        boolean eventReported = false;
        BGNAnalytics tracker = INSTANCE;
        // Holding the referrer lock makes ordinary events wait until an install referrer that is
        // being handled has been logged.
        synchronized (tracker.referrerLock) {
            // This returns without queueing, so an event that gets here before the SDKs are ready
            // is dropped rather than retried.
            if (!isSdkReady(context.get())) {
                if (CollectionUtils.isDebuggable()) {
                    Logger.debug("BGNAnalytics", "Third party SDKs are not enabled, skipping logging event: " + key);
                }

                return;
            }

            if (!TextUtils.isEmpty(key)) {
                // Log events now because third party services are enabled.
                Context c = context.get();
                // A cleared weak reference leaves eventReported false, so the event is queued
                // again; on retry isSdkReady(null) is false and the event is dropped.
                if (c != null) {
                    Logger.debug("BGNAnalytics", "Event sending to analytics with key: " + key + ", events (key, value): " + toJsonString(events));
                    // Log for Firebase Analytics
                    if (isComponentActive(c, AnalyticsComponentType.FIREBASE_ANALYTICS)) {
                        Logger.debug("BGNAnalytics", "Event sending to firebase.");
                        logFirebaseEvent(FirebaseAnalytics.getInstance(c), key, events);
                        eventReported = true;
                    }

                    // Log for Flurry Analytics
                    if (isComponentActive(c, AnalyticsComponentType.FLURRY_ANALYTICS)) {
                        Logger.debug("BGNAnalytics", "Event sending to Flurry.");
                        logFlurryEvent(key, events);
                    }

                    if (isComponentActive(c, AnalyticsComponentType.FACEBOOK_ANALYTICS)) {
                        Logger.debug("BGNAnalytics", "Event sending to Facebook.");
                        logFacebookEvent(c, key, events);
                        eventReported = true;
                    }
                } else {
                    Logger.verbose("BGNAnalytics", "Context became null, skipping logging.");
                    CrashlyticsLogger.logException(new NullPointerException("Context became null, skipping logging."));
                }
            } else {
                Logger.debug("BGNAnalytics", "Skipping logging empty event.");
                return;
            }
        }

        // Flurry alone does not count as reported: an event sent only to Flurry is queued again
        // and will be sent to Flurry again when retried.
        if (!eventReported) {
            Logger.debug("BGNAnalytics", "Event sending to result: Event was not reported.");
            // The retry keeps the same weak context, key and parameters and goes through
            // logEventInternal again when the init queue is drained.
            queueEvent(key, () -> retryLogEvent(context, key, events));
        } else {
            // Only reported events reach the history list, which keeps the newest 100.
            AnalyticsEvent event = AnalyticsEvent.create(key, events);
            tracker.events.add(event);

            // Run and remove on success.
            List<Runnable> tasks = tracker.keyedTasks.get(key);
            if (tasks != null && tasks.size() > 0) {
                CollectionUtils.forEachSafe(tasks, BGNAnalytics::runAndRemoveQueued);
                tasks.clear();
            }

            synchronized (tracker.listeners) {
                CollectionUtils.forEachSafe(tracker.listeners, l -> notifyEventListener(event, l));
            }
        }
    }

    private static void notifyEventListener(AnalyticsEvent event, AnalyticsEventListener l) {
        l.onEvent(event);
    }

    private static void retryLogEvent(WeakReference<Context> context, String key, List<EventParameter> events) {
        logEventInternal(context, key, events);
    }

    private static boolean containsRunnable(Runnable r, List<Runnable> l) {
        return l != null && l.contains(r);
    }

    /**
     * An SDK that is not fully initialized skips the event silently, yet logEventInternal has
     * already counted it as reported.
     */
    @SuppressLint("RestrictedApi")
    private static void logFacebookEvent(Context context, String key, List<EventParameter> events) {
        if (FacebookSdk.isInitialized() && FacebookSdk.isFullyInitialized()) {
            AppEventsLogger logger = AppEventsLogger.newLogger(context);
            logger.logEvent(key, toBundle(key, events));
        }
    }

    private static void logEventFromQueue(WeakReference<Context> context, String key, List<EventParameter> events) {
        logEventInternal(context, key, events);
    }

    /**
     * logEventFromQueue only forwards, so each event is handled on the single executor thread in
     * submission order.
     */
    private static void logEventAsync(WeakReference<Context> context, String key, List<EventParameter> events) {
        INSTANCE.executor.execute(() -> logEventFromQueue(context, key, events));
    }

    /**
     * Unregistered types return at once. Each queued state change is run, and its exception is
     * logged, so one failing task does not stop the drain.
     */
    private static void flushComponentQueue(AnalyticsComponentType type) {
        if (!isComponentEnabled(type))
            return;

        Queue<Runnable> queue = INSTANCE.componentQueues.get(type);
        // Only registered types reach this point, so a missing queue would mean componentQueues
        // changed while the flush was running.
        Objects.requireNonNull(queue);
        CollectionUtils.drainQueueSafe(queue, new CollectionUtils.Consumer<Runnable>() {
            @Override
            public void accept(Runnable runnable) {
                try {
                    runnable.run();
                } catch (Exception e) {
                    Logger.warn("BGNAnalytics", "Error while running code after init for type: " + type);
                }
            }
        });
    }

    private static void logFirebaseEvent(FirebaseAnalytics firebaseAnalytics, String key, List<EventParameter> events) {
        firebaseAnalytics.logEvent(key, toBundle(key, events));
    }

    /**
     * Values go through toString, so a Boolean becomes "true" or "false" here, while toBundle
     * sends it as 1 or 0.
     */
    private static void logFlurryEvent(String key, List<EventParameter> events) {
        Map<String, String> paramMap = new HashMap<>();
        for (EventParameter parameter : events) {
            // A null parameter value throws here, unlike toBundle, which skips null values.
            paramMap.put(parameter.getKey(), parameter.getValue().toString());
        }
        FlurryAgent.logEvent(key, paramMap);
    }

    /**
     * Every registered type is drained; HashMap key order is unspecified, so no order between
     * types is guaranteed.
     */
    private static void flushAllQueues() {
        for (AnalyticsComponentType componentType : INSTANCE.componentQueues.keySet()) {
            flushComponentQueue(componentType);
        }
    }

    private static void turnOffCrashlytics() {
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false);
    }

    private static void turnOffMessaging() {
        FirebaseMessaging.getInstance().x(false);
    }

    /**
     * Called from enableFacebook, directly or after SDK initialization completes, with the state
     * read before the initialization started.
     */
    private static void setFacebookState(boolean enabled, Application app) {
        setComponentState(AnalyticsComponentType.FACEBOOK_ANALYTICS, enabled, () -> configureFacebook(enabled, app));
    }

    private static void setCrashlyticsState(boolean enabled) {
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(enabled);
    }

    private static void setMessagingState(boolean enabled) {
        FirebaseMessaging.getInstance().x(enabled);
    }

    /**
     * Example: the first call with true runs setState and records true; a second true is skipped;
     * a later false runs again.
     */
    static void setComponentState(AnalyticsComponentType type, boolean isEnabled, Runnable setState) {
        if (!isComponentEnabled(type))
            return;

        BGNAnalytics tracker = INSTANCE;
        Boolean state = tracker.componentStates.get(type);
        // The first call for a type always runs its state change; after that, the change runs only
        // when the requested state differs from the stored one.
        if (state != null && isEnabled == CollectionUtils.getOrDefault(tracker.componentStates, type, Boolean.FALSE))
            return;

        try {
            Logger.info("BGNAnalytics", "Changing state for component type: " + type + ", target state: " + isEnabled);
            setState.run();
            // The state is recorded only after setState succeeds; if it throws, the task is queued
            // (at most 10 per type) and retried on the next flush.
            tracker.componentStates.put(type, isEnabled);
        } catch (Exception e) {
            Logger.error("BGNAnalytics", "Failed to execute code for analytics type: " + type + ", adding to init queue.", e);
            // Because the type passed isComponentEnabled, its queue already exists here and
            // getOrCompute returns it rather than creating a new one.
            Queue<Runnable> queue = CollectionUtils.getOrCompute(INSTANCE.componentQueues, type, BGNAnalytics::newQueue);
            queue.offer(setState);
        }
    }

    /**
     * Holds at most 10 retries per type.
     */
    private static Queue newQueue() {
        return new BoundedQueue<>(10);
    }

    /**
     * Log screen view for further screen tracking.
     *
     * @param context             Application or Activity context.
     * @param screenName          The screen's name.
     * @param trackAdditionalView Whether a different screen view key will be tracked. {@code screenName + _view}
     */
    public static void logScreenView(Context context, String screenName, boolean trackAdditionalView) {
        if (TextUtils.isEmpty(screenName))
            return;

        // The builder prefixes the key, so with prefix "app_" this logs "app_screen_view" with a
        // screen_name parameter.
        BGNAnalytics.event(context, "screen_view").addParam("screen_name", screenName).log();
        if (trackAdditionalView) {
            // A name such as "home" becomes "home_view", and "home_view" is left as it is.
            screenName = screenName.endsWith("_view") ? screenName : (screenName + "_view");
            BGNAnalytics.event(context, screenName).log();
        }
    }

    public static void trackFragment(Fragment f) {
    }

    public static void trackActivity(Activity activity) {
    }

    /**
     * Logs an open event when the intent carries a redirection from another app.
     *
     * @param context Application or Activity context.
     * @param intent  The intent may contain the redirection key.
     */
    public static void handleRedirection(Context context, @Nullable Intent intent) {
        // A null intent and a missing extra both end with no event.
        String redirectFrom = intent != null ? intent.getStringExtra("com.acmeapps.referrer_extra") : "";
        if (!TextUtils.isEmpty(redirectFrom)) {
            // With prefix "app_" and redirect "x", the key is "app_to_x_open".
            String key = INSTANCE.keyPrefix + "to_" + redirectFrom + "_open";
            Logger.debug("BGNAnalytics", "Found redirection from another app. Generated key: " + redirectFrom);
            // The key already starts with keyPrefix, so applyPrefix in the builder leaves it as it
            // is; spaces become underscores, and anything beyond 40 characters is cut.
            buildRawEvent(context, key).log();
        }
    }

    /**
     * Handles install referrer. Adds logging on the event passed through intent.
     *
     * @param context The context will be used to track referrer. Prefer using application context
     *                because the activity might be destroyed before logging.
     * @param intent  The intent that contains referrer data.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    @Deprecated
    public static void handleInstallReferrer(Context context, Intent intent) {
        // Runs on a background thread and holds referrerLock for the whole handling, so events
        // logged meanwhile wait until the referrer event is dispatched.
        CollectionUtils.runAsync(new Runnable() {
            @Override
            @SuppressLint("ApplySharedPref")
            public void run() {
                synchronized (INSTANCE.referrerLock) {
                    // A referrer is logged at most once per install, because the processed flag is
                    // stored in preferences and checked first.
                    if (wasReferrerProcessed(context))
                        return;

                    if (hasReferrer(intent)) {
                        String referrer = intent.getStringExtra("referrer");
                        if (!TextUtils.isEmpty(referrer)) {
                            // commit() writes synchronously, so the raw referrer is stored before
                            // the event is built.
                            LockedSharedPreferences.getDefault(context)
                                    .edit()
                                    .putString("com.acmeapps.analyticsmodule.UTM_DATA", referrer)
                                    .commit();
                        }
                    }

                    // A referrer "utm_source=a&utm_medium=b" parses to utm_source "a" and
                    // utm_medium "b"; a missing intent or referrer gives an empty map and no
                    // event.
                    Map<String, String> params = getReferrerParams(intent);
                    String source = valueOrDefault(params, "utm_source", "");
                    String medium = valueOrDefault(params, "utm_medium", "");
                    if (!source.isEmpty() && !medium.isEmpty()) {
                        // Source "a", prefix "app_" and medium "b" give the key
                        // "a_to_app_b_install".
                        String key = source + "_to_" + INSTANCE.keyPrefix + medium + "_install";
                        Logger.debug("BGNAnalytics", "Found referrer, generated key: " + key);
                        buildRawEvent(context, key).log();
                    } else {
                        Logger.verbose("BGNAnalytics", "Referrer broadcast has wrong generated key. Skipping logging.");
                    }

                    // The processed mark is written even when source or medium was missing, so
                    // such a referrer is never tried again.
                    markReferrerProcessed(context);
                }
            }
        });
    }

    /**
     * Enables copying cross promotion links to the clipboard. Only honoured on debuggable builds
     * where the clipboard is supported.
     *
     * @param enabled Whether copying is enabled.
     */
    public static void setClipboardEnabled(boolean enabled) {
        if (CollectionUtils.isDebuggable() && ClipboardSupport.isSupported()) {
            INSTANCE.clipboardEnabled.set(enabled);
        } else {
            INSTANCE.clipboardEnabled.set(false);
        }
    }

    /**
     * Example: the Double 1.5 goes in with putDouble, while a Long 7 falls to the last branch and
     * is stored as the string "7".
     */
    private static Bundle toBundle(String key, List<EventParameter> events) {
        Bundle bundle = new Bundle();
        for (EventParameter parameter : events) {
            // Null keys or values are reported to Crashlytics and skipped, so one bad parameter
            // does not drop the whole event.
            if (parameter.getKey() == null || parameter.getValue() == null) {
                CrashlyticsLogger.logException(new NullPointerException("One of the event key-value pairs is null, eventKey: " + key));
                continue;
            }

            if (parameter.getValue() instanceof String) {
                bundle.putString(parameter.getKey(), (String) parameter.getValue());
            } else if (parameter.getValue() instanceof Integer) {
                bundle.putInt(parameter.getKey(), (Integer) parameter.getValue());
            } else if (parameter.getValue() instanceof Boolean) {
                // Booleans are sent as the ints 1/0 because a Bundle parameter here carries no
                // boolean type.
                bundle.putInt(parameter.getKey(), (Boolean) parameter.getValue() ? 1 : 0);
            } else if (parameter.getValue() instanceof Double) {
                bundle.putDouble(parameter.getKey(), (Double) parameter.getValue());
            } else if (parameter.getValue() instanceof Float) {
                bundle.putFloat(parameter.getKey(), (Float) parameter.getValue());
            } else {
                bundle.putString(parameter.getKey(), parameter.getValue().toString());
            }
        }

        return bundle;
    }

    /**
     * Gets the stored advertising id of the user.
     *
     * @param context The context.
     * @return The advertisement id.
     */
    public static String getAdvertisingId(Context context) {
        // Returns "" until fetchAdvertisingIdNow has stored a fetched id.
        return LockedSharedPreferences.getDefault(context).getString("com.acmeapps.analyticsmodule.ADVERTISEMENT_ID", "");
    }

    /**
     * With prefix "app_" and prefixing on, "open" becomes "app_open" and "app_open" stays the
     * same; with prefixing off, "app_open" becomes "open".
     */
    private static String applyPrefix(String key) {
        BGNAnalytics tracker = INSTANCE;
        // A null key becomes empty only on the prefixing path; when prefixing is off, a null key
        // throws here.
        if (tracker.prefixEvents)
            key = key == null ? "" : (key.startsWith(tracker.keyPrefix) ? key : (tracker.keyPrefix + key));
        else if (key.startsWith(tracker.keyPrefix))
            key = key.replaceFirst(tracker.keyPrefix, "");

        return key;
    }

    /**
     * A task that is queued runs later from the init queue; a ready SDK applies the property at
     * once on the caller's thread.
     */
    public static void setUserProperty(Context context, String property, Object value) {
        // The application context is kept so that the queued task does not hold on to an Activity.
        if (context != null && context.getApplicationContext() != context)
            context = context.getApplicationContext();

        Context appContext = context;
        Runnable applyUserProperty = () -> applyUserProperty(value, property, appContext);
        if (!isSdkReady(context))
            addToInitQueue(applyUserProperty);
        else
            CollectionUtils.runIf(true, applyUserProperty);
    }

    /**
     * Only spaces are replaced: "my event" becomes "my_event", and null becomes "".
     */
    private static String sanitizeKey(String s) {
        if (s == null)
            return "";
        else
            return s.replace(" ", "_");
    }

    /**
     * Parses the given query string into its key-value pairs.
     *
     * @param queryString The query string. Cannot be null.
     * @return The resulting query.
     * @apiNote Only supports first level query strings. Nested parameters are not being parsed.
     */
    private static Map<String, String> parseQueryString(String queryString) {
        // Insertion order is kept, and a repeated key keeps its last value.
        Map<String, String> queryPairs = new LinkedHashMap<>();
        try {
            String[] pairs = queryString.split("&");
            // A pair with no '=' makes substring throw, and the catch then returns only the pairs
            // parsed before it.
            for (String pair : pairs) {
                // Only the first '=' splits, so "a=b=c" gives key "a" and value "b=c".
                int idx = pair.indexOf("=");
                queryPairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
            }
        } catch (Exception ignored) {
        }
        return queryPairs;
    }

    /**
     * Used only to show the parameters in the debug log.
     */
    private static String toJsonString(List<EventParameter> events) {
        return GsonHolder.gson.toJson(events);
    }

    private static boolean hasReferrer(Intent intent) {
        if (intent == null)
            return false;

        String referrer = intent.getStringExtra("referrer");
        return !TextUtils.isEmpty(referrer);
    }

    private static boolean wasReferrerProcessed(Context context) {
        return LockedSharedPreferences.getDefault(context).getBoolean("com.acmeapps.analyticsmodule.REFERRER_PROCESSED_KEY", false);
    }


    private static void markReferrerProcessed(Context context) {
        LockedSharedPreferences.getDefault(context)
                .edit()
                .putBoolean("com.acmeapps.analyticsmodule.REFERRER_PROCESSED_KEY", true)
                .apply();
    }

    private static Map<String, String> getReferrerParams(Intent intent) {
        return hasReferrer(intent) ? parseQueryString(intent.getStringExtra("referrer")) : new LinkedHashMap<>();
    }

    static void fetchAdvertisingIdAsync(Context context, @Nullable LogListener listener) {
        CollectionUtils.runAsync(new Runnable() {
            @Override
            public void run() {
                fetchAdvertisingIdNow(context, listener);
            }
        });
    }

    /**
     * A fetch happens only while no id is held in memory and a context is present. The stored id
     * is tried first, then Play Services, and a fetched id is persisted.
     */
    private static void fetchAdvertisingIdNow(Context context, @Nullable LogListener listener) {
        BGNAnalytics tracker = INSTANCE;
        if (TextUtils.isEmpty(tracker.advertisingId) && context != null) {
            SharedPreferences settings = LockedSharedPreferences.getDefault(context);
            // On the very first run the stored id is cleared and the flag is set, so any value
            // stored earlier is ignored and a fresh id is fetched.
            int check = settings.getInt("com.acmeapps.analyticsmodule.AD_ID_CONTROLLER", 0);
            // A check value of 0 marks the first run; later runs read the stored id.
            if (check == 0) {
                settings.edit()
                        .putInt("com.acmeapps.analyticsmodule.AD_ID_CONTROLLER", 1)
                        .putString("com.acmeapps.analyticsmodule.ADVERTISEMENT_ID", "")
                        .apply();

                tracker.advertisingId = "";
            } else {
                tracker.advertisingId = settings.getString("com.acmeapps.analyticsmodule.ADVERTISEMENT_ID", "");
            }

            if (TextUtils.isEmpty(tracker.advertisingId)) {
                try {
                    // getAdvertisingIdInfo blocks, and here it runs on the background thread
                    // started by fetchAdvertisingIdAsync; the three checked failures leave the id
                    // empty.
                    tracker.advertisingId = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
                    if (!TextUtils.isEmpty(tracker.advertisingId)) {
                        settings.edit().putString("com.acmeapps.analyticsmodule.ADVERTISEMENT_ID", tracker.advertisingId).apply();
                        Logger.debug("BGNAnalytics-ads", tracker.advertisingId);
                    }
                } catch (IOException e) {
                    Logger.warn("BGNAnalytics", "Google Play adId client not available. IO.", CollectionUtils.toException(e));
                } catch (GooglePlayServicesNotAvailableException e) {
                    Logger.warn("BGNAnalytics", "Google Play adId client not available. Services.", CollectionUtils.toException(e));
                } catch (GooglePlayServicesRepairableException e) {
                    Logger.warn("BGNAnalytics", "Google Play adId client not available. Services repairable.", CollectionUtils.toException(e));
                }
            }

            // The listener is only called when no id was already held in memory and a context was
            // given; otherwise it is never called.
            if (listener != null)
                listener.onLog(INSTANCE.advertisingId);
        }
    }

    private static String truncateEventKey(String keyToTruncate) {
        // Keys are cut to 40 characters, so a 45-character key keeps its first 40 characters.
        if (keyToTruncate.length() > 40) {
            keyToTruncate = keyToTruncate.substring(0, 40);
        }

        return keyToTruncate;
    }

    /**
     * The raw flag lets a null context still produce a usable builder without a prefix, and the
     * prefix argument is empty.
     */
    private static EventBuilder buildRawEvent(Context context, String keyToTruncate) {
        // Raw events skip prefixing when the context is null, and the builder otherwise prefixes
        // the key through applyPrefix.
        return new EventBuilder(context, context, true, "", sanitizeKey(keyToTruncate));
    }

    static void flushInitQueues() {
        flushAllQueues();
    }

    public static boolean isComponentEnabled(AnalyticsComponentType type) {
        return INSTANCE.componentQueues.containsKey(type);
    }

    /**
     * Needs a context, registration in componentQueues, and the ComponentEnabler choice for that
     * context, all three.
     */
    public static boolean isComponentActive(Context context, AnalyticsComponentType type) {
        return context != null && isComponentEnabled(type) && ComponentEnabler.isComponentEnabled(context, type);
    }

    @CheckResult(suggest = "Builder#logEvent()")
    public static EventBuilder event(Context activity, @Size(max = 37) String key) {
        return buildEvent(activity, activity, INSTANCE.keyPrefix, key);
    }

    @CheckResult(suggest = "Builder#logEvent()")
    public static EventBuilder buildEvent(Context context, @Nullable Object activity, String keyPrefix, @Size(max = 37) String key) {
        return new EventBuilder(context, activity, false, keyPrefix, sanitizeKey(key));
    }

    @CheckResult
    public static SetupBuilder newSetup(@NonNull Application app, @NonNull String keyPrefix, @NonNull String utmSource) {
        return new SetupBuilder(app, keyPrefix, utmSource);
    }

    /**
     * A null context always gives false. Otherwise it needs consent seen at least once and canLog
     * to be true.
     */
    public static boolean isSdkReady(Context context) {
        if (context == null)
            return false;

        ConsentProvider consentProvider = CollectionUtils.findContextOfTypeInApp(context, ConsentProvider.class);
        if (consentProvider != null)
            INSTANCE.consentGranted |= consentProvider.isConsentGranted();

        return INSTANCE.consentGranted && canLog();
    }

    /**
     * The custom user id when a provider is set, else fallback.
     */
    public static String getUserId(@Nullable String fallback) {
        CollectionUtils.Factory<String> provider = INSTANCE.userIdProvider;
        return provider == null ? fallback : provider.create();
    }

    /**
     * Whether purchase results are logged as the purchase_fail / named events rather than as the
     * joined redirect events. The library logs the joined events: nothing turns the new ones on.
     */
    public static boolean isNewTrackingEnabled() {
        return INSTANCE.newTrackingEnabled;
    }

    public static boolean isInitialized() {
        return INSTANCE.libInitialized;
    }

    public interface InitializedListener {
        void onInitialized();
    }

    /**
     * Fields set through setters are passed to initializeSdks only by start(); the constructor
     * already changes the shared componentQueues.
     */
    public static class SetupBuilder {
        private final Application app;
        private final String prefix, utmSource;
        private boolean crashlytics;
        private InitializedListener initListener;
        private String flurryKey = null, secondaryKey = null, utmCampaign = null;
        @Nullable
        private LogListener adIdCallback = null;
        private boolean pendingFlag = false, adTrackingEnabled = false;

        @SuppressLint("CheckResult")
        public SetupBuilder(@NonNull Application app, @NonNull String keyPrefix, @NonNull String utmSource) {
            this.app = app;
            this.prefix = keyPrefix;
            this.utmSource = utmSource;

            CollectionUtils.initDebuggableFlag(this.app);

            // Crashlytics defaults to on for release builds and off for debuggable builds.
            this.crashlytics = !CollectionUtils.isDebuggable();
            // Registering these types enables them. Flurry and Facebook are never registered here,
            // so they stay off unless they are added elsewhere.
            INSTANCE.componentQueues.put(AnalyticsComponentType.FIREBASE_ANALYTICS, new BoundedQueue<>(10));
            INSTANCE.componentQueues.put(AnalyticsComponentType.FIREBASE_MESSAGING, new BoundedQueue<>(10));
            this.setCrashlytics(this.crashlytics);
        }

        @CheckResult
        public SetupBuilder setCrashlytics(boolean enabled) {
            this.crashlytics = enabled;
            if (enabled)
                INSTANCE.componentQueues.put(AnalyticsComponentType.CRASHLYTICS, new BoundedQueue<>(10));
            else
                INSTANCE.componentQueues.remove(AnalyticsComponentType.CRASHLYTICS);
            return this;
        }

        /**
         * Calling start() on a debuggable build with Crashlytics off passes the release check,
         * because that check is skipped on debuggable builds.
         */
        public void start() {
            initializeSdks(this.app, this.prefix, this.utmSource, this.utmCampaign, this.initListener, this.flurryKey, this.secondaryKey, this.adIdCallback, this.adTrackingEnabled);
        }

        @CheckResult
        public SetupBuilder setInitListener(@NonNull InitializedListener listener) {
            this.initListener = listener;
            return this;
        }
    }

    /**
     * enabled false turns every later call on the builder into a no-op.
     */
    public static class EventBuilder {
        private List<EventParameter> events = new ArrayList<>();
        private Context context;
        private String key;
        private String prefix;
        private boolean enabled = true;

        /**
         * A null context without raw disables the builder and leaves key null; a null context with
         * raw keeps the truncated key unprefixed; otherwise the application context is kept and
         * the key is prefixed with INSTANCE.keyPrefix, not the keyPrefix argument, which is only
         * stored.
         */
        public EventBuilder(Context context, @Nullable Object activity, boolean raw, String keyPrefix, String key) {
            this.prefix = keyPrefix;
            if (context == null) {
                if (!raw) {
                    Logger.warn("BGNAnalytics", "Skipping all functions, BGNAnalytics is not initialized properly.");
                    this.enabled = false;
                } else {
                    this.context = null;
                    this.key = truncateEventKey(key);
                }
            } else {
                this.context = context.getApplicationContext();
                this.key = truncateEventKey(applyPrefix(key));
            }

            // The key is checked before truncation, and an empty key disables the builder even
            // when the context is valid.
            if (TextUtils.isEmpty(key)) {
                if (CollectionUtils.isDebuggable())
                    Logger.warn("BGNAnalytics", "Empty event key received in the app, dumping stack trace.", new Throwable());

                this.enabled = false;
            }
        }

        /**
         * Runs inside the consent task, prefixing again and truncating before the event is handed
         * to the executor.
         */
        private static void logCollectedEvent(WeakReference<Context> context, String key, List<EventParameter> events) {
            logEventAsync(context, truncateEventKey(applyPrefix(key)), events);
        }

        /**
         * A context that is not a ConsentProvider counts as granted for this check.
         */
        private void checkConsent(Context c) {
            if (c == null)
                return;

            if (c.getApplicationContext() != null)
                c = c.getApplicationContext();

            if (!(c instanceof ConsentProvider) || ((ConsentProvider) c).isConsentGranted()) {
                // Thread time above 10 seconds with no configuration fails only on debuggable
                // builds, to surface a missing initialization call.
                if (!isConfigured() && CollectionUtils.getThreadTimeMillis() > 10_000 && CollectionUtils.isDebuggable())
                    throw new IllegalStateException("BGNAnalytics library is not initialized 10 seconds after consent is passed. It needs to be initialized in the application class.");
            }
        }

        @CheckResult(suggest = "#logEvent")
        public EventBuilder addParam(@Size(max = 37) String key, Object value) {
            if (!enabled)
                return this;

            // Keys are compared before sanitizing, so "a b" and "a_b" end up as two separate
            // parameters with the same stored key.
            for (EventParameter parameter : events) {
                if (key.equals(parameter.getKey())) {
                    parameter.setValue(value);
                    return this;
                }
            }

            this.events.add(new EventParameter(sanitizeKey(key), value));
            return this;
        }

        @CheckResult(suggest = "#logEvent")
        public EventBuilder put(@Size(max = 37) String key, Object value) {
            return addParam(key, value);
        }

        @CheckResult(suggest = "#logEvent")
        public EventBuilder param(@Size(max = 37) String key, Object value) {
            return addParam(key, value);
        }

        @CheckResult(suggest = "#logEvent")
        public EventBuilder addParameter(@Size(max = 37) String key, Object value) {
            return addParam(key, value);
        }

        /**
         * sendUnsentReports and send both end in log().
         */
        public void sendUnsentReports() {
            send();
        }

        public void send() {
            log();
        }

        /**
         * The task is dispatched with the current key and parameters, and runs now, waits on
         * initialization, or is queued until the SDK is ready.
         */
        public void log() {
            if (!enabled) {
                return;
            }

            this.checkConsent(context);
            // eventsCopy refers to the builder's own list, so parameters added after log() but
            // before a queued task runs are sent with it.
            List<EventParameter> eventsCopy = events;
            WeakReference<Context> weakReference = new WeakReference<>(context);
            String resultingKey = key;
            // The source starts at true and nothing shown changes it, so runIf always runs the
            // logging task.
            ValueSource<Boolean> consent = new ValueSource<>(true);
            Runnable logTask = () -> runAfterConsent(consent, weakReference, resultingKey, eventsCopy);
            // The key is prefixed again in logCollectedEvent, so applyPrefix must be idempotent,
            // which holds when the prefix is already present.
            dispatch(applyPrefix(resultingKey), logTask);
        }

        private void runAfterConsent(ValueSource<Boolean> consent, WeakReference<Context> weakReference, String resultingKey, List<EventParameter> eventsCopy) {
            // enabled is read again when the task runs, so the task runs only for a builder that
            // was enabled.
            if (enabled) {
                Boolean val = consent.get();
                CollectionUtils.runIf(val, () -> logCollectedEvent(weakReference, resultingKey, eventsCopy));
            }
        }

        private void dispatch(String key, Runnable task) {
            if (isSdkReady(context)) {
                boolean needQueue;
                synchronized (INSTANCE.initLock) {
                    needQueue = !INSTANCE.initializing;
                }
                // A caller that is draining the init queue runs the task inline; posting it would
                // deadlock or reorder the events.
                boolean ownsLock = Thread.holdsLock(INSTANCE.queueLock);
                // needQueue is true when no initialization is running, so the task runs inline in
                // that case; it is posted only while initialization is in progress.
                if (!ownsLock && !needQueue) {
                    postDispatch(key, task);
                } else {
                    task.run();
                }
            } else {
                // When not ready, the task waits in the init queue and may be dropped if more than
                // 100 newer tasks push it out.
                queueEvent(key, task);
            }
        }

        private void postDispatch(String key, Runnable task) {
            CollectionUtils.runAsync(() -> waitForInit(key, task));
        }

        /**
         * Runs on a background thread from postDispatch. It waits while initializing is true, then
         * dispatches again, which checks readiness anew.
         */
        private void waitForInit(String key, Runnable task) {
            // The guard stops a dispatch from inside waitForInit from posting yet another wait and
            // recursing.
            if (ReentryGuard.isHeld("waitInitializeQueue"))
                return;

            synchronized (INSTANCE.initLock) {
                // wait releases initLock while waiting and returns on a notify or after 10000 ms;
                // when initializing is already false it does not wait.
                if (INSTANCE.initializing) {
                    try {
                        // The wait is bounded so a failed initialization cannot block the logging
                        // thread forever.
                        INSTANCE.initLock.wait(10000L);
                    } catch (InterruptedException ignored) {
                    }
                }
            }

            // The guard is held around the new dispatch, so a dispatch that posts again while
            // still initializing ends at the guard check.
            ReentryGuard.hold("waitInitializeQueue");
            dispatch(key, task);
            ReentryGuard.release("waitInitializeQueue");
        }
    }
}
