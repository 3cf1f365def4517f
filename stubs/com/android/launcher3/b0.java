// Stand-in for Launcher3 (the launcher host, not served): the launcher activity that
// NexusLauncherActivity extends. It shows a plain home screen: an empty grid over the hotseat with
// the app's star, the left screen as its drawer, and the popup container over all; its loader reads the installed apps
// from LauncherApps and the widgets, and runs the model's tasks on package changes and user unlocks.
package com.android.launcher3;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.UserHandle;
import android.util.Log;
import android.view.Gravity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.drawerlayout.widget.DrawerLayout;

import com.android.launcher3.allapps.AllAppsContainerView;
import com.android.launcher3.allapps.AppsList;
import com.android.launcher3.compat.LauncherAppsCompat;
import com.android.launcher3.compat.UserManagerCompat;
import com.syvano.core.LifecycleListener;
import com.valsalor.leftscreen.adapter.Data;
import com.valsalor.views.DataLayout;
import com.valsalor.views.StarContainerLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.common.BadgeKey;
import app.common.ComponentUserKey;
import app.data.AppContextHelper;
import app.leftscreen.DataUpdateTask;
import app.leftscreen.LeftScreenViewHolder;
import app.model.GameLibrary;
import app.model.LoaderTask;
import app.model.PackageUpdateTask;
import app.model.UserUnlockTask;
import app.model.WidgetListLoader;
import app.shortcuts.ShortcutStore;
import app.premium.PremiumState;
import app.wallpaper.WallpaperColorTracker;
import model.ModelCallbacks;

public class b0 extends LauncherActivity implements WallpaperColorTracker.ChangeCallback, LoaderTask.Callbacks {
    /** The layouts the app added to the home screen (u4). */
    public final HomeLayouts O = new HomeLayouts(this);
    /** The star view of the home page, which plays after the lock animation. */
    public StarView P;
    /** The launcher's main-thread handler. */
    public final Handler G = new Handler(Looper.getMainLooper());

    private CellLayout workspace;
    private Workspace workspacePages;
    private final k_2 insets = new k_2();
    private final List<ModelCallbacks> modelCallbacks = new ArrayList<>();
    private List<e_2> boundApps;
    private AppsList drawerApps;
    private AllAppsContainerView appsView;
    private boolean workspaceLocked;
    private boolean wasPremium;
    private boolean premiumEnded;
    private d0_2 appState;
    /** The launcher's model: its items and, per activity, the count of deep shortcuts. */
    private final GameLibrary model = new GameLibrary();
    private HashMap<ComponentUserKey, Integer> shortcutCounts = new HashMap<>();
    /** The model's widgets, as the widget picker reads them. */
    private final WidgetListLoader widgets = new WidgetListLoader();
    /** As Launcher3's model, package changes run the model's task for the package's shortcuts. */
    private final LauncherApps.Callback packageCallback = new LauncherApps.Callback() {
        @Override
        public void onPackageRemoved(String packageName, UserHandle user) {
            onPackageChanged(packageName, user);
        }

        @Override
        public void onPackageAdded(String packageName, UserHandle user) {
            onPackageChanged(packageName, user);
        }

        @Override
        public void onPackageChanged(String packageName, UserHandle user) {
            r0_2.K(() -> {
                enqueue(new PackageUpdateTask(packageName,
                        ShortcutStore.getInstance(b0.this).queryForUser(packageName, user), user, true));
                widgets.loadWidgets(appState, new BadgeKey(packageName, user));
            });
        }

        @Override
        public void onPackagesAvailable(String[] packageNames, UserHandle user, boolean replacing) {
        }

        @Override
        public void onPackagesUnavailable(String[] packageNames, UserHandle user, boolean replacing) {
        }
    };
    /** As Launcher3's model, an unlocked profile runs the model's user unlock task. */
    private final BroadcastReceiver unlockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UserHandle user = intent.getParcelableExtra(Intent.EXTRA_USER);
            if (user != null) {
                r0_2.K(() -> enqueue(new UserUnlockTask(user)));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // As Launcher3 does, the theme follows the wallpaper and is set before the views exist.
        WallpaperColorTracker colors = WallpaperColorTracker.getInstance(this);
        colors.setTarget(this);
        z4(colors.isDarkThemeSupported(), colors.isDarkTextSupported());
        super.onCreate(savedInstanceState);
        wasPremium = isPremium();
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        workspace = new CellLayout(this);
        workspacePages = new Workspace(this);
        workspacePages.addPage(workspace);
        // As Launcher3's options menu does, a long press on the home screen opens its settings.
        workspace.setOnLongClickListener(v -> {
            // This stub opens the settings at once; Launcher3's long press shows an options popup
            // that offers wallpapers, widgets and settings.
            startActivity(new Intent(Intent.ACTION_APPLICATION_PREFERENCES).setPackage(getPackageName()));
            return true;
        });
        // As Launcher3 does, a fling up on the home screen opens the all-apps drawer.
        GestureDetector flings = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent down, MotionEvent up, float velocityX, float velocityY) {
                if (velocityY >= 0) return false;
                // This stub only makes the drawer visible; Launcher3 slides the drawer up with the
                // swipe.
                getAppsView().setVisibility(View.VISIBLE);
                return true;
            }
        });
        workspace.setOnTouchListener((v, event) -> {
            flings.onTouchEvent(event);
            return false;
        });
        content.addView(workspacePages, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        content.addView(getHotseat(), new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, DeviceUtils.pxFromDp(96, getResources().getDisplayMetrics())));
        getDragLayer().addView(content);
        addStar();
        // The home screen is the content of the drawer layout the left screen's views look up.
        CustomDrawerLayout drawerLayout = new CustomDrawerLayout(this);
        drawerLayout.setId(R.id.drawerLayout);
        drawerLayout.addView(getDragLayer());
        addLeftScreen(drawerLayout);
        // The popups open over the home screen and the left screen.
        FrameLayout root = new FrameLayout(this);
        root.addView(drawerLayout);
        FrameLayout popupContainer = new FrameLayout(this);
        popupContainer.setId(R.id.popupContainer);
        root.addView(popupContainer, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
    }

    /**
     * The home page's star: a tap locks the workspace and slides the star off; when that lock
     * animation ends, the launcher is told (onLockAnimFinished).
     */
    private void addStar() {
        HomeStar star = new HomeStar(this);
        ImageView icon = new ImageView(this);
        icon.setImageResource(android.R.drawable.btn_star_big_on);
        star.addView(icon);
        star.setOnClickListener(v -> {
            N4(true, true, false);
            star.setStayLocked(true);
        });
        int size = DeviceUtils.pxFromDp(48, getResources().getDisplayMetrics());
        getDragLayer().addView(star,
                new FrameLayout.LayoutParams(size, size, Gravity.START | Gravity.CENTER_VERTICAL));
        P = star;
    }

    /** The star's lock animation has ended. */
    public void onLockAnimFinished() {
    }

    /** The left screen is the drawer: one card a promoted app, each bound by its update task. */
    private void addLeftScreen(CustomDrawerLayout drawerLayout) {
        LeftScreenViewHolder leftScreen = new LeftScreenViewHolder();
        leftScreen.bindMain(getLayoutInflater().inflate(R.layout.left_screen, drawerLayout, false));
        for (int i = 0; i < AppContextHelper.CARD_PACKAGES.size(); i++) {
            DataLayout card = (DataLayout) getLayoutInflater().inflate(R.layout.left_screen_card,
                    leftScreen.getChildContainer(), false);
            leftScreen.getChildContainer().addView(card);
            DataUpdateTask task = new DataUpdateTask() {
                @Override
                public void bind(Data data, int index) {
                    card.setData(data);
                }
            };
            task.updateData(AppContextHelper.forPackage(this, AppContextHelper.CARD_PACKAGES.get(i)), i);
            G.post(task);
        }
        drawerLayout.addView(leftScreen.getMainView(), new DrawerLayout.LayoutParams(
                DrawerLayout.LayoutParams.MATCH_PARENT, DrawerLayout.LayoutParams.MATCH_PARENT, Gravity.START));
        leftScreen.getScrollView().findContentViews();
        leftScreen.getScrollView().showActualContent();
    }

    @Override
    protected void onDestroy() {
        if (appState != null) {
            ((LauncherApps) getSystemService(LAUNCHER_APPS_SERVICE)).unregisterCallback(packageCallback);
            unregisterReceiver(unlockReceiver);
        }
        if (WallpaperColorTracker.isCurrentTarget(this)) {
            WallpaperColorTracker.getInstance(this).setTarget(null);
        }
        super.onDestroy();
    }

    /** The wallpaper now asks for another theme: the activity is built again with it. */
    @Override
    public void onChanged() {
        recreate();
    }

    /** Sets the theme: dark, else dark text on a light one, else the light one. */
    public void z4(boolean isDark, boolean supportsDarkText) {
        // This stub ignores supportsDarkText; Launcher3 picks a light theme with dark text when it
        // is true.
        if (isDark) {
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_NoActionBar);
        } else {
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
        }
    }

    /** Whether the home screen has a page of its own content left of the workspace; the plain one has none. */
    protected boolean b2() {
        return false;
    }

    /** The window insets and the views that follow them. */
    public k_2 m2() {
        return insets;
    }

    public CellLayout getWorkspace() {
        return workspace;
    }

    /** The workspace's pages. */
    public Workspace M3() {
        return workspacePages;
    }

    /** Shows the workspace: floating views and the drawer close. */
    public void Z4(boolean animated) {
        AbstractFloatingView.closeOpenViews(this, ~0);
        if (appsView != null) appsView.setVisibility(View.GONE);
        workspacePages.setVisibility(View.VISIBLE);
    }

    /** Locks or unlocks the workspace against edits; with notify, it is drawn again. */
    public void N4(boolean locked, boolean animate, boolean notify) {
        workspaceLocked = locked;
        if (notify && workspacePages != null) {
            workspacePages.invalidate();
        }
    }

    public boolean isWorkspaceLocked() {
        return workspaceLocked;
    }

    /** Runs the work on the main thread, after what is already queued there. */
    public void T1(Runnable r) {
        G.post(r);
    }

    /** The app tells the launcher about a layout it shows on the home screen. */
    public void u4(View layout) {
        O.add(layout);
        if (layout instanceof LifecycleListener) {
            //noinspection unchecked
            addLifecycleCallbacks((LifecycleListener) layout);
        }
    }

    /** The apps of the drawer. */
    public AppsList x3() {
        if (drawerApps == null) {
            drawerApps = new AppsList(this);
        }
        return drawerApps;
    }

    /** The all-apps drawer, built when first asked for; it lies over the home screen, hidden until opened. */
    public AllAppsContainerView getAppsView() {
        if (appsView == null) {
            appsView = new AllAppsContainerView(this, x3());
            appsView.setVisibility(View.GONE);
            getDragLayer().addView(appsView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
        return appsView;
    }

    /** The result of the update check: whether an update is available. */
    public void O(boolean isUpdateAvailable) {
        Log.d("Launcher", "update available: " + isUpdateAvailable);
    }

    @Override
    public void onToggled(boolean status) {
        O(status);
    }

    /** The purchases changed: notes whether premium has just ended. */
    public void onPurchasesUpdated() {
        boolean premium = isPremium();
        premiumEnded = wasPremium && !premium;
        wasPremium = premium;
    }

    /** Whether the last purchase update ended premium. */
    public boolean T0() {
        return premiumEnded;
    }

    private boolean isPremium() {
        return getApplication() instanceof PremiumState && ((PremiumState) getApplication()).isPremium();
    }

    /** Model callbacks to bind the loaded apps to. */
    public void addModelCallbacks(ModelCallbacks callbacks) {
        modelCallbacks.add(callbacks);
        if (boundApps != null) {
            U2(callbacks);
        }
    }

    /**
     * Loads the installed apps and the widgets on the launcher's thread, then binds the apps on the
     * main thread; from then on package changes and user unlocks run the model's tasks, bound to
     * this home screen.
     */
    public void startLoader() {
        if (appState == null) {
            appState = new d0_2(this);
            ((LauncherApps) getSystemService(LAUNCHER_APPS_SERVICE)).registerCallback(packageCallback);
            registerReceiver(unlockReceiver, new IntentFilter(Intent.ACTION_MANAGED_PROFILE_UNLOCKED));
        }
        r0_2.K(() -> {
            List<e_2> apps = loadApps();
            widgets.loadWidgets(appState, null);
            G.post(() -> bind(apps));
        });
    }

    private List<e_2> loadApps() {
        List<e_2> apps = new ArrayList<>();
        LauncherAppsCompat launcherApps = LauncherAppsCompat.getInstance(this);
        for (UserHandle user : UserManagerCompat.getInstance(this).getUserProfiles()) {
            for (LauncherActivityInfo info : launcherApps.getActivityList(null, user)) {
                apps.add(new e_2(info));
            }
        }
        return apps;
    }

    private void bind(List<e_2> apps) {
        if (isDestroyed()) {
            return;
        }
        boundApps = apps;
        for (ModelCallbacks callbacks : new ArrayList<>(modelCallbacks)) {
            U2(callbacks);
        }
    }

    /** Binds the loaded apps to the callbacks. */
    public void U2(ModelCallbacks callbacks) {
        callbacks.bindApps(boundApps);
    }

    /** Runs the model task on the launcher's thread (the caller's); its results come back here. */
    private void enqueue(LoaderTask task) {
        task.init(appState, model, new b_2(), this);
        // This stub runs the task at once on the calling thread; Launcher3's model hands the task
        // to its worker executor.
        task.run();
    }

    /** The shortcut items changed: their views on the grid are drawn again. */
    @Override
    public void bindShortcutsChanged(ArrayList<m1_2> updated, UserHandle user) {
        // This stub only redraws the grid; Launcher3 applies each changed item to its icon view
        // again.
        workspace.invalidate();
    }

    /** The shortcut items are gone: their views leave the grid. */
    @Override
    public void bindItemsRemoved(ArrayList<y_2> removed) {
        for (int i = workspace.getChildCount() - 1; i >= 0; i--) {
            if (removed.contains(workspace.getChildAt(i).getTag())) {
                workspace.removeItemView(workspace.getChildAt(i));
            }
        }
    }

    @Override
    public void bindShortcutCounts(HashMap<ComponentUserKey, Integer> counts) {
        shortcutCounts = counts;
    }

    public WidgetListLoader getWidgetsModel() {
        return widgets;
    }

    /** How many deep shortcuts the activity offers, as the model last bound. */
    public int getShortcutCount(ComponentName activity, UserHandle user) {
        Integer count = shortcutCounts.get(new ComponentUserKey(activity, user));
        return count == null ? 0 : count;
    }

    /** The star view of the home screen, as the launcher drives it. */
    public interface StarView {
        void setStartBumpLoopAfterLockAnim(boolean startBumpLoopAfterLockAnim);

        /** Starts the star's animation. */
        void s();
    }

    /** The app's star view on the home page; it tells the launcher when its lock animation ends. */
    static class HomeStar extends StarContainerLayout implements StarView {
        private boolean locking;

        HomeStar(b0 launcher) {
            super(launcher, null);
        }

        @Override
        public void setStayLocked(boolean stayLocked) {
            locking = stayLocked && !isStayLocked();
            super.setStayLocked(stayLocked);
        }

        @Override
        public void setFractionX(float value) {
            super.setFractionX(value);
            // The lock animation slides the star fully off (fraction 1), then ends.
            if (locking && value == 1f) {
                locking = false;
                post(((b0) getContext())::onLockAnimFinished);
            }
        }

        /** Brings the star back; once in place it bumps if asked to. */
        @Override
        public void s() {
            setStayLocked(false);
        }
    }
}
