/*
 * Custom frame layout that shows one promoted app as a card with two alternate containers, one for
 * when the app is not installed and one for when it is, both filled from a Data object. Package
 * lookups and icon loading run on a shared static background thread, and each result is posted
 * back to the main handler before any view is touched. setData stores the data and binds the views
 * at once if inflation has finished; otherwise binding waits for onFinishInflate. Installation
 * changes swap the two containers with enter and exit animations, but only while the host activity
 * is resumed and the view is on screen; otherwise the swap is deferred or done instantly. While
 * attached to a window, the view registers for its host's lifecycle callbacks to track the resumed
 * state.
 */
package com.valsalor.views;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.android.launcher3.b0;
import com.syvano.analytics.BGNAnalytics;
import com.syvano.core.BaseActivity;
import com.syvano.core.LifecycleCallbackDefaults;
import com.syvano.core.LifecycleHost;
import com.syvano.core.LifecycleListener;
import com.syvano.core.crosspromotions.CrossPromotionOpener;
import com.valsalor.leftscreen.adapter.Data;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import mobi.bgn.launcher.R;

import app.data.AppContextHelper;
import app.util2.CollectionUtils;
import app.leftscreen.EventPrefixes;
import app.leftscreen.FragmentNavigator;

import app.util2.CallbackDispatcher;
import app.util2.ResultCallback2;
import app.util2.ViewUtils;

public class DataLayout extends FrameLayout implements LifecycleListener {
    /**
     * One daemon background thread is shared by every instance of this class and its subclasses;
     * it is started once when the class loads and is never stopped.
     */
    private static final Handler backgroundHandler;

    static {
        final HandlerThread handlerThread = new HandlerThread("DataLayoutThread");
        handlerThread.setDaemon(true);
        handlerThread.start();
        backgroundHandler = new Handler(handlerThread.getLooper());
    }

    /**
     * Background work posts every view change through this handler, so views are only touched on
     * the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Data data;
    /**
     * Set once inflation finishes; until then bindViews returns without doing anything.
     */
    private boolean laidOut = false;
    /**
     * True when data arrived before inflation finished, so onFinishInflate must bind it.
     */
    private boolean pendingUpdate = false;
    /**
     * Mirrors whether the host activity is resumed; swap animations start right away only when
     * this is true.
     */
    private boolean resumed = false;
    /**
     * Marks a state swap that was held back because the host was not resumed; markResumed replays
     * it.
     */
    private boolean pendingAnimation = false;
    /**
     * Holds the installed flag from before the latest change, so animateStateChange can tell which
     * direction to animate.
     */
    private boolean installedState = false;

    public DataLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public DataLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Scales by the display density, e.g. 25 dp at density 3.0 gives 75 px; callers truncate the
     * result with an int cast.
     */
    private float dpToPx(float dp) {
        return dp * getResources().getDisplayMetrics().density;
    }

    private boolean isOnMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Called on attach; it also reads the current resumed state, because the host may have resumed
     * before this view registered.
     */
    private void registerLifecycle() {
        final BaseActivity activity = findLifecycleHost(getContext());
        if (activity != null) {
            activity.addLifecycleCallbacks(this);
            resumed = activity.isActivityResumed();
        }
    }

    /**
     * Work posted from the main thread goes to the shared background thread; work already off the
     * main thread runs inline on the caller's thread.
     */
    private void runInBackground(@NonNull Runnable action) {
        if (isOnMainThread()) {
            backgroundHandler.post(action);
        } else {
            action.run();
        }
    }

    /**
     * Joins the package code, the installed flag and the subtitle with spaces removed, e.g. code
     * GBC, installed, subtitle "Speed Up" gives LS_GBC_I_SpeedUp; with no data it returns an empty
     * string.
     */
    private String getEventName() {
        if (data == null) return "";

        return "LS_" + getEventPrefix() + "_" +
                (data.isInstalled() ? "I_" : "NI_")
                + data.getSubtitleText().replace(" ", "");
    }

    /**
     * Builds the same name as getEventName, then appends an underscore, the package hash from
     * AppContextHelper and a trailing LS.
     */
    private String getEventNameWithHash() {
        if (data == null) return "";

        return "LS_" + getEventPrefix() + "_" +
                (data.isInstalled() ? "I_" : "NI_")
                + data.getSubtitleText().replace(" ", "")
                + "_" + AppContextHelper.hashOf(data.getPackageName())
                + "LS";
    }

    /**
     * Runs on the main thread: it applies the state, then sets the flag before notifying, so the
     * waiting background thread sees the result whether it checks before or after taking the lock.
     */
    private void notifyUpdate(boolean isInstalled, boolean skipAnimation, AtomicBoolean updated, Object lock) {
        updateInstalledState(isInstalled, skipAnimation);
        updated.set(true);
        synchronized (lock) {
            lock.notify();
        }
    }

    /**
     * With expectResult true, this must run off the main thread, because it blocks until the main
     * thread has applied the result. A package counts as installed when it has a launch intent.
     */
    private void checkInstalled(boolean expectResult, boolean skipAnimation) {
        final Context ctx = getContext();
        if (ctx == null) return;

        try {
            boolean isInstalled = ctx.getPackageManager().getLaunchIntentForPackage(data.getPackageName()) != null;
            if (expectResult) {
                final Object lock = new Object();
                AtomicBoolean updated = new AtomicBoolean(false);
                mainHandler.post(() -> notifyUpdate(isInstalled, skipAnimation, updated, lock));
                if (!updated.get()) {
                    synchronized (lock) {
                        // The flag is checked again inside the lock, so a notify that already
                        // happened is not missed and the thread does not wait forever.
                        if (!updated.get()) {
                            lock.wait();
                        }
                    }
                }
            } else {
                // Without expectResult the update is only posted, and this thread returns at once.
                mainHandler.post(() -> applyInstalledState(isInstalled, skipAnimation));
            }

        } catch (Exception e) {
            // Any failure, including an interrupted wait, is logged, and the installed state stays
            // as it was.
            Log.e("DataLayout", "Failed to check if package is installed.", e);
        }
    }

    /**
     * Runs on the background thread: it rebuilds the data for the same package, keeps the current
     * progress value, and binds the result on the main thread.
     */
    private void reloadData() {
        final Data data = AppContextHelper.forPackage(getContext(), this.data.getPackageName())
                .setProgressUpside(this.data.getProgressUpside());
        mainHandler.post(() -> applyData(data));
    }

    /**
     * Runs on the main thread once the icons are loaded. Null drawables are skipped, each icon
     * gets a square size with a right margin, and a gray more tile is appended when the list was
     * cut short.
     */
    private static void addIconViews(List<Drawable> appIcons, Context ctx, int iconSize, int marginSize, float cornerRadius, LinearLayout appIconsContainer, boolean showShowMore, Resources res) {
        for (Drawable drawable : appIcons) {
            if (drawable == null) continue;

            final RoundedImageView imageView = new RoundedImageView(ctx);
            MarginLayoutParams lp = new MarginLayoutParams(iconSize, iconSize);
            lp.rightMargin = marginSize;
            imageView.setLayoutParams(lp);
            imageView.setImageDrawable(drawable);
            imageView.setCornerRadius(cornerRadius);

            appIconsContainer.addView(imageView);
        }

        if (showShowMore) {
            final ImageView imageView = new ImageView(ctx);
            MarginLayoutParams lp = new MarginLayoutParams(iconSize, iconSize);
            lp.rightMargin = marginSize;
            imageView.setLayoutParams(lp);
            imageView.setPadding(res.getDimensionPixelSize(R.dimen._5sdp), 0, res.getDimensionPixelSize(R.dimen._5sdp), 0);
            imageView.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_more));
            imageView.setBackground(ContextCompat.getDrawable(ctx, R.drawable.rounded_gray));
            appIconsContainer.addView(imageView);
        }

        ViewUtils.setVisible(appIconsContainer);
    }

    /**
     * Runs on the background thread and reads only the first maxIcons entries; an app whose icon
     * lookup throws a NullPointerException or returns null is left out, so fewer icons than
     * maxIcons may appear.
     */
    private void loadAppIcons(int maxIcons, List<ApplicationInfo> apps, Context ctx, List<Drawable> appIcons, int iconSize, int marginSize, float cornerRadius, LinearLayout appIconsContainer, boolean showShowMore, Resources res) {
        for (int i = 0; i < maxIcons; i++) {
            final ApplicationInfo info = apps.get(i);

            try {
                final Drawable drawable = ctx.getPackageManager().getApplicationIcon(info);
                if (drawable == null) continue;
                appIcons.add(drawable);
            } catch (NullPointerException ex) {
                continue;
            }
        }

        mainHandler.post(() -> addIconViews(appIcons, ctx, iconSize, marginSize, cornerRadius, appIconsContainer, showShowMore, res));
    }

    /**
     * Looks up the package of the data currently held, applies the given progress value, and hands
     * the result to the overridable setData.
     */
    private void loadDataAsync(int progressUpside) {
        final Data data = AppContextHelper.forPackage(getContext(), getPackageName())
                .setProgressUpside(progressUpside);
        mainHandler.post(() -> applyDataOnMain(data));
    }

    /**
     * Clears the old icons synchronously, then loads the new ones in the background. At density
     * 2.0 the icons are 50 px, the margins 13 px (13.4 truncated) and the corners 10 px.
     */
    private void populateAppIcons(LinearLayout appIconsContainer, List<ApplicationInfo> apps) {
        final List<Drawable> appIcons = new ArrayList<>();
        appIconsContainer.removeAllViews();
        appIconsContainer.setVisibility(View.VISIBLE);

        final Context ctx = appIconsContainer.getContext();

        final Resources res = ctx.getResources();
        final int iconSize = (int) dpToPx(25);
        final int marginSize = (int) dpToPx(6.7f);
        final float cornerRadius = dpToPx(5);

        // At most four icons are shown: six apps show four icons plus the more tile, while three
        // apps show three icons and no tile.
        final boolean showShowMore = apps.size() > 4;
        final int maxIcons = showShowMore ? 4 : apps.size();

        backgroundHandler.post(() -> loadAppIcons(maxIcons, apps, ctx, appIcons, iconSize, marginSize, cornerRadius, appIconsContainer, showShowMore, res));
    }

    private void unregisterLifecycle() {
        final BaseActivity activity = findLifecycleHost(getContext());
        if (activity != null) {
            activity.removeLifecycleCallbacks(this);
        }
    }

    /**
     * Re-reads the host's state before deciding whether to animate, in case a resume or pause
     * callback was not seen.
     */
    private void refreshResumedState() {
        final BaseActivity activity = findLifecycleHost(getContext());
        if (activity != null) {
            resumed = activity.isActivityResumed();
        }
    }

    /**
     * Walks the ContextWrapper chain until it finds an AppCompatActivity, and returns null if the
     * chain ends without one.
     */
    @Nullable
    private AppCompatActivity findActivity(Context ctx) {
        if (ctx instanceof AppCompatActivity) {
            return (AppCompatActivity) ctx;
        }

        if (ctx instanceof ContextWrapper) {
            return findActivity(((ContextWrapper) ctx).getBaseContext());
        }

        return null;
    }

    /**
     * Walks the ContextWrapper chain the same way, looking for the BaseActivity that hosts the
     * lifecycle callbacks.
     */
    @Nullable
    private BaseActivity findLifecycleHost(Context ctx) {
        if (ctx instanceof BaseActivity) {
            return (BaseActivity) ctx;
        }

        if (ctx instanceof ContextWrapper) {
            return findLifecycleHost(((ContextWrapper) ctx).getBaseContext());
        }

        return null;
    }

    /**
     * Compares the old installedState with the new flag on the data. From not installed to
     * installed, the installed container enters from the left while the other container exits
     * right; an uninstall does the reverse. When both flags match, it logs a warning and returns.
     */
    private void animateStateChange() {
        if (data == null) return;

        View left = null;
        View right = null;

        if (installedState && !data.isInstalled()) {
            left = findViewById(R.id.leftScreenItemContainer);
            right = findViewById(R.id.leftScreenItemInstalledContainer);
        } else if (!installedState && data.isInstalled()) {
            left = findViewById(R.id.leftScreenItemInstalledContainer);
            right = findViewById(R.id.leftScreenItemContainer);
        } else {
            Log.w("DataLayout", "Update state called but state is wrong. Was installed: " + installedState + ", isInstalled: " + data.isInstalled());
            return;
        }

        final AppCompatActivity activity = findActivity(getContext());
        if (activity instanceof b0) {
            ((b0) activity).u4(this);
        }
        final Animation enterAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.left_screen_item_enter_left_animation);
        final Animation exitAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.left_screen_item_exit_right_animation);

        final View enterTarget = left;
        // The entering container is made visible when its animation starts; when it ends, a full
        // rebind sets the final visibility of both containers.
        enterAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                ViewUtils.setVisible(enterTarget);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                bindViewsInstant();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        final View exitTarget = right;
        // The exiting container is hidden once its animation ends.
        exitAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                ViewUtils.setVisible(exitTarget);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ViewUtils.setGone(exitTarget);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Animates only if some part of the view is on screen; otherwise it rebinds straight to
        // the final layout, with no animation started.
        if (getLocalVisibleRect(new Rect())) {
            left.startAnimation(enterAnimation);
            right.startAnimation(exitAnimation);
        } else {
            bindViews(true);
        }

        // Clears the deferred flag, so markResumed does not replay this swap.
        pendingAnimation = false;
    }

    private void applyInstalledState(boolean isInstalled, boolean skipAnimation) {
        updateInstalledState(isInstalled, skipAnimation);
    }

    /**
     * Goes straight to setDataInternal, so a subclass override of setData does not affect
     * reloadDataAsync.
     */
    private void applyData(Data data) {
        setDataInternal(data, false);
    }

    /**
     * Calls the overridable setData, so the scheduleDataLoad path follows any subclass override.
     */
    private void applyDataOnMain(Data data) {
        setData(data);
    }

    /**
     * Gives other classes the handler of the shared background thread.
     */
    public static Handler getBackgroundHandler() {
        return backgroundHandler;
    }

    public void checkInstalledAsync(boolean expectResult, boolean skipAnimation) {
        // Does nothing when no data is set; otherwise the check runs as runInBackground decides.
        if (data == null) return;

        runInBackground(() -> checkInstalled(expectResult, skipAnimation));
    }

    /**
     * Maps four known package names to short analytics codes; any other package gives an empty
     * code.
     */
    private String getEventPrefix() {
        final String packageName = getPackageName();

        switch (packageName) {
            case "com.example.gamebooster3":
                return "GBC";
            case "com.syvano.hypervpn":
                return "GVC";
            case "com.martianmode.applock":
                return "ALC";
            case "com.example.netoptimizer":
                return "NOC";
            default:
                return "";
        }
    }

    /**
     * Builds LS_AOS_, then the package hash, then _Install; returns an empty string when no data
     * is held.
     */
    public String getInstallEventName() {
        if (data == null) return "";

        return "LS_AOS_" + AppContextHelper.hashOf(data.getPackageName()) + "_Install";
    }

    /**
     * Updates the installed flag on the data synchronously, with no rebind or animation, and
     * returns true only if the flag changed. It returns false when there is no data or no context,
     * or when the lookup throws.
     */
    public boolean refreshInstallState() {
        if (data == null) return false;

        final Context ctx = getContext();
        if (ctx == null) return false;

        try {
            final Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(data.getPackageName());
            boolean isInstalled = intent != null;
            boolean wasChanged = isInstalled != data.isInstalled();
            data.setInstalled(isInstalled);

            return wasChanged;

        } catch (Exception e) {
            Log.e("DataLayout", "Failed to check if package is installed.", e);
        }

        return false;
    }

    public boolean isDataEnabled() {
        return data != null && data.isEnabled();
    }

    public boolean isInstalled() {
        return data != null && data.isInstalled();
    }

    /**
     * Called from onResume; it replays a deferred swap now that the host is showing. The activity
     * argument is not read.
     */
    public void markResumed(@NonNull BaseActivity activity) {
        resumed = true;

        if (pendingAnimation) {
            animateStateChange();
        }
    }

    public void markPaused(@NonNull BaseActivity activity) {
        resumed = false;
    }

    public void reloadDataAsync() {
        // Ignored until data is set, since the reload needs the current package name.
        if (data == null) return;

        backgroundHandler.post(this::reloadData);
    }

    public String getPackageName() {
        return data == null ? "" : data.getPackageName();
    }

    public int getProgressUpside() {
        // Reports progress only for installed apps; otherwise, or when there is no data, it
        // returns 0.
        return data == null ? 0 : data.isInstalled() ? data.getProgressUpside() : 0;
    }

    public void scheduleDataLoad(int progressUpside) {
        // Always posts to the background thread, even when called from it, unlike runInBackground.
        backgroundHandler.post(() -> loadDataAsync(progressUpside));
    }

    public void setDataInternal(Data data, boolean skipCheckIfSame) {
        // Ignores null. With skipCheckIfSame true, the instance already held is not bound again,
        // but a different instance with equal content still is. installedState is reset to the new
        // data's flag, so no pending direction carries over.
        if (data == null) return;
        if (skipCheckIfSame && this.data == data) return;

        // The status message is built but not logged.
        new StringBuilder().append("Setting data for this view: ").append(getResources().getResourceEntryName(getId()))
                .append(", data: ").append(data.describe());
        new Throwable();
        this.data = data;
        installedState = data.isInstalled();
        if (laidOut) {
            bindViewsInstant();
        } else {
            pendingUpdate = true;
        }
    }

    public void setData(Data data) {
        setDataInternal(data, false);
    }

    public void updateInstalledState(boolean isInstalled, boolean skipAnimation) {
        // Does nothing when no data is set or the flag has not changed. It saves the old flag in
        // installedState before overwriting it, then animates now if the host is resumed, or
        // defers the swap until resume. With skipAnimation true, pendingAnimation is cleared and
        // the views are not rebound here.
        if (data == null || data.isInstalled() == isInstalled) return;

        installedState = data.isInstalled();
        data.setInstalled(isInstalled);
        refreshResumedState();

        if (resumed && !skipAnimation) {
            animateStateChange();
        } else {
            pendingAnimation = !skipAnimation;
        }
    }

    public void startPercentageShimmer() {
        // Shows the shimmer container and starts its animation; hidePercentageShimmer only hides
        // the container.
        ViewUtils.setVisible(findViewById(R.id.leftScreenItemPercentageShimmerViewContainer));
        final ShimmerImageView shimmerView = findViewById(R.id.leftScreenItemPercentageShimmerView);
        shimmerView.startShimmer();
    }

    public void hidePercentageShimmer() {
        ViewUtils.setGone(findViewById(R.id.leftScreenItemPercentageShimmerViewContainer));
    }

    /* ---------------------------- Override methods ---------------------------- */

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration follows window attachment, and detaching removes it again.
        registerLifecycle();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        unregisterLifecycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        laidOut = true;
        // Binds any data that arrived before inflation finished, since the child views exist only
        // from this point on.
        if (pendingUpdate) {
            bindViewsInstant();
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
    }

    public void bindViewsInstant() {
        // Rebinds every child from the current data with no transition.
        bindViews(false);
    }

    public void bindViews(boolean animate) {
        // Needs inflation to be finished and data to be non-null. Every child is found by id, so
        // the inflated layout must contain all of these ids. Both containers are filled on each
        // call, and only the one matching the installed flag stays visible.
        if (!laidOut) return;

        final View itemContainer = findViewById(R.id.leftScreenItemContainer);
        final View percentageContainer = findViewById(R.id.leftScreenPercentageViewContainer);
        final View tickContainer = findViewById(R.id.leftScreenInstalledTickViewContainer);
        final ShimmerImageView shimmerView = findViewById(R.id.leftScreenItemPercentageShimmerView);
        final ImageView itemImage = findViewById(R.id.leftScreenItemImageView);
        final TextView percentageTextView = findViewById(R.id.leftScreenPercentageTextView);
        final TextView titleTextView = findViewById(R.id.leftScreenItemTitleTextView);
        final TextView descriptionTextView = findViewById(R.id.leftScreenItemDescriptionTextView);
        final LinearLayout appIconsContainer = findViewById(R.id.leftScreenAppIconsContainer);
        final CardView actionButtonView = findViewById(R.id.leftScreenActionButton);
        final TextView actionTextView = findViewById(R.id.leftScreenActionTextView);

        // Tints the badge backgrounds with the accent color; SRC_IN keeps each shape and replaces
        // its color.
        percentageContainer.getBackground().setColorFilter(data.getAccentColor(), PorterDuff.Mode.SRC_IN);
        tickContainer.getBackground().setColorFilter(data.getAccentColor(), PorterDuff.Mode.SRC_IN);
        itemImage.setImageResource(data.getActiveIconResId());
        percentageTextView.setText(data.getProgressText());
        titleTextView.setText(data.getHeadlineText());
        titleTextView.setTextColor(data.getAccentColor());
        descriptionTextView.setText(data.getDescriptionText());
        // The app icon row is reloaded asynchronously on every bind.
        if (data.hasApps()) {
            populateAppIcons(appIconsContainer, data.getApps());
        } else {
            ViewUtils.setGone(appIconsContainer);
        }
        shimmerView.startShimmer();
        actionTextView.setText(data.getButtonText());
        actionButtonView.setCardBackgroundColor(data.getAccentColor());
        // The not-installed card logs two click events, then opens the promotion fragment in
        // popupContainer, with the footer text plus a fixed suffix as the source tag.
        actionButtonView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AppCompatActivity activity = findActivity(v.getContext());

                BGNAnalytics.event(activity, getEventName() + "_click").send();

                EventPrefixes.logEvent(getEventNameWithHash());
                EventPrefixes.logButton("left-screen-cross-prom-card-button");

                if (activity != null) {
                    FragmentNavigator.showFragment(activity,
                            data,
                            EventPrefixes.getPromoKey(),
                            data.getFooterText() + "/bl_left_screen_card",
                            R.id.popupContainer);
                }
            }
        });

        final View installedContainer = findViewById(R.id.leftScreenItemInstalledContainer);
        final ImageView installedItemImage = findViewById(R.id.leftScreenInstalledItemImageView);
        final TextView installedTitleTextView = findViewById(R.id.leftScreenInstalledItemTitleTextView);
        final TextView installedDescriptionTextView = findViewById(R.id.leftScreenInstalledItemDescriptionTextView);
        final CardView installedActionButtonView = findViewById(R.id.leftScreenInstalledActionButton);
        final TextView installedActionTextView = findViewById(R.id.leftScreenInstalledActionTextView);
        installedItemImage.setImageResource(data.getActiveIconResId());
        installedTitleTextView.setText(data.getHeadlineText());
        installedTitleTextView.setTextColor(data.getAccentColor());
        installedDescriptionTextView.setText(data.getDescriptionText());
        installedActionTextView.setText(data.getButtonText());
        installedActionButtonView.setCardBackgroundColor(data.getAccentColor());
        // The installed card opens the promotion through CrossPromotionOpener and launches the app
        // once it completes; any launch error is dropped.
        installedActionButtonView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                CrossPromotionOpener.setProgressTint(0xFFFFFF00);
                CrossPromotionOpener.openPromotion(findLifecycleHost(getContext()), data.getFooterText() + "/bl_left_screen_card", new ResultCallback2() {
                    @Override
                    public void onSuccess(Object result) {
                        // Success and failure are passed on to CallbackDispatcher, with this
                        // callback as the source.
                        CallbackDispatcher.dispatchSuccess(this, result);
                    }

                    @Override
                    public void onComplete() {
                        try {
                            v.getContext().startActivity(v.getContext().getPackageManager().getLaunchIntentForPackage(data.getPackageName()));
                        } catch (Exception ignore) {
                        }
                    }

                    @Override
                    public void onFailure(String message, Exception error) {
                        CallbackDispatcher.dispatchFailure(this, message, error);
                    }
                });
                // The analytics event is sent right after the promotion starts, not after its
                // callback.
                BGNAnalytics.event(v.getContext(), getEventNameWithHash() + "_click").send();
            }
        });

        // Stops any swap animation still running before visibility is set directly.
        itemContainer.clearAnimation();
        installedContainer.clearAnimation();

        if (data.isInstalled()) {
            ViewUtils.setGone(itemContainer);
            ViewUtils.setVisible(installedContainer);
        } else {
            ViewUtils.setGone(installedContainer);
            ViewUtils.setVisible(itemContainer);
        }

        // Marks the data as bound, so onFinishInflate will not bind it again.
        pendingUpdate = false;
    }

    /* ---------------------------- Lifecycle methods ---------------------------- */

    @Override
    public void onCreate(LifecycleHost client, Bundle savedInstanceState) {
        // Lifecycle events other than resume and pause are passed to LifecycleCallbackDefaults.
        LifecycleCallbackDefaults.onCreate(this, client, savedInstanceState);
    }

    @Override
    public void onStart(LifecycleHost client) {
        LifecycleCallbackDefaults.onStart(this, client);
    }

    @Override
    public void onStop(LifecycleHost client) {
        LifecycleCallbackDefaults.onStop(this, client);
    }

    @Override
    public void onResume(@NonNull LifecycleHost client) {
        // Casts the host to BaseActivity; markResumed does not read the argument.
        markResumed((BaseActivity) client);
    }

    @Override
    public void onPause(@NonNull LifecycleHost client) {
        markPaused((BaseActivity) client);
    }

    public Data getData() {
        // Returns the held instance itself, so changes made through it show up on the next bind.
        return data;
    }

    @Override
    public void onDestroy(LifecycleHost client) {
        LifecycleCallbackDefaults.onDestroy(this, client);
    }

    @Override
    public void onPostResume(LifecycleHost client) {
        LifecycleCallbackDefaults.onPostResume(this, client);
    }

    @Override
    public void onUserInteraction(LifecycleHost client) {
        LifecycleCallbackDefaults.onUserInteraction(this, client);
    }

    @Override
    public void onUserLeaveHint(LifecycleHost client) {
        LifecycleCallbackDefaults.onUserLeaveHint(this, client);
    }

    @Override
    public void onPostCreate(LifecycleHost client, Bundle savedInstanceState) {
        LifecycleCallbackDefaults.onPostCreate(this, client, savedInstanceState);
    }

    @Override
    public void onBackPressed(LifecycleHost client) {
        LifecycleCallbackDefaults.onBackPressed(this, client);
    }

    @Override
    public void onLowMemory(LifecycleHost client) {
        LifecycleCallbackDefaults.onLowMemory(this, client);
    }

    @Override
    public void onSaveInstanceState(LifecycleHost client, Bundle outState) {
        LifecycleCallbackDefaults.onSaveInstanceState(this, client, outState);
    }

    @Override
    public void onRestoreInstanceState(LifecycleHost client, Bundle savedInstanceState) {
        LifecycleCallbackDefaults.onRestoreInstanceState(this, client, savedInstanceState);
    }

    @Override
    public void onContentChanged(LifecycleHost client) {
        LifecycleCallbackDefaults.onContentChanged(this, client);
    }

    @Override
    public void onActivityResult(LifecycleHost client, int requestCode, int resultCode, Intent data) {
        LifecycleCallbackDefaults.onActivityResult(this, client, requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(LifecycleHost client, int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        LifecycleCallbackDefaults.onRequestPermissionsResult(this, client, requestCode, permissions, grantResults);
    }

    @Override
    public void onWindowFocusChanged(LifecycleHost client, boolean hasFocus) {
        LifecycleCallbackDefaults.onWindowFocusChanged(this, client, hasFocus);
    }

    @Override
    public boolean onKeyEvent(LifecycleHost client, KeyEvent event) {
        // Returns whatever the default handler decides about consuming the key.
        return LifecycleCallbackDefaults.onKeyEvent(this, client, event);
    }
}
