/*
 * Runs a full-screen boost or clean animation configured by intent extras, then shows a result
 * screen and, for non-premium users, an interstitial and a native ad. Progress moves through
 * animationState 0 to 4: loop animation, end animation with the second text, crossfade to the
 * result text, result with background animation and layout shift, and finally the native ad faded
 * in. Steps that touch views go through runOrQueue, which runs them at once while resumed and
 * otherwise parks them in pendingTasks until onResume drains the queue in order. animationState is
 * saved under "progress", and on recreation restoreState jumps straight to the saved step, reusing
 * the static cachedNativeAd.
 */
package app.boost;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;
import androidx.annotation.StringRes;
import androidx.annotation.StyleRes;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.widget.ImageViewCompat;
import androidx.percentlayout.widget.PercentLayoutHelper;
import androidx.percentlayout.widget.PercentRelativeLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.syvano.analytics.BGNAnalytics;
import com.syvano.core.BaseActivity;
import com.syvano.purchases.PurchaseManager;
import com.valsalor.OptimizationPopup;
import com.valsalor.views.AnimatedTextView;

import com.valsalor.config.ads.AdUnitIds;

import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import app.util2.ViewUtils;
import app.util.Pair2;

import app.util2.DeferredTask;

import ads.AdLoadCallback;
import ads.AdManager;

import mobi.bgn.launcher.R;

public abstract class BoostAnimationBaseActivity extends BaseActivity implements AnimationEventListener {

    /**
     * Static, so it outlives the activity; set to true once showResult has run.
     */
    public static boolean animationViewed = false;
    /**
     * Static copy of the scan index extra: 1 selects clean ad units and AltAdConfig, 0 the plain
     * boost task, and -1 is rejected.
     */
    public static int scanIndex = -1;

    // Const values
    private final Queue<DeferredTask> pendingTasks = new ConcurrentLinkedQueue<>();
    /**
     * Main-looper handler used only for the delayed interstitial post; onPause clears all of its
     * callbacks.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // Resources
    private String adPlacement, adPlacementAfter;
    /**
     * eventPrefix builds the LS_<prefix>_click and _started events, afterViewEventPrefix the _view
     * event.
     */
    private String eventPrefix, afterViewEventPrefix;
    /**
     * Exactly four raw ids in order: portrait background, landscape background, loop and end
     * animation.
     */
    @RawRes
    private int[] animationIds;
    /**
     * Exactly three string ids: initial text, text swapped in with the end animation, and result
     * text.
     */
    @StringRes
    private int[] textIds;

    /**
     * Null until startBoostTask creates one, and stays null for any scan index other than 0 or 1.
     */
    @Nullable
    private BoosterTask boostTask;
    /**
     * Static so a loaded native ad survives configuration changes; onDestroy clears it only when
     * the destroy is not a configuration change.
     */
    private static Object cachedNativeAd;
    @StyleRes
    private int themeRes = 0;
    /**
     * Defaults used when the intent lacks the color extras.
     */
    private int textColor = Color.WHITE, backgroundColor = Color.parseColor("#fafafa");

    // Views
    private LottieAnimationView backgroundAnimation, loopAnimation, endAnimation;
    private View containerView, loopContainer, resultContainer, animationContainer;
    private FrameLayout nativeAdsContainer;
    private AnimatedTextView animationText, resultText;

    /**
     * restoredState is true when onCreate found a non-zero saved step; isLandscape picks which
     * margin animateLayout moves; scanFinished lets the loop listener start the end animation.
     */
    private boolean started2 = false, scanFinished = false, isLandscape = false, restoredState = false;
    /**
     * Step reached: 0 start, 1 end animation, 2 result-text crossfade, 3 result shown, 4 native ad
     * faded in.
     */
    private int animationState = 0;

    /**
     * View built from cachedNativeAd; null means no ad is attached and animateLayout returns
     * without doing anything.
     */
    private ViewGroup nativeAdView;

    /**
     * Removes every copy already queued before appending, so one task runs at most once per resume
     * and moves to the back. This relies on DeferredTask equality; distinct anonymous
     * instances are only removed if its equals says so.
     */
    private void enqueueTask(DeferredTask task) {
        while (pendingTasks.remove(task)) {}
        pendingTasks.offer(task);
    }

    /**
     * Builds a native ad view from cachedNativeAd for the after-placement and puts it in
     * nativeAdsContainer, returning true only when a view was attached; with no cached ad or no
     * resulting view it returns false.
     */
    private boolean attachNativeAd() {
        if (cachedNativeAd != null) {
            nativeAdView = AdManager.loadNativeAd(getApplicationContext(), cachedNativeAd, adPlacementAfter)
                    .map(Pair2::getSecond)
                    .orElse(null);

            if (nativeAdView != null) {
                // A view may have only one parent, so it is detached from any previous one first;
                // adding it while still attached would throw IllegalStateException.
                if (nativeAdView.getParent() instanceof ViewManager) {
                    try {
                        ((ViewManager) nativeAdView.getParent()).removeView(nativeAdView);
                    } catch (Exception ignored) {
                    }
                }

                try {
                    // Clears any ad attached earlier so the container holds only this view.
                    nativeAdsContainer.removeAllViews();
                } catch (Exception ignored) {
                }
                nativeAdsContainer.addView(nativeAdView);

                return true;
            }
        }

        return false;
    }

    /**
     * Runs the task now while resumed; otherwise drops any queued equal copy and appends it so it
     * runs on the next onResume.
     */
    private void runOrQueue(DeferredTask task) {
        if (isActivityResumed()) task.run();
        else {
            while (pendingTasks.remove(task)) {}
            pendingTasks.offer(task);
        }
    }

    /**
     * Loads and validates every configuration value from the launching intent; must run before
     * setTheme and initViews, which use themeRes and the id arrays.
     */
    private void readIntentExtras() {
        Objects.requireNonNull(getIntent(), "Passed intent cannot be null.");

        eventPrefix = getIntent().getStringExtra(BoostAnimationStarter.EVENT_PREFIX_EXTRA);
        afterViewEventPrefix = getIntent().getStringExtra(BoostAnimationStarter.AFTER_VIEW_EVENT_PREFIX_EXTRA);
        animationIds = getIntent().getIntArrayExtra(BoostAnimationStarter.ANIMS_EXTRA);
        textIds = getIntent().getIntArrayExtra(BoostAnimationStarter.TEXTS_EXTRA);
        textColor = getIntent().getIntExtra(BoostAnimationStarter.TEXT_COLOR_EXTRA, Color.WHITE);
        backgroundColor = getIntent().getIntExtra(BoostAnimationStarter.BACKGROUND_COLOR_EXTRA, Color.parseColor("#fafafa"));
        themeRes = getIntent().getIntExtra(BoostAnimationStarter.THEME_EXTRA, 0);
        scanIndex = getIntent().getIntExtra(BoostAnimationStarter.SCAN_ARRAY_INDEX_EXTRA, -1);

        if (scanIndex == -1)
            throw new IllegalArgumentException("Passed current scan index must not be -1.");

        // Scan index 1 selects the clean interstitial and native units; every other index selects
        // the boost ones, e.g. startBoost passes 0 and gets the boost ids.
        adPlacement = scanIndex == 1 ? AdUnitIds.getCleanInterstitialId() : AdUnitIds.getBoostInterstitialId();
        adPlacementAfter = scanIndex == 1 ? AdUnitIds.getCleanNativeId() : AdUnitIds.getBoostNativeId();

        // Rejects missing arrays or any length other than four animations and three texts, since
        // later code indexes animationIds[3] and textIds[2] directly.
        if (animationIds == null || textIds == null || animationIds.length != 4 || textIds.length != 3)
            throw new IllegalArgumentException("Animation views and text views has to contain 3 values.");
    }

    /**
     * Index 1 in landscape, index 0 for every other orientation.
     */
    private @RawRes
    int getOrientationAnimation() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            return animationIds[1]; /* Landscape Animation */
        return animationIds[0]; /* Portrait Animation */
    }

    /**
     * Binds views, applies colors, texts and animations from the extras and starts the loop
     * animation; requires readIntentExtras and setContentView to have run.
     */
    private void initViews() {
        backgroundAnimation = findViewById(R.id.backgroundAnimationView);
        loopAnimation = findViewById(R.id.loopAnimationView);
        loopContainer = findViewById(R.id.loopAnimationViewContainer);
        endAnimation = findViewById(R.id.endAnimationView);
        nativeAdsContainer = findViewById(R.id.animationNativeAdsContainer);
        animationText = findViewById(R.id.animationTextView);
        resultText = findViewById(R.id.animationResultTextView);
        animationContainer = findViewById(R.id.animationContainer);
        resultContainer = findViewById(R.id.animationResultContainer);
        containerView = findViewById(R.id.containerView);

        // When restoring, the background animation is set later in onRestoreInstanceState for the
        // new orientation instead.
        if (!restoredState) backgroundAnimation.setAnimation(getOrientationAnimation());
        loopAnimation.setAnimation(animationIds[2]);
        endAnimation.setAnimation(animationIds[3]);
        containerView.setBackgroundColor(backgroundColor);

        animationText.setText(textIds[0]);
        animationText.setTextColor(textColor);
        resultText.setTextColor(textColor);
        resultText.setText(textIds[2]);

        // Each loop repeat checks scanFinished; the first repeat after the scan ends starts the
        // end animation, and repeatHandled keeps this listener from calling it again.
        loopAnimation.addAnimatorListener(new AnimatorListenerAdapter() {
            private boolean repeatHandled = false;

            @Override
            public void onAnimationRepeat(Animator animation) {
                super.onAnimationRepeat(animation);

                if (!repeatHandled && scanFinished) {
                    startEndAnimation();
                    repeatHandled = true;
                }
            }
        });

        loopAnimation.playAnimation();

        AppCompatImageView imageView = findViewById(R.id.animationResultImageView);
        // Tinting is posted to the view's queue rather than done inline, using the configured text
        // color.
        imageView.post(() -> tintResultIcon(imageView));

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup flag is true only for the clean scan, index 1.
                OptimizationPopup.showPopup(v.getContext(), "left_boost", scanIndex == 1);
            }
        });
    }

    private void tintResultIcon(AppCompatImageView imageView) {
        ImageViewCompat.setImageTintList(imageView, ColorStateList.valueOf(textColor));
    }

    /**
     * Premium users skip both ads. Otherwise shows the interstitial and loads the native ad; its
     * result is cached statically, attached at once, then the placement is released with
     * destroyAd.
     */
    private void loadAd() {
        if (!PurchaseManager.isPremiumUnlocked()) {
            AdManager.showAd(this, adPlacement);

            AdManager.loadWithCallback(getApplicationContext(), adPlacementAfter, new AdLoadCallback() {
                @Override
                public void onLoaded() {
                }

                @Override
                public void onError(@androidx.annotation.Nullable String message) {
                }

                @Override
                public void onResult(Object result) {
                    // Cached statically so a recreated activity can attach the same ad in
                    // restoreState.
                    cachedNativeAd = result;

                    attachNativeAd();
                    AdManager.destroyAd(adPlacementAfter);
                }
            });
        }
    }

    /**
     * Shifts the animation and result containers to make room for the native ad. show true
     * animates the margin over 300 ms, then fades the ad in and sets state 4; show false jumps to
     * the final margins, as used when restoring state 4.
     */
    private void animateLayout(boolean show) {
        if (nativeAdView == null) return;

        runOrQueue(new DeferredTask(4) {
            @Override
            public void run() {
                if (show) {
                    PercentRelativeLayout.LayoutParams animLayoutParams =
                            (PercentRelativeLayout.LayoutParams) animationContainer.getLayoutParams();
                    PercentLayoutHelper.PercentLayoutInfo animPercentLayoutInfo = animLayoutParams.getPercentLayoutInfo();
                    PercentRelativeLayout.LayoutParams resultParams =
                            (PercentRelativeLayout.LayoutParams) resultContainer.getLayoutParams();
                    PercentLayoutHelper.PercentLayoutInfo resultPercentLayoutInfo = resultParams.getPercentLayoutInfo();

                    ValueAnimator animator;

                    if (isLandscape) {
                        // Landscape moves the left margin percent of both containers from 0.3 to
                        // 0.05.
                        animator = ValueAnimator.ofFloat(0.3f, 0.05f).setDuration(300);
                        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            Float value;

                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                value = (Float) animation.getAnimatedValue();

                                if (value != null && animationContainer != null) {
                                    animPercentLayoutInfo.leftMarginPercent = value.floatValue();
                                    resultPercentLayoutInfo.leftMarginPercent = value.floatValue();
                                    // The percent info is mutated in place, so the params are
                                    // re-applied to trigger a new layout.
                                    animationContainer.setLayoutParams(animLayoutParams);
                                    resultContainer.setLayoutParams(resultParams);
                                }
                            }
                        });
                    } else {
                        // Portrait moves only the animation container's top margin percent, from
                        // 0.25 to 0.01.
                        animator = ValueAnimator.ofFloat(0.25f, 0.01f).setDuration(300);
                        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            Float value;
                            PercentLayoutHelper.PercentLayoutInfo percentLayoutInfo =
                                    ((PercentRelativeLayout.LayoutParams) animationContainer.getLayoutParams()).getPercentLayoutInfo();

                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                value = (Float) animation.getAnimatedValue();

                                if (value != null && animationContainer != null) {
                                    percentLayoutInfo.topMarginPercent = value.floatValue();
                                    // The params object is changed in place, so requestLayout
                                    // makes the new margin take effect.
                                    animationContainer.requestLayout();
                                }
                            }
                        });
                    }

                    animator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            ViewUtils.fadeInWithListener(nativeAdsContainer, 300,
                                    new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationStart(Animation animation) { }

                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                            // State 4 is set only after the fade-in ends, so a
                                            // save during the fade restores to state 3.
                                            animationState = 4;
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation) { }
                                    });
                        }
                    });
                    animator.start();
                } else {
                    if (isLandscape) {
                        PercentRelativeLayout.LayoutParams animLayoutParams =
                                (PercentRelativeLayout.LayoutParams) animationContainer.getLayoutParams();
                        PercentLayoutHelper.PercentLayoutInfo animPercentLayoutInfo =
                                animLayoutParams.getPercentLayoutInfo();
                        PercentRelativeLayout.LayoutParams resultParams =
                                (PercentRelativeLayout.LayoutParams) resultContainer.getLayoutParams();
                        PercentLayoutHelper.PercentLayoutInfo resultPercentLayoutInfo =
                                resultParams.getPercentLayoutInfo();
                        // Same end values as the animated path: 0.05 in landscape, 0.01 in
                        // portrait.
                        animPercentLayoutInfo.leftMarginPercent = 0.05f;
                        resultPercentLayoutInfo.leftMarginPercent = 0.05f;
                        animationContainer.setLayoutParams(animLayoutParams);
                        resultContainer.setLayoutParams(resultParams);
                    } else {
                        ((PercentRelativeLayout.LayoutParams) animationContainer.getLayoutParams())
                                .getPercentLayoutInfo().topMarginPercent = 0.01f;
                        animationContainer.requestLayout();
                    }

                    // Shown at once, without the fade used on the animated path.
                    ViewUtils.setVisible(nativeAdsContainer);
                }
            }
        });
    }

    /**
     * Crossfades the animation text into the result container and calls showResult when the
     * crossfade ends. immediate true runs now if resumed; false always queues, so the step waits
     * for the next onResume.
     */
    private void showResultText(boolean immediate) {
        DeferredTask task = new DeferredTask(1) {
            @Override
            public void run() {
                animationState = 2;
                animationText.addAnimationListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        showResult();
                    }
                });
                animationText.crossFadeTo(resultContainer, 300, 500, true);
            }
        };

        if (immediate) runOrQueue(task);
        else enqueueTask(task);
    }

    /**
     * Drains queued tasks first in, first out; tasks queued while draining also run in this pass
     * because the loop rechecks emptiness each time.
     */
    private void dispatchResumeTasks() {
        while (!pendingTasks.isEmpty()) {
            DeferredTask task = pendingTasks.poll();
            task.run();
        }
    }

    /**
     * Jumps to the saved step without replaying earlier ones; called from onCreate only when a
     * non-zero step was saved.
     */
    private void restoreState() {
        switch (animationState) {
            // We are in the end
            case 1: {
                // The end animation replays from the start, so its end listener again chooses
                // between the interstitial and the result text.
                attachNativeAd();
                startEndAnimation();
                break;
            }

            // We are showing the second text
            case 2: {
                ViewUtils.setGone(loopContainer);
                ViewUtils.setVisible(endAnimation);

                // The second text is set directly rather than animated, then the crossfade is
                // queued for the next resume.
                if (animationText != null) animationText.setText(textIds[1]);

                showResultText(false);
                attachNativeAd();
                break;
            }

            // We are showing the result
            case 3: {
                ViewUtils.setGone(loopContainer);
                ViewUtils.setVisible(endAnimation);
                ViewUtils.setGone(animationText);
                ViewUtils.setVisible(resultContainer);

                attachNativeAd();
                // showResult replays the background and layout animation, moving the state to 3
                // and then 4.
                showResult();
                break;
            }

            // We have animated the result
            case 4: {
                ViewUtils.setGone(loopContainer);
                ViewUtils.setVisible(endAnimation);
                ViewUtils.setGone(animationText);
                ViewUtils.setVisible(resultContainer);
                ViewUtils.setVisible(backgroundAnimation);
                backgroundAnimation.playAnimation();

                // Without a cached ad the layout stays unshifted and the ad container is not
                // shown.
                if (attachNativeAd()) {
                    animateLayout(false);
                }
                break;
            }

            // Do normal starting
            default: {
                // Any other saved value restarts as on a fresh launch.
                loadAd();
                startBoostTask();
            }
        }
    }

    /**
     * When the interstitial for adPlacement is showing, schedules showAdWithCallback and returns
     * true; otherwise schedules nothing and returns false. Negative delays are clamped to 0 and
     * take the immediate branch.
     */
    private boolean scheduleFinish(int delay) {
        if (AdManager.isAdShowing(this, adPlacement)) {
            delay = Math.max(delay, 0);

            if (delay > 0) {
                final int delay2 = delay;

                runOrQueue(new DeferredTask(3) {
                    // Shows only while resumed; otherwise queues this same task, which posts the
                    // delay again when run at resume.
                    private void showWhenResumed() {
                        if (isActivityResumed())
                            AdManager.showAdWithCallback(BoostAnimationBaseActivity.this, adPlacement);
                        else
                            runOrQueue(this);
                    }

                    @Override
                    public void run() {
                        // With delay 500 the show is attempted 500 ms after the task runs; onPause
                        // removes this post.
                        mainHandler.postDelayed(() -> showWhenResumed(), delay2);
                    }
                });
            } else {
                runOrQueue(new DeferredTask(3) {
                    @Override
                    public void run() {
                        AdManager.showAdWithCallback(BoostAnimationBaseActivity.this, adPlacement);
                    }
                });
            }

            return true;
        }

        return false;
    }

    /**
     * Starts the task for scan 0 or 1 with a 3000 ms minimum duration and this activity as
     * listener; scan 1 adds AltAdConfig and logs no click event. Other indices start nothing.
     */
    private void startBoostTask() {
        switch (scanIndex) {
            case 0: {
                boostTask = new BoosterTask(true, true,
                        (ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE),
                        getApplicationContext().getPackageManager(),
                        this).withMinDuration(3000L);
                boostTask.execute();
                BGNAnalytics.event(this, "LS_" + eventPrefix+ "_click").log();
                break;
            }

            case 1: {
                boostTask = new BoosterTask(true, true,
                        (ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE),
                        getApplicationContext().getPackageManager(),
                        this).withMinDuration(3000L)
                        .withAdConfig(new BoosterTask.AltAdConfig());

                boostTask.execute();
                break;
            }
        }
    }

    /**
     * Sets scanFinished, which the loop listener also checks, and starts the end animation
     * directly.
     */
    @Override
    public void onReadyToEnd() {
        scanFinished = true;
        startEndAnimation();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Resets the ad manager's listeners to null before this activity makes any ad call.
        AdManager.setListener(null, null);

        readIntentExtras();

        // setTheme must precede super.onCreate and setContentView to style the inflated layout;
        // themeRes comes from the extras, so readIntentExtras runs first.
        setTheme(themeRes);

        // Read before initViews, which skips setting the background animation when restoring.
        restoredState = restoreFromBundle(savedInstanceState);

        super.onCreate(savedInstanceState);

        isLandscape = getResources().getConfiguration()
                .orientation == Configuration.ORIENTATION_LANDSCAPE;

        setContentView(R.layout.activity_boost_animation);
        initViews();

        // A restore resumes from the saved step instead of loading ads and starting a new task.
        if (restoredState) restoreState();
        else {
            loadAd();
            startBoostTask();
        }
    }

    @Override
    protected void onDestroy() {
        // Keeps the cached ad across a configuration change for the recreated activity; otherwise
        // clears it.
        if (!isChangingConfigurations()) cachedNativeAd = null;
        // The task is cancelled in both cases; a recreated activity continues from the saved step
        // instead.
        if (boostTask != null) boostTask.cancel(true);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The task keeps running while paused with its listener detached, and queued delayed ad
        // posts are dropped with the handler callbacks.
        if (boostTask != null) {
            boostTask.detachListener();
        }

        mainHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Runs after onCreate, so the background animation for the current orientation is set
        // here; initViews skipped it when restoring.
        backgroundAnimation.setAnimation(getOrientationAnimation());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Queued view steps run before the boost task listener is reattached.
        dispatchResumeTasks();

        if (boostTask != null) boostTask.attachListener(this);
    }

    /**
     * Stores only animationState under "progress"; restoreFromBundle treats 0 as nothing to
     * restore.
     */
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Order: end -> result string -> crossfade to result -> fade in result layout
        outState.putInt("progress", animationState);
    }

    /**
     * Marks started2 and logs LS_<eventPrefix>_started, e.g. LS_Boost_started for the boost scan.
     */
    @Override
    public void onRunning() {
        started2 = true;
        BGNAnalytics.event(this, "LS_" + eventPrefix + "_started").log();
    }

    /**
     * Sets state 3, plays the background animation, starts the layout shift (skipped without a
     * native ad), sets animationViewed and logs LS_<afterViewEventPrefix>_view, e.g. LS_ABS_view.
     */
    private void showResult() {
        runOrQueue(new DeferredTask(2) {
            @Override
            public void run() {
                animationState = 3;

                backgroundAnimation.setVisibility(View.VISIBLE);
                backgroundAnimation.playAnimation();
                animateLayout(true);
                animationViewed = true;

                BGNAnalytics.event(BoostAnimationBaseActivity.this,
                        "LS_" + afterViewEventPrefix + "_view").log();
            }
        });
    }

    /**
     * Hides and stops the loop, plays the end animation and animates in the second text. When the
     * end animation finishes, scheduleFinish(500) returns true if the interstitial is showing, and
     * the result text is then queued until the next resume; otherwise it runs at once if resumed.
     */
    private void startEndAnimation() {
        runOrQueue(new DeferredTask(0) {
            @Override
            public void run() {
                animationState = 1;

                ViewUtils.setGone(loopContainer);
                ViewUtils.setVisible(endAnimation);
                if (endAnimation != null) {
                    loopAnimation.cancelAnimation();
                    endAnimation.addAnimatorListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            showResultText(!scheduleFinish(500));
                        }
                    });
                    endAnimation.playAnimation();
                }

                if (animationText != null) animationText.setTextAnimated(textIds[1]);
            }
        });
    }

    /**
     * Sets animationState from "progress" (default 0) as a side effect and returns true only for a
     * non-zero step; a null bundle leaves the state untouched.
     */
    private boolean restoreFromBundle(@Nullable Bundle savedInstanceState) {
        return savedInstanceState != null &&
                (animationState = savedInstanceState.getInt("progress", 0)) != 0;
    }

    /**
     * Only sets started2; no view step follows.
     */
    @Override
    public void onActionDone() {
        started2 = true;
    }

    /**
     * Extras of a new intent are not applied; readIntentExtras runs only from onCreate.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

}
