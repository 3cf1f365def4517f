/*
 * Runs a timed memory boost screen: if no boost was recorded in the last minute it kills
 * background processes off the main thread while star and rocket animations play, otherwise it
 * jumps straight to the finished layout. The background task's completion stores the boost time
 * and chains delayed handler posts into the rocket and "Accelerated" animations, then either an
 * interstitial or a one-shot finish animation. Interstitial state is shared through adShown,
 * pendingAdShow and finishScheduled so that at most one interstitial is shown and the finish
 * animation plays at most once. A native ad and install promotions for companion packages fill the
 * bottom layout.
 */
package com.valsalor.scanemptycachelibrary.Boost;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.cardview.widget.CardView;

import com.valsalor.StartTurboCleanerActivity;
import app.ralnotor.ActivityInterceptor;
import app.ralnotor.BoostPrefs;
import com.valsalor.ads.manager.AdsManager;
import com.syvano.analytics.BGNAnalytics;
import com.syvano.core.BaseActivity;
import com.syvano.purchases.PurchaseManager;
import com.valsalor.config.ads.AdUnitIds;
import app.boost.BoosterTask;
import app.util2.CollectionUtils;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import mobi.bgn.launcher.R;

/**
 * Every view field is bound in bindViews, which onCreate calls first, so the other methods assume
 * non-null views except where they check.
 */
public class RalnoTorShortcutActivity extends BaseActivity {
    /**
     * Shared by the animation-end path and the interstitial onShown callback; scheduleFinish's
     * flag makes whichever runs second a no-op.
     */
    private final Runnable delayedFinishRunnable = this::scheduleFinish;
    private LinearLayout gameBoosterLayout, appLockerLayout, netOptimizerLayout;
    private FrameLayout nativeAdsLayout;
    private Animation leftToRightAnim, rightToLeftAnim, starAnim, starAnim2, starAnim3, goAnim, fadeInOnlyAnim, fadeInAnim, fadeOutFastAnim;
    private ImageView rocketAnimView, starAnimView, star2AnimView, star3AnimView, star4AnimView, star5AnimView, star6AnimView,
            star7AnimView, star8AnimView, star9AnimView, star10AnimView, star11AnimView, completeAnimView, ellipseAnimView,
            appLockerIcon1, appLockerIcon2, appLockerIcon3, appLockerIcon4;
    private TextView acceleratingTextView, boostedTextView;
    private LinearLayout boostAnimationLayout;
    private AppCompatButton protectSecurityButton;
    private CardView privacyCardView;
    private LinearLayout bottomLayout, otherAppLockerLayout;
    private Button appLockerDownloadButton, gameBoosterDownloadButton, dnsChangerDownloadButton;
    private FrameLayout appsLayout;
    private Handler handler;
    private Runnable dotsRunnable;
    /**
     * Only the dots runnable reads and advances this, cycling 0, 1, 2, 0 once per second.
     */
    private int dotsState = 0; // 0->".", 1->"..", 2->"..."
    private BoostTask boostTask;
    /**
     * Evaluated once when the activity instance is created, so a later change to the static flag
     * does not affect events already prefixed for this screen.
     */
    private String analyticsPrefix = (StartTurboCleanerActivity.isCleanerActive ? "Desktop_" : "Desktop_SearchBar_");
    /**
     * Set by every path that calls showInterstitial, so each activity instance shows at most one
     * interstitial.
     */
    private boolean adShown = false;
    private NativeAdView nativeAdView;
    /**
     * Lets onReady show an ad that finished loading after the finish animation asked for it;
     * cleared once shown.
     */
    private boolean pendingAdShow = false;
    private ArrayList<String> socialAppsList;
    /**
     * Also set in the cooldown branch of onCreate, so scheduleFinish never replays the finish
     * animation when the boost was skipped.
     */
    private boolean finishScheduled = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scel_activity_memory_boost_shortcut);
        bindViews();
        loadAnimations();
        initSocialAppsList();
        setupClickListeners();

        // The prefs store must be initialised before loadLong; a missing key yields 0, so a first
        // launch always boosts.
        BoostPrefs.initialize(this);
        long lastShortcutBoostTime = BoostPrefs.loadLong("LAST_BOOSTED_TIME", 0);
        long currentTime = System.currentTimeMillis();
        // Cooldown of 60 × 1000 = 60,000 ms. Example: last boost at 1,000,000 and now 1,050,000
        // gives 1,050,000 < 1,060,000, so the else branch shows the boosted state without killing
        // anything.
        if (currentTime >= lastShortcutBoostTime + (60 * 1000)) {
            // Passing false only preloads; the ad is shown later by showAcceleratedResult or the
            // finish path.
            loadInterstitialAd(false);
            startStarAnimations();
            // The handler field is created only in this branch, and showAcceleratedResult, which
            // uses it, is reached only through the boost task started here.
            handler = new Handler();
            dotsRunnable = new Runnable() {
                @Override
                public void run() {
                    switch (dotsState) {
                        case 0:
                            acceleratingTextView.setText("Accelerating.");
                            dotsState = 1;
                            break;
                        case 1:
                            acceleratingTextView.setText("Accelerating..");
                            dotsState = 2;
                            break;
                        case 2:
                            acceleratingTextView.setText("Accelerating...");
                            dotsState = 0;
                            break;
                    }
                    // Reposts itself every second until showAcceleratedResult removes it.
                    handler.postDelayed(this, 1000);
                }
            };
            handler.postDelayed(dotsRunnable, 1000);
            boostTask = new BoostTask();
            // The task reports completion through onPostExecute, which starts the rocket sequence.
            boostTask.execute();

        } else {
            // Cooldown path: animations are skipped and finishScheduled blocks any later finish
            // animation.
            boostAnimationLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.VISIBLE);
            boostedTextView.setText("Your Device is Boosted!");
            finishScheduled = true;
        }

        getPackageManager();
        // The four icons are hidden in both branches before the ad loads.
        appLockerIcon1.setVisibility(View.GONE);
        appLockerIcon2.setVisibility(View.GONE);
        appLockerIcon3.setVisibility(View.GONE);
        appLockerIcon4.setVisibility(View.GONE);

        // Runs in both branches so the bottom layout gets an ad even when the boost was skipped.
        loadNativeAd();
    }

    /**
     * Runs on the main thread via updateAppLockerVisibility. When all three packages are present,
     * the whole container is hidden at once. Otherwise only the rows for installed packages go; if
     * appsLayout is null the per-row hiding is used even when all three are installed.
     */
    private void hideLayouts(boolean isAppLockerInstalled, boolean isGameBoosterInstalled, boolean isNetOptimizerInstalled) {
        if (isAppLockerInstalled && isGameBoosterInstalled && isNetOptimizerInstalled && appsLayout != null) {
            appsLayout.setVisibility(View.GONE);
            return;
        }
        if (isAppLockerInstalled)
            appLockerLayout.setVisibility(View.GONE);
        if (isGameBoosterInstalled)
            gameBoosterLayout.setVisibility(View.GONE);
        if (isNetOptimizerInstalled)
            netOptimizerLayout.setVisibility(View.GONE);
    }


    /**
     * Background kill work with analytics before and the rocket sequence after; the String result
     * is always null.
     */
    private class BoostTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(final String... param) {
            // The shared kill routine runs first, then a second root shell repeats force-stop for
            // the processes still running.
            killBackgroundApps(RalnoTorShortcutActivity.this);
            System.gc();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    // If su cannot be started, the IOException is caught below and the task
                    // returns null without waiting.
                    final Process process = Runtime.getRuntime().exec("su");
                    DataOutputStream os = new DataOutputStream(process.getOutputStream());
                    // The shell reads commands line by line from stdin, so every write ends with a
                    // newline.
                    os.writeBytes("adb shell\n");
                    os.flush();
                    ActivityManager am = (ActivityManager) RalnoTorShortcutActivity.this.getSystemService(Context.ACTIVITY_SERVICE);
                    try {
                        List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
                        // With a null process list nothing beyond the first line is written and
                        // the stream stays open.
                        if (procInfos != null) {
                            for (final ActivityManager.RunningAppProcessInfo runningAppProcessInfo : procInfos) {
                                if (isKillableApp(runningAppProcessInfo.processName)) {
                                    os.writeBytes("am force-stop " + runningAppProcessInfo.processName + "\n");
                                }
                            }
                            os.flush();
                            os.close();
                        }
                    } catch (Exception ignored) {
                    }
                    // Waits for the shell for up to a ten-second budget measured with nanoTime.
                    // exitValue throws IllegalThreadStateException while the process is still
                    // running, which triggers a sleep of at most 100 ms. Example: with 50,000,000
                    // ns left it sleeps min(50 + 1, 100) = 51 ms.
                    final long timeout = 10;
                    TimeUnit unit = TimeUnit.SECONDS;
                    long startTime = System.nanoTime();
                    long rem = unit.toNanos(timeout);
                    do {
                        try {
                            process.exitValue();
                        } catch (IllegalThreadStateException ex) {
                            if (rem > 0)
                                Thread.sleep(Math.min(TimeUnit.NANOSECONDS.toMillis(rem) + 1, 100));
                        }
                        // Recomputed from the fixed start time each pass, so sleep overshoot does
                        // not stretch the overall budget.
                        rem = unit.toNanos(timeout) - (System.nanoTime() - startTime);
                    } while (rem > 0);
                    return null;
                } catch (InterruptedException | IOException ex) {
                    ex.printStackTrace();
                }
            }
            return null;

        }

        /**
         * Runs on the main thread after doInBackground, so the view animations started from here
         * are on the UI thread.
         */
        @Override
        protected void onPostExecute(final String s) {
            super.onPostExecute(s);
            recordBoostTime();
        }

        @Override
        protected void onPreExecute() {
            // Logged before the background work begins, using the prefix fixed at construction.
            super.onPreExecute();
            BGNAnalytics.event(RalnoTorShortcutActivity.this, analyticsPrefix + "Boost_started").log();
        }
    }

    /**
     * Ends the boosting phase: it fades out the ellipse, stops the dots loop and plays the "go"
     * animation. When that animation ends it shows a ready interstitial, or else schedules the
     * finish one second later.
     */
    private void showAcceleratedResult() {
        ellipseAnimView.startAnimation(fadeOutFastAnim);
        handler.removeCallbacks(dotsRunnable);
        acceleratingTextView.setText("Accelerated");
        goAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!adShown && AdsManager.isInterstitialReady(RalnoTorShortcutActivity.this, AdUnitIds.interstitialId())) {
                    AdsManager.showInterstitial(RalnoTorShortcutActivity.this, AdUnitIds.interstitialId());
                    adShown = true;
                } else {
                    // postDelayed returns false when the main looper is exiting; the runnable then
                    // runs at once so the finish is still attempted.
                    if (!new Handler().postDelayed(delayedFinishRunnable, 1000)) {
                        delayedFinishRunnable.run();
                    }
                }
                acceleratingTextView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        // The listener is attached before the animation starts, so its end callback is not missed.
        acceleratingTextView.startAnimation(goAnim);

        completeAnimView.startAnimation(fadeInOnlyAnim);
    }


    /**
     * The result animation follows 1000 ms after the rocket starts flying off.
     */
    private void startRocketAnim(Handler handler) {
        rocketAnimView.startAnimation(rightToLeftAnim);
        handler.postDelayed(this::showAcceleratedResult, 1000);
    }

    /**
     * Adds a 3000 ms pause after the task finishes, so "Accelerated" appears about 4 seconds after
     * onPostExecute.
     */
    private void beginRocketAnimations() {
        Handler handler = new Handler();
        handler.postDelayed(() -> startRocketAnim(handler), 3000);
    }

    /**
     * With isAfterFinish false it only makes sure an interstitial is loaded or loading. With true
     * it shows a ready ad at once, or leaves pendingAdShow set so onReady shows it when loading
     * completes. The listener is set again on every call, and its onShown callback schedules the
     * finish.
     */
    private void loadInterstitialAd(boolean isAfterFinish) {
        pendingAdShow = isAfterFinish; // Reklam gösterimini beklemeye al
        AdsManager.InterstitialListener interstitialAdListener = new AdsManager.InterstitialListener() {
            @Override
            public void onFail(LoadAdError error) {
                Log.e("BoostShortcutActivity", "onFail: " + error);
            }

            @Override
            public void onReady(String adUnitId) {
                Log.i("BoostShortcutActivity", "onReady");
                // Shows only when the finish path asked for an ad and none has been shown yet; a
                // preload from onCreate just sits ready.
                if (pendingAdShow && !adShown) {
                    AdsManager.showInterstitial(RalnoTorShortcutActivity.this, adUnitId);
                    pendingAdShow = false;
                    adShown = true;
                }
            }

            @Override
            public void onDismiss() {
                Log.i("BoostShortcutActivity", "onDismiss");
            }

            @Override
            public void onShown() {
                Log.i("BoostShortcutActivity", "onShown");
                // An ad being on screen means the finish animation can be queued to run after it.
                pendingAdShow = false;
                if (!new Handler().postDelayed(delayedFinishRunnable, 1000)) {
                    delayedFinishRunnable.run();
                }
            }
        };
        AdsManager.setInterstitialListener(AdUnitIds.interstitialId(), interstitialAdListener);

        // Once an ad has been shown, later calls only replace the listener.
        if (!adShown) {
            if (AdsManager.isInterstitialReady(this, AdUnitIds.interstitialId()) && isAfterFinish) {
                AdsManager.showInterstitial(this, AdUnitIds.interstitialId());
                adShown = true;
            } else if (!AdsManager.isInterstitialLoading(this, AdUnitIds.interstitialId())) {
                AdsManager.loadInterstitial(this, AdUnitIds.interstitialId());
            }
        }
    }

    /**
     * Places a native ad in nativeAdsLayout through one of three paths: it reuses a view already
     * held, takes one the manager has ready, or requests a load and inserts the view in the
     * callback. A load failure leaves the layout unchanged.
     */
    private void loadNativeAd() {
        if (nativeAdView != null) {
            // A view with a parent cannot be added to another, so the held view is detached from
            // its old container first.
            if (nativeAdView.getParent() instanceof ViewManager) {
                ViewManager parentView = (ViewManager) nativeAdView.getParent();
                parentView.removeView(nativeAdView);
            }
            if (nativeAdsLayout != null) {
                try {
                    // Clearing the container keeps exactly one ad view inside it.
                    nativeAdsLayout.removeAllViews();
                } catch (Exception ignored) {
                }
                nativeAdsLayout.addView(nativeAdView);
                nativeAdsLayout.setVisibility(View.VISIBLE);
            }
        } else {
            if (AdsManager.isNativeAdReady(AdUnitIds.nativeId())) {
                nativeAdView = AdsManager.getNativeAdView(this, AdUnitIds.nativeId());
                if (nativeAdsLayout != null) {
                    try {
                        nativeAdsLayout.removeAllViews();
                    } catch (Exception ignored) {
                    }
                    nativeAdsLayout.addView(nativeAdView);
                    nativeAdsLayout.setVisibility(View.VISIBLE);
                }
            } else {
                AdsManager.loadNativeAd(this, AdUnitIds.nativeId(), new AdsManager.NativeAdListener() {
                    @Override
                    public void onNativeAdLoaded(NativeAd nativeAd) {
                        // The created view is kept in the field, so a later call takes the reuse
                        // branch.
                        nativeAdView = AdsManager.createNativeAdView(RalnoTorShortcutActivity.this, nativeAd);
                        if (nativeAdsLayout != null) {
                            try {
                                nativeAdsLayout.removeAllViews();
                            } catch (Exception ignored) {
                            }
                            nativeAdsLayout.addView(nativeAdView);
                            nativeAdsLayout.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onNativeAdFailed(int error) {
                    }

                    @Override
                    public void onNativeAdClicked() {
                    }
                });
            }
        }
    }

    /**
     * Starts the delayed rocket sequence and records the time that the one-minute cooldown in
     * onCreate checks.
     */
    private void recordBoostTime() {
        beginRocketAnimations();
        BoostPrefs.saveLong("LAST_BOOSTED_TIME", System.currentTimeMillis());
    }

    /**
     * Decides whether a package or process name may be stopped. A null name is never killable.
     * Names containing any of the listed substrings, the one exact launcher package, or names
     * matched by the protected list are excluded.
     */
    private static boolean isKillableApp(String packageName) {
        if (packageName == null)
            return false;

        return !packageName.contains("martianmode") &&
                !packageName.contains("valsalor") &&
                !packageName.contains("syvano") &&
                !packageName.equals("com.google.android.apps.nexuslauncher") &&
                !packageName.contains("mobi.bgn") &&
                !isInExcludedList(packageName);
    }

    /**
     * Three shared Animation instances drive eleven star views, so views using the same instance
     * move in step.
     */
    private void startStarAnimations() {
        rocketAnimView.startAnimation(leftToRightAnim);
        starAnimView.startAnimation(starAnim);
        star3AnimView.startAnimation(starAnim2);
        star5AnimView.startAnimation(starAnim3);
        star4AnimView.startAnimation(starAnim);
        star2AnimView.startAnimation(starAnim3);
        star6AnimView.startAnimation(starAnim);
        star7AnimView.startAnimation(starAnim2);
        star8AnimView.startAnimation(starAnim3);
        star9AnimView.startAnimation(starAnim);
        star10AnimView.startAnimation(starAnim2);
        star11AnimView.startAnimation(starAnim3);
    }

    /**
     * The application context is enough to inflate animations and does not tie them to this
     * activity's lifetime.
     */
    private void loadAnimations() {
        leftToRightAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scel_left_to_right);
        rightToLeftAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scel_right_to_left);
        starAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scel_right_left_star_anim);
        starAnim2 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scel_right_left_star_anim2);
        starAnim3 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scel_right_left_star_anim3);
        goAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scel_go_anim_with_scale);
        fadeInOnlyAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scel_fade_in_only);
        fadeInAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scel_fade_in);
        fadeOutFastAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scel_fade_out_fast);
    }

    /**
     * Builds a fixed list of package names; one entry appears twice, which only repeats it in the
     * list.
     */
    private void initSocialAppsList() {
        socialAppsList = new ArrayList<>();
        socialAppsList.add("com.whatsapp");
        socialAppsList.add("com.facebook.katana");
        socialAppsList.add("com.instagram.android");
        socialAppsList.add("com.snapchat.android");
        socialAppsList.add("com.facebook.orca");
        socialAppsList.add("org.telegram.messenger");
        socialAppsList.add("com.viber.voip");
        socialAppsList.add("com.android.vending");
        socialAppsList.add("com.twitter.android");
        socialAppsList.add("com.skype.raider");
        socialAppsList.add("jp.naver.line.android");
        socialAppsList.add("com.turkcell.bip");
        socialAppsList.add("com.google.android.apps.photos");
        socialAppsList.add("com.google.android.apps.messaging");
        socialAppsList.add("com.google.android.talk");
        socialAppsList.add("com.google.android.apps.fireball");
        socialAppsList.add("com.android.mms");
        socialAppsList.add("tv.periscope.android");
        socialAppsList.add("com.turkcell.bip");
        socialAppsList.add("com.estrongs.android.pop");
        socialAppsList.add("com.google.android.apps.plus");
        socialAppsList.add("com.tencent.mm");
        socialAppsList.add("com.sec.android.gallery3d");
        socialAppsList.add("com.sec.android.app.myfiles");
        socialAppsList.add("com.google.android.gm");
        socialAppsList.add("com.google.android.apps.tachyon");
    }

    /**
     * Each install button passes its own click event name, a second event name and a target
     * package to the interceptor. The privacy button and the app locker button target the same
     * package.
     */
    private void setupClickListeners() {
        protectSecurityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityInterceptor.handleInstallClick("Desktop_ABS_ALC_Install_click", "Desktop_ABS_ALC_ALLS", "com.martianmode.applock", RalnoTorShortcutActivity.this);
            }
        });

        appLockerDownloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityInterceptor.handleInstallClick("Desktop_ABS_AL_Install_click", "Desktop_ABS_AL_ALLS", "com.martianmode.applock", RalnoTorShortcutActivity.this);
            }
        });

        gameBoosterDownloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityInterceptor.handleInstallClick("Desktop_ABS_GB_Install_click", "Desktop_ABS_GB_GBLS", "com.valsalor.gamebooster3", RalnoTorShortcutActivity.this);
            }
        });

        dnsChangerDownloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityInterceptor.handleInstallClick("Desktop_ABS_NO_Install_click", "Desktop_ABS_NO_NOLS", "com.valsalor.netoptimizer", RalnoTorShortcutActivity.this);
            }
        });


        findViewById(R.id.helpButton).setOnClickListener(view -> {
            try {
                // Looked up by reflection at click time; if the class or its static
                // showPopup(Context, String) method is absent, the exception is printed and
                // nothing is shown.
                Class<?> clazz = Class.forName("com.valsalor.OptimizationPopup");
                Method method = clazz.getMethod("showPopup", Context.class, String.class);
                method.invoke(null, view.getContext(), "memory_boost");
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Binds every view field used elsewhere and then chooses how the promotion container is shown.
     * Premium users never see it. For everyone else, installed-package checks run asynchronously
     * and may hide individual rows afterwards.
     */
    private void bindViews() {
        protectSecurityButton = findViewById(R.id.protect_my_security_Button);
        privacyCardView = findViewById(R.id.your_privacy_CV);

        appLockerIcon1 = findViewById(R.id.ic1_appFragmentAppLocker_IV);
        appLockerIcon2 = findViewById(R.id.ic2_appFragmentAppLocker_IV);
        appLockerIcon3 = findViewById(R.id.ic3_appFragmentAppLocker_IV);
        appLockerIcon4 = findViewById(R.id.ic4_appFragmentAppLocker_IV);

        otherAppLockerLayout = findViewById(R.id.otherAppLockerLayout);
        TextView appCountTextView = findViewById(R.id.appAppLockerCount);

        appLockerDownloadButton = findViewById(R.id.appLockerDownload_storageCleanFinish_Button);
        gameBoosterDownloadButton = findViewById(R.id.gameBoosterDownload_storageCleanFinish_Button);
        dnsChangerDownloadButton = findViewById(R.id.dnsChangerDownload_storageCleanFinish_Button);
        bottomLayout = findViewById(R.id.memoryShortcut_bottomLayoutAfterAnim);
        nativeAdsLayout = findViewById(R.id.memoryShortcut_nativeAds);
        boostedTextView = findViewById(R.id.your_device_boosted_memoryShortcut_TV);
        gameBoosterLayout = findViewById(R.id.gameBoosterLayout);
        appLockerLayout = findViewById(R.id.appLockerLayout);
        netOptimizerLayout = findViewById(R.id.netOptimizerLayout);
        appsLayout = findViewById(R.id.appsLayout);

        rocketAnimView = findViewById(R.id.rocket_anim_boostShortcut_IV);
        starAnimView = findViewById(R.id.star_anim_boostShortcut_IV);
        star2AnimView = findViewById(R.id.star2_anim_boostShortcut_IV);
        star3AnimView = findViewById(R.id.star3_anim_boostShortcut_IV);
        star4AnimView = findViewById(R.id.star4_anim_boostShortcut_IV);
        star5AnimView = findViewById(R.id.star5_anim_boostShortcut_IV);
        star6AnimView = findViewById(R.id.star6_anim_boostShortcut_IV);
        star7AnimView = findViewById(R.id.star7_anim_boostShortcut_IV);
        star8AnimView = findViewById(R.id.star8_anim_boostShortcut_IV);
        star9AnimView = findViewById(R.id.star9_anim_boostShortcut_IV);
        star10AnimView = findViewById(R.id.star10_anim_boostShortcut_IV);
        star11AnimView = findViewById(R.id.star11_anim_boostShortcut_IV);
        acceleratingTextView = findViewById(R.id.accelearting_boostShortcut_TV);
        completeAnimView = findViewById(R.id.complete_anim_boostShortcut_IV);
        ellipseAnimView = findViewById(R.id.ellipse_boostShortcut_IV);
        boostAnimationLayout = findViewById(R.id.shortcutBoostanimationLayout);

        if (!PurchaseManager.isPremiumUnlocked())
            CollectionUtils.runAsync(this::updateAppLockerVisibility);
        else
            appsLayout.setVisibility(View.GONE);
    }

    private static boolean isSystemApp(ApplicationInfo app) {
        // FLAG_SYSTEM is a single bit, so any non-zero result of the mask means the app is on the
        // system image.
        return ((app.flags & ApplicationInfo.FLAG_SYSTEM) > 0);
    }

    /**
     * Does the three package lookups off the view code, then posts hideLayouts to the main looper
     * because it touches views.
     */
    private void updateAppLockerVisibility() {
        boolean isAppLockerInstalled = isPackageInstalled(this, "com.martianmode.applock");
        boolean isGameBoosterInstalled = isPackageInstalled(this, "com.valsalor.gamebooster3");
        boolean isNetOptimizerInstalled = isPackageInstalled(this, "com.valsalor.netoptimizer");
        new Handler(Looper.getMainLooper()).post(() -> hideLayouts(isAppLockerInstalled, isGameBoosterInstalled, isNetOptimizerInstalled));
    }

    /**
     * getApplicationInfo throws NameNotFoundException for a package that is absent, which maps to
     * false; its return value is not needed.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            PackageManager mPackageManager = context.getPackageManager();
            mPackageManager.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    /**
     * True when any protected entry contains the given name as a substring, so a short name can
     * match a longer entry. Returns false when the protected array is null.
     */
    private static boolean isInExcludedList(final String packageName) {
        final String[] excludedPackages = BoosterTask.protectedPackages;
        if (excludedPackages == null)
            return false;

        for (final String name : excludedPackages) {
            if (name.contains(packageName))
                return true;
        }
        return false;
    }

    /**
     * Stops other apps in stages. First it asks the activity manager to kill background processes
     * for each non-system, killable installed package. Next it sends am force-stop commands for
     * the running killable processes through a root shell. If that shell fails with an I/O,
     * interrupt or security error, it falls back to killProcess on those processes' pids.
     */
    public static void killBackgroundApps(final Context context)
    {
        final List<ApplicationInfo> packages;
        final ActivityManager activityManager = (ActivityManager) context.getSystemService (Context.ACTIVITY_SERVICE);
        final PackageManager pm = context.getPackageManager ();
        final ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo ();
        try
        {
            // Fetching memory info is wrapped so that any failure is only logged and the kill
            // passes still run.
            activityManager.getMemoryInfo(mi);
            final long availableMegs = mi.availMem;
            long getFreeRAMSizeInPercent = Math.round(availableMegs * 100.0 / mi.totalMem * 100.0);
        }
        catch (final Throwable t)
        {
            Log.e("BoostShortcutActivity", "Error while fetching memory info.", null);
        }

        // A failure listing installed apps leaves this list empty, so the per-package pass does
        // nothing.
        packages = new ArrayList<> ();
        try {
            packages.addAll(pm.getInstalledApplications(0));
        } catch (Exception e) {}

        for (final ApplicationInfo packageInfo : packages) {
            try {
                // System apps are skipped before the name filter is checked.
                if (!RalnoTorShortcutActivity.isSystemApp(packageInfo)
                        && isKillableApp(packageInfo.packageName)) {
                    Log.i("BoostShortcutActivity", "killing service " + packageInfo);
                    try
                    {
                        // killBackgroundProcesses needs the kill-background-processes permission;
                        // a SecurityException or other error is printed and the loop moves on.
                        activityManager.killBackgroundProcesses(packageInfo.packageName);
                    }
                    catch (final Exception e1)
                    {
                        e1.printStackTrace();
                    }
                    Log.i("BoostShortcutActivity", "killed service " + packageInfo);
                }
            } catch (Exception e) {
                final String msg = "Error while killing service " + packageInfo;
            }
        }

        // Root path: each killable running process gets its own force-stop line in the su shell.
        try
        {
            Process process = null;
            process = Runtime.getRuntime().exec("su");
            final DataOutputStream os = new DataOutputStream(process.getOutputStream());
            os.writeBytes("adb shell\n");
            os.flush();
            try {
                final List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
                if (procInfos != null) {
                    for (final ActivityManager.RunningAppProcessInfo runningAppProcessInfo : procInfos) {
                        if (isKillableApp(runningAppProcessInfo.processName)) {
                            os.writeBytes("am force-stop " + runningAppProcessInfo.processName + "\n");
                        }
                    }
                    os.flush();
                    os.close();
                }
            } catch (Exception exception) {
            }
            // Blocks until the shell exits; if su never ends, this call does not return.
            final int exitCode = process.waitFor();
            final String s = "Root exit code: " + exitCode;
        }
        catch (InterruptedException | IOException | SecurityException ex)
        {
            ex.printStackTrace();
            // Fallback when su fails, using the same killable filter with process-level kills by
            // pid.
            List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
            if(procInfos != null){
                for (final ActivityManager.RunningAppProcessInfo runningAppProcessInfo : procInfos) {
                    if (isKillableApp(runningAppProcessInfo.processName)) {
                        try {
                            // Each kill is wrapped so that a failure for one pid does not stop the
                            // loop.
                            android.os.Process.killProcess(runningAppProcessInfo.pid);
                        } catch (Throwable ignored) {
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The privacy card is hidden both when the screen pauses and when it resumes.
        privacyCardView.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        privacyCardView.setVisibility(View.GONE);
    }

    /**
     * Guarded by finishScheduled, so the finish animation is queued at most once; the extra second
     * comes on top of any delay already used by the caller.
     */
    private void scheduleFinish() {
        if (!finishScheduled) {
            new Handler().postDelayed(this::playFinishAnimation, 1000);
            finishScheduled = true;
        }
    }

    /**
     * Swaps the boost animation for the bottom layout. When the fade-in ends, it asks for an
     * interstitial with isAfterFinish true and logs the view event. That request shows nothing if
     * an ad was already shown.
     */
    private void playFinishAnimation() {
        boostAnimationLayout.startAnimation(fadeOutFastAnim);
        bottomLayout.startAnimation(fadeInAnim);
        // Made visible here because the cooldown branch is the only other place that shows the
        // bottom layout.
        bottomLayout.setVisibility(View.VISIBLE);
        fadeInAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Called only after the bottom layout is fully faded in, so any interstitial opens
                // over the final screen.
                loadInterstitialAd(true);
                BGNAnalytics.event(RalnoTorShortcutActivity.this, analyticsPrefix + "ABS_view")
                        .log();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }
}
