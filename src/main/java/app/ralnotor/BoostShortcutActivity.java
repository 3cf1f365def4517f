/*
 * Runs a one-screen memory boost. onCreate checks a one-minute cooldown kept through BoostPrefs;
 * once it has passed, it starts star animations, a cycling dots label and a BoostTask that kills
 * other apps' background processes off the main thread. When the task ends, timed steps on the
 * main thread follow: the rocket after 3 s, the result 1 s later, then an interstitial or
 * finishRunnable, whose fade-in reveals the bottom layout. The flags interstitialShown and
 * boostScheduled make showAdWithCallback and the fade-in happen at most once. Install cards and a
 * native ad fill the bottom layout.
 */
package app.ralnotor;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.cardview.widget.CardView;

import com.syvano.analytics.BGNAnalytics;
import com.syvano.core.BaseActivity;
import com.syvano.purchases.PurchaseManager;
import com.valsalor.OptimizationPopup;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import mobi.bgn.launcher.R;

import app.util2.CollectionUtils;

import com.valsalor.StartTurboCleanerActivity;

import ads.AdListener;
import ads.AdLoadCallback;
import ads.AdManager;

import app.boost.BoosterTask;
import app.util.Pair2;
import com.valsalor.config.ads.AdUnitIds;

public class BoostShortcutActivity extends BaseActivity {

    /**
     * Cycles 0, 1, 2, 0 and picks which dotted label dotsRunnable writes next, so the text shows
     * one, two, then three dots.
     */
    private int animationStep = 0;
    /**
     * Evaluated once, when the activity object is constructed, from a static flag; it prefixes
     * analytics events, so with the flag set the view event is "Desktop_ABS_view", otherwise
     * "Desktop_SearchBar_ABS_view".
     */
    private String analyticsPrefix = StartTurboCleanerActivity.isCleanerActive ? "Desktop_" : "Desktop_SearchBar_";

    private Animation fadeInOnlyAnim;
    private Animation fadeInLayoutAnim; // For bottom layout fade in
    private Animation fadeOutAnim;      // For fade out
    private Animation leftToRightAnim;
    private Animation rightToLeftAnim;
    private Animation starAnim1;
    private Animation starAnim2;
    private Animation starAnim3;
    private Animation goAnim;

    private AppCompatButton protectButton;
    private ViewGroup adContainer;
    private LinearLayout otherAppLockerLayout;
    private TextView appLockerCount;
    private ImageView lockIcon1;
    private CardView privacyCard;
    private BoostTask boostTask;
    private ImageView ellipseImage;
    private ImageView rocketImage;
    private ImageView completeImage;
    private ImageView lockIcon2;
    private ImageView lockIcon3;
    private Button dnsChangerButton;
    private ImageView lockIcon4;
    private Button gameBoosterButton;
    private LinearLayout bottomLayout;
    private Button appLockerButton;
    private FrameLayout nativeAdsLayout;
    private TextView boostedText;
    private FrameLayout appsLayout;
    private LinearLayout gameBoosterLayout;
    private LinearLayout appLockerLayout;
    private LinearLayout netOptimizerLayout;

    // Interstitial flags and dots animation handler
    private boolean interstitialShown = false;
    /**
     * Set from showInterstitial's argument; the listener's onClicked shows an ad only while this
     * is true and no interstitial has been shown yet.
     */
    private boolean awaitingReady = false;
    /**
     * Created only on the boost branch of onCreate; showAcceleratedResult uses it to cancel
     * dotsRunnable, and that method is reached only through BoostTask on the same branch.
     */
    private Handler handler;
    private Runnable dotsRunnable;

    private ImageView starImage1, starImage2, starImage3, starImage4, starImage5, starImage6, starImage7, starImage8, starImage9, starImage10, starImage11;
    private TextView acceleratingText;
    private LinearLayout boostAnimationLayout;
    private ArrayList<String> socialPackages;

    /**
     * Makes scheduleInterstitial post its fade-in only once; onCreate sets it up front on the
     * cooldown branch, so the fade-in never runs there.
     */
    private boolean boostScheduled = false;

    /**
     * Each of the four install buttons hands an event name, a second label and a package name to
     * ActivityInterceptor.handleInstallClick; protectButton and appLockerButton pass the same
     * package with different labels.
     */
    private void setupClickListeners() {
        protectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityInterceptor.handleInstallClick( "Desktop_ABS_ALC_Install_click", "Desktop_ABS_ALC_ALLS", "com.martianmode.applock", BoostShortcutActivity.this);
            }
        });

        appLockerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityInterceptor.handleInstallClick( "Desktop_ABS_AL_Install_click", "Desktop_ABS_AL_ALLS", "com.martianmode.applock", BoostShortcutActivity.this);
            }
        });

        gameBoosterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityInterceptor.handleInstallClick( "Desktop_ABS_GB_Install_click", "Desktop_ABS_GB_GBLS", "com.exampledev.gamebooster3", BoostShortcutActivity.this);
            }
        });

        dnsChangerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityInterceptor.handleInstallClick( "Desktop_ABS_NO_Install_click", "Desktop_ABS_NO_NOLS", "com.exampledev.netoptimizer", BoostShortcutActivity.this);
            }
        });

        findViewById(R.id.helpButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // showPopup is looked up and called through reflection as a static method with the
                // view's context and "memory_boost"; a missing method or anything it throws is
                // printed and ignored, so a tap never crashes the screen.
                try {
                    OptimizationPopup.class.getMethod("showPopup", Context.class, String.class)
                            .invoke(null, view.getContext(), "memory_boost");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Must run after setContentView, since every lookup resolves against the inflated layout; the
     * final block decides whether the promotional cards are shown at all.
     */
    private void bindViews() {
        protectButton = findViewById(R.id.protect_my_security_Button);
        privacyCard = findViewById(R.id.your_privacy_CV);
        lockIcon1 = findViewById(R.id.ic1_appFragmentAppLocker_IV);
        lockIcon2 = findViewById(R.id.ic2_appFragmentAppLocker_IV);
        lockIcon3 = findViewById(R.id.ic3_appFragmentAppLocker_IV);
        lockIcon4 = findViewById(R.id.ic4_appFragmentAppLocker_IV);
        otherAppLockerLayout = findViewById(R.id.otherAppLockerLayout);
        appLockerCount = findViewById(R.id.appAppLockerCount);
        appLockerButton = findViewById(R.id.appLockerDownload_storageCleanFinish_Button);
        gameBoosterButton = findViewById(R.id.gameBoosterDownload_storageCleanFinish_Button);
        dnsChangerButton = findViewById(R.id.dnsChangerDownload_storageCleanFinish_Button);
        bottomLayout = findViewById(R.id.memoryShortcut_bottomLayoutAfterAnim);
        nativeAdsLayout = findViewById(R.id.memoryShortcut_nativeAds);
        boostedText = findViewById(R.id.your_device_boosted_memoryShortcut_TV);

        gameBoosterLayout = findViewById(R.id.gameBoosterLayout);
        appLockerLayout = findViewById(R.id.appLockerLayout);
        netOptimizerLayout = findViewById(R.id.netOptimizerLayout);
        appsLayout = findViewById(R.id.appsLayout);
        rocketImage = findViewById(R.id.rocket_anim_boostShortcut_IV);
        starImage1 = findViewById(R.id.star_anim_boostShortcut_IV);
        starImage2 = findViewById(R.id.star2_anim_boostShortcut_IV);
        starImage3 = findViewById(R.id.star3_anim_boostShortcut_IV);
        starImage4 = findViewById(R.id.star4_anim_boostShortcut_IV);
        starImage5 = findViewById(R.id.star5_anim_boostShortcut_IV);
        starImage6 = findViewById(R.id.star6_anim_boostShortcut_IV);
        starImage7 = findViewById(R.id.star7_anim_boostShortcut_IV);
        starImage8 = findViewById(R.id.star8_anim_boostShortcut_IV);
        starImage9 = findViewById(R.id.star9_anim_boostShortcut_IV);
        starImage10 = findViewById(R.id.star10_anim_boostShortcut_IV);
        starImage11 = findViewById(R.id.star11_anim_boostShortcut_IV);
        acceleratingText = findViewById(R.id.accelearting_boostShortcut_TV);
        completeImage = findViewById(R.id.complete_anim_boostShortcut_IV);
        ellipseImage = findViewById(R.id.ellipse_boostShortcut_IV);
        boostAnimationLayout = findViewById(R.id.shortcutBoostanimationLayout);

        // Premium users never see the app cards; otherwise the installed-package checks run
        // through CollectionUtils.runAsync so they stay off the UI thread.
        if (PurchaseManager.isPremiumUnlocked()) {
            appsLayout.setVisibility(View.GONE);
        } else {
            CollectionUtils.runAsync(this::updateCardVisibility);
        }
    }

    /**
     * The match runs from the protected entry toward the argument: pkg.contains(s), so s "a.b"
     * matches an entry "a.b.c", but s "a.b.c" does not match an entry "a.b". A null list protects
     * nothing.
     */
    private static boolean isInExcludeList(String s) {
        String[] protectedPackages = BoosterTask.protectedPackages;
        if (protectedPackages == null) {
            return false;
        }
        for (String pkg : protectedPackages) {
            if (pkg.contains(s)) {
                return true;
            }
        }
        return false;
    }

    public static void boostMemory(Context context){
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        PackageManager pm = context.getPackageManager();
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        // Failure to read memory info is only logged; the kill steps below run either way.
        try {
            activityManager.getMemoryInfo(memoryInfo);
            Math.round(memoryInfo.availMem * 100.0 / memoryInfo.totalMem * 100.0);
        } catch (Throwable e) {
            Log.e("BoostShortcutActivity", "Error while fetching memory info.", null);
        }

        List<ApplicationInfo> packages = new ArrayList<>();
        // If listing installed applications throws, the list stays empty and the kill loop below
        // does nothing.
        try {
            packages.addAll(pm.getInstalledApplications(0));
        } catch (Exception e) {
            //Cannot load applications
        }

        for (ApplicationInfo packageInfo : packages) {
            try {
                // Only packages without the system flag that pass isKillable are handed to
                // killBackgroundProcesses; the outer catch keeps one bad entry from ending the
                // loop over the rest.
                if (!isSystemApp(packageInfo) && isKillable(packageInfo.packageName)) {
                    Log.i("BoostShortcutActivity", "killing service " + packageInfo);
                    try {
                        activityManager.killBackgroundProcesses(packageInfo.packageName);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Log.i("BoostShortcutActivity", "killed service " +
                            packageInfo);
                }
            } catch (Exception e) {
                StringBuilder exceptionContents = new StringBuilder();
                exceptionContents.append("Error while killing service ");
                exceptionContents.append(packageInfo);
            }
        }

        try {
            // exec("su") throws IOException when no su binary can be started, which sends control
            // to the catch below and its direct killProcess fallback; otherwise commands are
            // written to the shell's standard input.
            Process su = Runtime.getRuntime().exec("su");
            DataOutputStream outputStream = new DataOutputStream(su.getOutputStream());
            outputStream.writeBytes("adb shell\n");
            outputStream.flush();

            try {
                List<ActivityManager.RunningAppProcessInfo> mProcesses = activityManager.getRunningAppProcesses();
                // The stream is flushed and closed only when a process list came back; any failure
                // while writing is swallowed and the code still waits for the shell.
                if (mProcesses != null) {
                    for (ActivityManager.RunningAppProcessInfo process : mProcesses) {
                        if (isKillable(process.processName)) {
                            String processName = process.processName;
                            outputStream.writeBytes("am force-stop " + processName + "\n");
                        }
                    }
                    outputStream.flush();
                    outputStream.close();
                }
            } catch (Exception ex) {
            }

            // Blocks this thread until the root shell exits; an interruption also lands in the
            // fallback catch.
            int exitCode = su.waitFor();
            StringBuilder exceptionContents = new StringBuilder();
            exceptionContents.append("Root exit code: ");
            exceptionContents.append(exitCode);
        } catch (InterruptedException | IOException | SecurityException e) {
            e.printStackTrace();

            // Without root, kill the processes directly
            List<ActivityManager.RunningAppProcessInfo> mProcesses = activityManager.getRunningAppProcesses();
            if (mProcesses != null) {
                for (ActivityManager.RunningAppProcessInfo process : mProcesses) {
                    if (isKillable(process.processName)) {
                        try {
                            int pid = process.pid;
                            android.os.Process.killProcess(pid);
                        } catch (Throwable e2) {
                        }
                    }
                }
            }
        }

    }

    /**
     * When all three are installed and appsLayout exists, the whole container is hidden and the
     * per-card checks are skipped. Otherwise each installed app's card is hidden alone: with only
     * the game booster installed, just gameBoosterLayout goes.
     */
    private void hideAppCards(boolean appLockerInstalled, boolean gameBoosterInstalled, boolean netOptimizerInstalled) {
        if (appLockerInstalled && gameBoosterInstalled && netOptimizerInstalled) {
            if (appsLayout != null) {
                appsLayout.setVisibility(View.GONE);
                return;
            }
        }

        if (appLockerInstalled) {
            appLockerLayout.setVisibility(View.GONE);
        }
        if (gameBoosterInstalled) {
            gameBoosterLayout.setVisibility(View.GONE);
        }
        if (netOptimizerInstalled) {
            netOptimizerLayout.setVisibility(View.GONE);
        }
    }


    /**
     * Runs on a background thread from bindViews; the three package lookups happen there, and the
     * view changes are posted to the main looper because views may only be touched on the UI
     * thread.
     */
    private void updateCardVisibility() {
        boolean isAppLockerInstalled = isPackageInstalled(this, "com.martianmode.applock");
        boolean isGameBoosterInstalled = isPackageInstalled(this, "com.exampledev.gamebooster3");
        boolean isNetOptimizerInstalled = isPackageInstalled(this, "com.exampledev.netoptimizer");

        new Handler(Looper.getMainLooper()).post(() -> hideAppCards(isAppLockerInstalled, isGameBoosterInstalled, isNetOptimizerInstalled));
    }

    /**
     * Fades the boost layout out and the bottom layout in. The listener is attached right after
     * the animation starts, which still catches its end; there it asks for an interstitial with
     * shouldShow true and logs the view event.
     */
    private void startFadeInAnimation() {
        boostAnimationLayout.startAnimation(fadeOutAnim);
        bottomLayout.startAnimation(fadeInLayoutAnim);
        bottomLayout.setVisibility(View.VISIBLE);

        fadeInLayoutAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                showInterstitial(true);
                BGNAnalytics.event(BoostShortcutActivity.this, analyticsPrefix + "ABS_view").log();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
    }

    /**
     * The first call posts the fade-in 1000 ms later; later calls do nothing. new Handler() binds
     * to the calling thread's looper, and the callers here run on the main thread.
     */
    private void scheduleInterstitial() {
        if (!boostScheduled) {
            new Handler().postDelayed(() -> {
                startFadeInAnimation();
            }, 1000);
            boostScheduled = true;
        }
    }

    /**
     * Removing dotsRunnable is needed first; otherwise its next tick, within a second, would
     * overwrite "Accelerated" with a dotted label. The go animation's end then either shows the
     * interstitial or continues through finishRunnable.
     */
    private void showAcceleratedResult() {
        ellipseImage.startAnimation(fadeOutAnim);
        handler.removeCallbacks(dotsRunnable);
        acceleratingText.setText("Accelerated");

        // Attached before goAnim starts below, so its end is always delivered to this listener.
        goAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }
            @Override
            public void onAnimationEnd(Animation animation) {
                if (!interstitialShown && AdManager.isAdShowing(BoostShortcutActivity.this,
                        AdUnitIds.interstitialId())) {
                    AdManager.showAdWithCallback(BoostShortcutActivity.this,
                            AdUnitIds.interstitialId());
                    interstitialShown = true;
                } else {
                    // If no ad is ready, continue after 1 second
                    if (!new Handler().postDelayed(finishRunnable, 1000)) {
                        finishRunnable.run();
                    }
                }
                acceleratingText.setVisibility(View.GONE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) { }
        });
        acceleratingText.startAnimation(goAnim);
        completeImage.startAnimation(fadeInOnlyAnim);
    }

    /**
     * Plays the rocket's exit animation and posts the result step 1000 ms later on the same
     * handler the caller used.
     */
    private void startRocketAnimation(Handler handler) {
        rocketImage.startAnimation(rightToLeftAnim);
        handler.postDelayed(this::showAcceleratedResult, 1000);
    }

    /**
     * Registers a listener for the interstitial unit, then, if no interstitial has been shown,
     * shows one when AdManager.isAdShowing is true and shouldShow is set. With shouldShow false,
     * as in onCreate, only the listener and the showAd branch apply, so awaitingReady stays false
     * and onClicked will not show one.
     */
    private void showInterstitial(boolean shouldShow) {
        awaitingReady = shouldShow;
        AdListener adListener = new AdListener() {
            @Override
            public void onClicked(String adUnitId) {
                Log.i("BoostShortcutActivity", "onReady");
                if (awaitingReady && !interstitialShown) {
                    AdManager.showAdWithCallback(BoostShortcutActivity.this, adUnitId);
                    awaitingReady = false;
                    interstitialShown = true;
                }
            }

            @Override
            public void onOpened() {
                Log.i("BoostShortcutActivity", "onDismiss");
            }

            // After the ad completes, waiting stops and the flow continues to finishRunnable 1000
            // ms later, with the same run-now fallback when posting fails.
            @Override
            public void onCompleted() {
                Log.i("BoostShortcutActivity", "onShown");
                awaitingReady = false;
                if (!new Handler().postDelayed(finishRunnable, 1000)) {
                    finishRunnable.run();
                }
            }

            @Override
            public void onFailed(@Nullable String message) {
                Log.e("BoostShortcutActivity", "onFail: " + message);
            }
        };
        AdManager.setListener(AdUnitIds.interstitialId(), adListener);

        if (!interstitialShown) {
            if (AdManager.isAdShowing(this, AdUnitIds.interstitialId()) && shouldShow) {
                AdManager.showAdWithCallback(BoostShortcutActivity.this, AdUnitIds.interstitialId());
                interstitialShown = true;
            } else if (!AdManager.canShowAd(BoostShortcutActivity.this, AdUnitIds.interstitialId())) {
                AdManager.showAd(BoostShortcutActivity.this, AdUnitIds.interstitialId());
            }
        }
    }

    /**
     * Three cases: an existing container is moved into nativeAdsLayout; otherwise an available ad
     * is built at once; otherwise a load is requested and the view is built in onResult. A null
     * container leaves the layout untouched.
     */
    private void loadNativeAd() {
        if (adContainer != null) {
            // A view can have only one parent, and addView throws IllegalStateException otherwise,
            // so the container is first removed from wherever it sits.
            if (adContainer.getParent() instanceof ViewManager) {
                ((ViewManager)adContainer.getParent()).removeView(adContainer);
            }
            if (nativeAdsLayout != null) {
                try {
                    nativeAdsLayout.removeAllViews();
                } catch (Exception e) { }
                nativeAdsLayout.addView(adContainer);
                nativeAdsLayout.setVisibility(View.VISIBLE);
            }
        } else {
            // Get the ad unit id for display, preloading, and callback loading.
            String adUnitId = AdUnitIds.nativeAdId();

            // Check if an ad is already available for display.
            if (AdManager.isAdAvailable(adUnitId)) {
                // Ad is already loaded; show it immediately.
                adContainer = (ViewGroup) AdManager.loadNativeAdUnit(BoostShortcutActivity.this, adUnitId)
                        .map(Pair2::getSecond)
                        .orElse(null);
                if (nativeAdsLayout != null && adContainer != null) {
                    try {
                        nativeAdsLayout.removeAllViews();
                    } catch (Exception e) { }
                    nativeAdsLayout.addView(adContainer);
                    nativeAdsLayout.setVisibility(View.VISIBLE);
                }
            } else {
                // Ad not available; trigger the callback-based load.
                AdManager.loadWithCallback(
                        BoostShortcutActivity.this,
                        AdUnitIds.nativeAdId(),
                        new AdLoadCallback() {
                            @Override
                            public void onResult(Object nativeAd) {
                                // adUnitId is captured from the enclosing method; a failed build
                                // maps to null and nothing is added.
                                adContainer = (ViewGroup) AdManager.loadNativeAd(BoostShortcutActivity.this, nativeAd, adUnitId)
                                        .map(Pair2::getSecond)
                                        .orElse(null);
                                if (nativeAdsLayout != null && adContainer != null) {
                                    try {
                                        nativeAdsLayout.removeAllViews();
                                    } catch (Exception e) { }
                                    nativeAdsLayout.addView(adContainer);
                                    nativeAdsLayout.setVisibility(View.VISIBLE);
                                }
                            }

                            @Override
                            public void onLoaded() { }

                            @Override
                            public void onError(@Nullable String s) { }
                        }
                );
            }
        }
    }

    /**
     * Posts the rocket step 3000 ms later and saves now as the last boost time, which onCreate
     * compares against the 60000 ms cooldown on the next open.
     */
    private void onBoostFinished() {
        final Handler handler2 = new Handler();
        handler2.postDelayed(() -> startRocketAnimation(handler2), 3000);
        BoostPrefs.saveLong("LAST_BOOSTED_TIME", System.currentTimeMillis());
    }

    /**
     * Null names are refused. A name is killable only if it contains none of the fixed substrings,
     * is not the one launcher package matched exactly, and has no protected entry containing it.
     */
    private static boolean isKillable(String processName) {
        if (processName == null) return false;
        return (!processName.contains("martianmode") && !processName.contains("exampledev") && !processName.contains("syvano") &&
                !processName.equals("com.google.android.apps.nexuslauncher") && !processName.contains("mobi.bgn") && !isInExcludeList(processName));
    }

    /**
     * Three star animations are shared among eleven stars; one Animation object started on several
     * views drives them all from the same timing.
     */
    private void startStarAnimations() {
        rocketImage.startAnimation(leftToRightAnim);
        starImage1.startAnimation(starAnim1);
        starImage3.startAnimation(starAnim2);
        starImage5.startAnimation(starAnim3);
        starImage4.startAnimation(starAnim1);
        starImage2.startAnimation(starAnim3);
        starImage6.startAnimation(starAnim1);
        starImage7.startAnimation(starAnim2);
        starImage8.startAnimation(starAnim3);
        starImage9.startAnimation(starAnim1);
        starImage10.startAnimation(starAnim2);
        starImage11.startAnimation(starAnim3);
    }

    /**
     * Must run before any start call, since the animation fields are null until this loads them;
     * the application context is used for loading.
     */
    private void loadAnimations() {
        leftToRightAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scel_left_to_right);
        rightToLeftAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scel_right_to_left);
        starAnim1 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scel_right_left_star_anim);
        starAnim2 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scel_right_left_star_anim2);
        starAnim3 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scel_right_left_star_anim3);
        goAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scel_go_anim_with_scale);
        fadeInOnlyAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scel_fade_in_only);
        fadeInLayoutAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scel_fade_in); // for bottom layout
        fadeOutAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scel_fade_out_fast);
    }

    private void populateSocialPackages() {
        socialPackages = new ArrayList<>();
        socialPackages.add("com.whatsapp");
        socialPackages.add("com.facebook.katana");
        socialPackages.add("com.instagram.android");
        socialPackages.add("com.snapchat.android");
        socialPackages.add("com.facebook.orca");
        socialPackages.add("org.telegram.messenger");
        socialPackages.add("com.viber.voip");
        socialPackages.add("com.android.vending");
        socialPackages.add("com.twitter.android");
        socialPackages.add("com.skype.raider");
        socialPackages.add("jp.naver.line.android");
        socialPackages.add("com.turkcell.bip");
        socialPackages.add("com.google.android.apps.photos");
        socialPackages.add("com.google.android.apps.messaging");
        socialPackages.add("com.google.android.talk");
        socialPackages.add("com.google.android.apps.fireball");
        socialPackages.add("com.android.mms");
        socialPackages.add("tv.periscope.android");
        socialPackages.add("com.turkcell.bip");
        socialPackages.add("com.estrongs.android.pop");
        socialPackages.add("com.google.android.apps.plus");
        socialPackages.add("com.tencent.mm");
        socialPackages.add("com.sec.android.gallery3d");
        socialPackages.add("com.sec.android.app.myfiles");
        socialPackages.add("com.google.android.gm");
        socialPackages.add("com.google.android.apps.tachyon");
    }

    /**
     * Order matters: views are bound before anything touches them, animations load before they
     * start, and BoostPrefs.initialize must precede loadLong.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scel_activity_memory_boost_shortcut);

        bindViews();
        loadAnimations();
        populateSocialPackages();
        setupClickListeners();

        BoostPrefs.initialize(this);
        long lastTime = BoostPrefs.loadLong("LAST_BOOSTED_TIME", 0L);
        // Boosts only when at least 60000 ms have passed since the last boost. Example: with last
        // 1,000,000 and now 1,050,000, 1,050,000 is less than 1,060,000, so the cooldown branch
        // runs; with no saved time the default 0 always lets the boost run.
        if (System.currentTimeMillis() >= lastTime + 60000) {
            // Registers the interstitial listener without asking to show, so an ad can be prepared
            // while the animation plays.
            showInterstitial(false);
            startStarAnimations();
            handler = new Handler();

            dotsRunnable = new Runnable() {
                @Override
                public void run() {
                    switch (animationStep) {
                        case 0:
                            acceleratingText.setText("Accelerating.");
                            animationStep = 1;
                            break;
                        case 1:
                            acceleratingText.setText("Accelerating..");
                            animationStep = 2;
                            break;
                        case 2:
                            acceleratingText.setText("Accelerating...");
                            animationStep = 0;
                            break;
                    }
                    // Each run reposts itself, so the label changes every second until
                    // showAcceleratedResult removes it.
                    handler.postDelayed(this, 1000);
                }
            };

            handler.postDelayed(dotsRunnable, 1000);
            // Runs doInBackground on a worker thread; an empty array is passed because the task
            // reads no parameters.
            boostTask = (BoostTask) new BoostTask().execute(new String[0]);

        } else {
            // On cooldown, the animation is skipped and the finished state shows at once.
            boostAnimationLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.VISIBLE);
            boostedText.setText("Your Device is Boosted!");
            boostScheduled = true;
        }
        getPackageManager();
        // All four lock icons are hidden on both branches.
        lockIcon1.setVisibility(View.GONE);
        lockIcon2.setVisibility(View.GONE);
        lockIcon3.setVisibility(View.GONE);
        lockIcon4.setVisibility(View.GONE);
        // Runs on both branches, so the bottom layout gets a native ad whether or not a boost took
        // place.
        loadNativeAd();
    }

    /**
     * Initialised with the object, before onCreate, so every listener that posts it finds it set;
     * it only forwards to scheduleInterstitial.
     */
    private final Runnable finishRunnable = () -> {
        scheduleInterstitial();
    };

    @Override
    protected void onPause() {
        super.onPause();
        // The privacy card is hidden on both pause and resume, so it stays hidden whenever the
        // screen comes back.
        privacyCard.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        privacyCard.setVisibility(View.GONE);
    }

    /**
     * onPreExecute logs the start and onPostExecute starts the timed result chain, both on the
     * main thread; only doInBackground runs on the worker thread.
     */
    private class BoostTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPostExecute(String aVoid) {
            super.onPostExecute(aVoid);
            onBoostFinished();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            BGNAnalytics.event(BoostShortcutActivity.this, analyticsPrefix + "Boost_started").log();
        }

        @Override
        protected String doInBackground(String... params) {
            // Three passes: boostMemory, which includes its own root attempt and fallback; a
            // request for garbage collection; then a second root force-stop pass over the running
            // processes.
            BoostShortcutActivity.boostMemory(BoostShortcutActivity.this);
            System.gc();
            try {
                Process su = Runtime.getRuntime().exec("su");
                DataOutputStream outputStream = new DataOutputStream(su.getOutputStream());

                outputStream.writeBytes("adb shell\n");
                outputStream.flush();
                ActivityManager activityManager = (ActivityManager) BoostShortcutActivity.this.getSystemService(Context.ACTIVITY_SERVICE);

                try {
                    List<ActivityManager.RunningAppProcessInfo> mProcesses = activityManager.getRunningAppProcesses();
                    if (mProcesses != null) {
                        for (ActivityManager.RunningAppProcessInfo process : mProcesses) {
                            if (isKillable(process.processName)) {
                                String processName = process.processName;
                                outputStream.writeBytes("am force-stop " + processName + "\n");
                            }
                        }
                        outputStream.flush();
                        outputStream.close();
                    }
                } catch (Exception e) {
                }

                // The wait is capped at 10 seconds, so a shell that never exits cannot hold the
                // worker and delay onPostExecute forever.
                su.waitFor(10, TimeUnit.SECONDS);
            } catch (InterruptedException | IOException e) {
                e.printStackTrace();
            }
            // The result is always null; onPostExecute ignores its argument.
            return null;
        }
    }

    /**
     * getApplicationInfo throws NameNotFoundException for a package that is not installed, which
     * maps to false; any other exception propagates.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * True when the FLAG_SYSTEM bit is set in the application's flags.
     */
    private static boolean isSystemApp(ApplicationInfo packageInfo) {
        return (packageInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }
}
