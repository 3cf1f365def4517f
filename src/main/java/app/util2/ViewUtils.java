/*
 * Static view helpers: visibility changes routed through runOnMainThread and reported to per-view
 * PurchaseType observers, fade animations, padding, margin and height setters, unit conversion,
 * theme lookups and system UI flags. Deferred work goes through runWhenAttached and
 * runWhenDetached. They keep one PendingListeners record per view in a static map, register a
 * single attach-state listener for it and queue actions on that record. When the event fires they
 * run the actions, unregister the listener and drop the entry. addObserver queues a cleanup that
 * clears the view's observers on detach. Every shared map is an unsynchronized HashMap that holds
 * its views until their entries are removed.
 */
package app.util2;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleableRes;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ViewUtils {

    /**
     * Per view, the actions waiting for the view to attach to a window and the listener registered
     * to run them. The entry is removed once the actions run, or when a purge finds that the
     * view's owner is dead.
     */
    private static final Map<View, PendingListeners<View.OnAttachStateChangeListener>>
            attachListeners = new HashMap<>(0);
    /**
     * Same shape, but for detach; unlike the attach map, purging a dead owner's entry here still
     * runs its queued actions.
     */
    private static final Map<View, PendingListeners<View.OnAttachStateChangeListener>>
            detachListeners = new HashMap<>(0);
    private static final Map<View, PendingListeners<ViewTreeObserver.OnPreDrawListener>>
            preDrawListeners = new HashMap<>(0);
    private static final Map<View, PendingListeners<ViewTreeObserver.OnGlobalLayoutListener>>
            globalLayoutListeners = new HashMap<>(0);
    /**
     * Observers told of each visibility change made through setVisibilityNow. Each set is a
     * HashSet, so adding the same observer twice keeps one copy, and call order is unspecified.
     */
    private static final Map<View, Set<PurchaseType>>
            viewObservers = new HashMap<>(0);
    /**
     * At most one cleanup runnable per view. Repeated addObserver calls reuse it, and running it
     * removes its own entry.
     */
    private static final Map<View, Runnable>
            pendingActions = new HashMap<>(0);

    /**
     * Scratch list shared by both run-when methods to collect views to purge; it is emptied before
     * and after each use.
     */
    private static final List<View> pendingViews = new ArrayList<>();

    /**
     * Pre-order walk: the consumer sees a group before its children, and children in index order.
     * For A holding B and C, with C holding D, the order is A, B, C, D; null children are skipped
     * by the null check.
     */
    public static void forEachViewRecursive(View view, CollectionUtils.Consumer<View> consumer) {
        if (view == null) {
            return;
        }
        consumer.accept(view);
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                forEachViewRecursive(group.getChildAt(i), consumer);
            }
        }
    }

    private static void ensureCleanup(@NonNull View view) {
        // The owner check, not window attachment, picks the path. With a live owner the cleanup
        // waits for a detach event. With a dead owner and the view outside any window it runs at
        // once. With a dead owner and the view still in a window it waits.
        final Runnable r = CollectionUtils.getOrCompute(pendingActions, view,
                () -> createClearAction(view));
        runWhenDetached(view, isAttached(view, true), r);
    }

    public static int spToPx(@NonNull Context context, float sp) {
        // applyDimension scales by the display's font-scaling metrics, and the int cast then drops
        // any fractional pixel rather than rounding it.
        return (int)TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP,
                sp,
                context.getResources().getDisplayMetrics()
        );
    }

    public static void clearObservers(@NonNull View view) {
        // Guards against null despite the annotation, so a call with no view is ignored.
        if (view == null) {
            return;
        }
        final Set<PurchaseType> set = viewObservers.get(view);
        if (set != null) {
            // The set is emptied before its entry is dropped, so any code still holding this set
            // sees no observers.
            set.clear();
            viewObservers.remove(view);
        }
    }

    private static void notifyVisibilityChanged(@NonNull View view, int value) {
        // Views with no observers are skipped; each observer gets the view and the new visibility
        // constant.
        final Set<PurchaseType> set = viewObservers.get(view);
        if (set != null) {
            CollectionUtils.forEachSafe(set, observer -> notifyObserver(view, value, observer));
        }
    }

    public static int dpToPx(@NonNull Context context, float dp) {
        // Scales by display density and truncates: 1.5dp at density 2.0 gives 3, while 1.3dp gives
        // 2.6 and so returns 2.
        return (int)TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                context.getResources().getDisplayMetrics()
        );
    }

    public static void fadeIn(@NonNull View view) {
        // Default 300 ms fade with no caller listener.
        fadeInWithListener(view, 300, null);
    }

    public static void fadeInWithDuration(@NonNull View view, int duration) {
        fadeInWithListener(view, duration, null);
    }

    public static void fadeInWithListener(@NonNull View view, int duration,
            @Nullable Animation.AnimationListener listener) {
        if (view == null) {
            return;
        }
        // Skipped when the view is already mostly opaque, visible and not animating, so repeat
        // calls do not restart the animation.
        final Animation running = view.getAnimation();
        if (view.getAlpha() >= 0.9f && isVisible(view)
                && (running == null || running.hasEnded())) {
            return;
        }
        // The skip test above runs on the caller's thread; only starting the animation is handed
        // to runOnMainThread. A GONE view at full alpha passes the test and fades in.
        runOnMainThread(() -> startFadeIn(duration, view, listener));
    }

    public static void fadeOut(@NonNull View view) {
        // Default 300 ms fade that leaves the view GONE.
        fadeOutWithDuration(view, 300, View.GONE);
    }

    public static void fadeOutWithDuration(@NonNull View view, int duration, int visibility) {
        fadeOutWithListener(view, duration, visibility, null);
    }

    public static void fadeOutWithListener(@NonNull View view, int duration, int visibility,
            @Nullable Animation.AnimationListener listener) {
        if (view == null) {
            return;
        }
        // A view that is already mostly transparent or GONE is left alone. An INVISIBLE view at
        // full alpha still fades: the listener shows it when the fade starts, then applies the
        // requested visibility at the end.
        if (view.getAlpha() < 0.9f || view.getVisibility() == View.GONE) {
            return;
        }
        runOnMainThread(() -> startFadeOut(view, duration, listener, visibility));
    }

    private static <T> T resolveAttribute(@NonNull Context context, @AttrRes int resId, T defValue,
            CollectionUtils.Mapper<TypedValue, T> mapper) {
        final TypedValue typedValue = new TypedValue();
        final Resources.Theme theme = context.getTheme();
        // resolveRefs is true, so an attribute that points at another resource is followed to its
        // final value before the mapper sees it.
        if (theme.resolveAttribute(resId, typedValue, true)) {
            return mapper.apply(typedValue);
        }
        new StringBuilder()
                .append("getResourceIdOfAttribute: Failed to resolve attribute ")
                .append(context.getResources().getResourceEntryName(resId));
        // An unresolved attribute falls back to the caller's default.
        return defValue;
    }

    /**
     * Reports whether the view's owner is still alive, not whether the view is in a window. The
     * checks run in order and the first owner found decides. A fragment (checked only when
     * recursive) must be added. An Activity must not be finishing and, where supported, not
     * destroyed. Any Service counts as alive. Otherwise the result is whether findContext locates
     * an Application.
     */
    public static boolean isAttached(@NonNull View view, boolean recursive) {
        if (view == null) {
            return false;
        }
        if (recursive) {
            Fragment fragment = null;
            try {
                // findFragment throws IllegalStateException when the view is not inside a
                // fragment; that case falls through to the context checks.
                fragment = FragmentManager.findFragment(view);
            } catch (IllegalStateException ignored) {}
            if (fragment != null) {
                return fragment.isAdded();
            }
        }
        Activity activity = CollectionUtils.findContextInApp(view.getContext(),
                Activity.class);
        if (activity != null) {
            if (BuildFlags.supportsIsDestroyed) {
                return !activity.isFinishing() && !activity.isDestroyed();
            }
            return !activity.isFinishing();
        }
        Service service = CollectionUtils.findContextInApp(view.getContext(),
                Service.class);
        if (service != null) {
            return true;
        }
        Application application = CollectionUtils.findContext(view.getContext(),
                Application.class, false);
        return application != null;
    }

    private static void cleanupView(View view) {
        // Drops the observers and the cached cleanup runnable, so a later addObserver creates a
        // fresh runnable and registers it again.
        clearObservers(view);
        pendingActions.remove(view);
    }

    private static void startFadeIn(int duration, View view, Animation.AnimationListener listener) {
        // Always animates from 0 to 1, whatever the view's current alpha; the listener makes the
        // view visible when the animation starts.
        final AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
        fadeIn.setDuration(duration);
        fadeIn.setAnimationListener(new FadeInAnimationListener(view, listener));
        view.startAnimation(fadeIn);
    }

    private static void startFadeOut(View view, int duration, Animation.AnimationListener listener,
            int visibility) {
        // Starts from the view's current alpha, so a view at 0.95 fades from 0.95 to 0 over the
        // full duration.
        final AlphaAnimation fadeOut = new AlphaAnimation(view.getAlpha(), 0f);
        fadeOut.setDuration(duration);
        fadeOut.setAnimationListener(new FadeOutAnimationListener(view, listener, visibility));
        view.startAnimation(fadeOut);
    }

    private static Runnable createClearAction(View view) {
        // The lambda holds the view, and pendingActions keeps the lambda until cleanupView runs.
        return () -> cleanupView(view);
    }

    private static void notifyObserver(View view, int value, PurchaseType observer) {
        observer.onVisibilityChanged(view, value);
    }

    private static void queueIfNotAttached(View view, PendingListeners<?> pendingListeners) {
        // Uses the owner check, so views whose fragment, activity or other owner is gone are
        // gathered for purging.
        if (!isAttached(view, true)) {
            pendingViews.add(view);
        }
    }

    private static void removeAttachListenersOf(View view) {
        // Removes the entry and unregisters its listener without running the queued actions, so
        // work waiting on attach for a dead owner is dropped.
        final PendingListeners<View.OnAttachStateChangeListener> pendingListeners =
                attachListeners.remove(view);
        if (pendingListeners != null) {
            pendingListeners.releaseListeners(listener -> removeAttachListener(view, listener));
        }
    }

    private static void queueIfNotDetached(View view, PendingListeners<?> pendingListeners) {
        // Same owner test as the attach purge.
        if (!isAttached(view, true)) {
            pendingViews.add(view);
        }
    }

    private static void removeDetachListenersOf(View view) {
        final PendingListeners<View.OnAttachStateChangeListener> pendingListeners =
                detachListeners.remove(view);
        if (pendingListeners != null) {
            // Unlike the attach purge, queued detach actions run before the listener is removed,
            // so cleanup such as removing observers still happens for a dead owner.
            CollectionUtils.forEachSafe(pendingListeners.getActions(), Runnable::run);
            pendingListeners.clearActions();
            pendingListeners.releaseListeners(listener -> removeDetachListener(view, listener));
        }
    }

    private static void setTopMargin(View view, int margin) {
        // Only margin-capable layout params are changed; with no params, or plain ones, the call
        // does nothing. requestLayout is needed because editing the params object in place does
        // not start a new layout pass.
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            params.topMargin = margin;
            view.requestLayout();
        }
    }

    public static void setPaddingBottom(@Nullable View view, int padding) {
        if (view != null) {
            // Each padding setter keeps the other three sides at their current values.
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), padding);
        }
    }

    public static void setPaddingLeft(@Nullable View view, int padding) {
        if (view != null) {
            view.setPadding(padding, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
        }
    }

    public static void setPaddingRight(@Nullable View view, int padding) {
        if (view != null) {
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), padding, view.getPaddingBottom());
        }
    }

    public static void setPaddingTop(@Nullable View view, int padding) {
        if (view != null) {
            view.setPadding(view.getPaddingLeft(), padding, view.getPaddingRight(), view.getPaddingBottom());
        }
    }

    public static void setTopMarginWhenAttached(@Nullable View view, int margin) {
        if (view == null) {
            return;
        }
        // Deferred until the view is in a window, and the params are read when the action runs; a
        // view that is already attached is updated at once on this thread.
        runWhenAttached(view, () -> setTopMargin(view, margin));
    }

    private static void setLeftMargin(View view, int leftMargin) {
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams)view.getLayoutParams()).leftMargin = leftMargin;
            view.requestLayout();
        }
    }

    private static void setRightMargin(View view, int rightMargin) {
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams)view.getLayoutParams()).rightMargin = rightMargin;
            view.requestLayout();
        }
    }

    private static void setVisibilityNow(View view, int visibility) {
        // Observers are told after the view changes, with the value just set.
        view.setVisibility(visibility);
        notifyVisibilityChanged(view, visibility);
    }

    public static void setInvisible(@Nullable View view) {
        // Routed through runOnMainThread, and only when the visibility differs at call time.
        setVisibilityDeferred(view, View.INVISIBLE);
    }

    public static void setGone(@Nullable View view) {
        setVisibilityDeferred(view, View.GONE);
    }

    public static void setLeftMarginWhenAttached(@Nullable View view, int leftMargin) {
        if (view == null) {
            return;
        }
        // Same deferral as the top margin.
        runWhenAttached(view, () -> setLeftMargin(view, leftMargin));
    }

    public static void setRightMarginWhenAttached(@Nullable View view, int rightMargin) {
        if (view == null) {
            return;
        }
        runWhenAttached(view, () -> setRightMargin(view, rightMargin));
    }

    private static void setHeightNow(View view, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Skipped when the params are missing or the height already matches, which avoids a
        // needless layout request; values such as MATCH_PARENT are stored as given.
        if (params != null && params.height != height) {
            params.height = height;
            view.requestLayout();
        }
    }

    public static void obtainAttributes(@NonNull Context context, @Nullable AttributeSet attributeSet,
            @StyleableRes int[] attrs, @NonNull CollectionUtils.Consumer<TypedArray> consumer) {
        TypedArray attributes = context.obtainStyledAttributes(attributeSet, attrs);
        // The TypedArray is recycled right after the consumer returns, so the consumer must not
        // keep it.
        consumer.accept(attributes);
        attributes.recycle();
    }

    public static void clearSystemUiFlag(@Nullable View view, int flag) {
        if (view == null) {
            return;
        }
        // Clears only when every bit of the flag is set: flag 0x2000 on visibility 0x2100 leaves
        // 0x0100. A multi-bit flag that is only partly set is left untouched.
        if ((view.getSystemUiVisibility() & flag) == flag) {
            view.setSystemUiVisibility(view.getSystemUiVisibility() & ~flag);
        }
    }

    /**
     * Runs the action now if the view is in a window. Otherwise the action is queued on the view's
     * pending record until onViewAttachedToWindow, where every queued action runs, the listener is
     * removed and the entry is dropped. Each call also purges the records of views whose owner is
     * no longer alive, and their queued actions are discarded.
     */
    public static void runWhenAttached(@Nullable View view, @NonNull Runnable runnable) {
        if (view == null) {
            return;
        }
        if (ViewCompat.isAttachedToWindow(view)) {
            runnable.run();
        } else {
            final Map<View, PendingListeners<
                    View.OnAttachStateChangeListener>> ls = attachListeners;
            final PendingListeners<View.OnAttachStateChangeListener> pending = CollectionUtils.getOrCompute(ls, view,
                    ViewUtils::newAttachMap);
            // Purge pass: gather views with dead owners, which can include the current view, then
            // drop their records. The local record is still used below even if its entry was
            // removed.
            pendingViews.clear();
            CollectionUtils.forEachEntrySafe(ls, ViewUtils::queueIfNotAttached);
            CollectionUtils.forEachSafe(pendingViews, ViewUtils::removeAttachListenersOf);
            pendingViews.clear();
            // Built on every call, but registered only by the first queued request for the view.
            View.OnAttachStateChangeListener attachListener = new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    CollectionUtils.forEachSafe(pending.getActions(), Runnable::run);
                    pending.clearActions();
                    pending.releaseListeners(listener -> removeListener(view, listener));
                    ls.remove(view);
                }
                @Override
                public void onViewDetachedFromWindow(View v) {
                }
                private static void removeListener(View v,
                        View.OnAttachStateChangeListener listener) {
                    v.removeOnAttachStateChangeListener(listener);
                }
            };
            // Three cases. A record already marked done runs the action at once. A record that
            // already has a listener just queues the action, so one listener serves every action
            // for a view. Otherwise this is the first request: it queues the action and registers
            // the new listener.
            if (pending.isDone()) {
                runnable.run();
                ls.remove(view);
            } else if (pending.hasListener()) {
                pending.addAction(runnable);
            } else {
                pending.addAction(runnable);
                pending.addListener(attachListener);
                pending.forEachListener(listener -> addAttachListener(view, listener));
            }
        }
    }

    /**
     * When allowAttached is true the action is queued even if the view is not in a window. Such an
     * action then runs on a later detach, or during a purge once the view's owner is gone.
     */
    public static void runWhenDetached(@Nullable View view, boolean allowAttached, @NonNull Runnable runnable) {
        if (view == null) {
            return;
        }
        // The action runs at once only when allowAttached is false and the view is outside any
        // window.
        if (!allowAttached && !ViewCompat.isAttachedToWindow(view)) {
            runnable.run();
        } else {
            final Map<View, PendingListeners<View.OnAttachStateChangeListener>> ls = detachListeners;
            final PendingListeners<View.OnAttachStateChangeListener> pending = CollectionUtils.getOrCompute(ls, view,
                    ViewUtils::newDetachMap);
            pendingViews.clear();
            // Purge pass over detach records: for views with dead owners, the queued actions run
            // and the listeners are removed.
            CollectionUtils.forEachEntrySafe(ls, ViewUtils::queueIfNotDetached);
            CollectionUtils.forEachSafe(pendingViews, ViewUtils::removeDetachListenersOf);
            pendingViews.clear();
            View.OnAttachStateChangeListener detachListener = new View.OnAttachStateChangeListener() {
                @Override
                public void onViewDetachedFromWindow(View v) {
                    CollectionUtils.forEachSafe(pending.getActions(), Runnable::run);
                    pending.clearActions();
                    pending.releaseListeners(listener -> removeListener(view, listener));
                    ls.remove(view);
                }
                @Override
                public void onViewAttachedToWindow(View v) {
                }
                private static void removeListener(View v, View.OnAttachStateChangeListener listener) {
                    v.removeOnAttachStateChangeListener(listener);
                }
            };
            // Same three cases as runWhenAttached: a done record runs the action now, an existing
            // listener just queues it, and otherwise the action is queued and the listener
            // registered.
            if (pending.isDone()) {
                runnable.run();
                ls.remove(view);
            } else if (pending.hasListener()) {
                pending.addAction(runnable);
            } else {
                pending.addAction(runnable);
                pending.addListener(detachListener);
                pending.forEachListener(listener -> addDetachListener(view, listener));
            }
        }
    }

    public static void setBottomPadding(@Nullable View view, int bottomPadding) {
        if (view == null) {
            return;
        }
        // Same result as setPaddingBottom.
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(),
                bottomPadding);
    }

    /**
     * Null counts as not gone; an INVISIBLE view is neither gone nor visible.
     */
    public static boolean isGone(View view) {
        return view != null && view.getVisibility() == View.GONE;
    }

    public static void setVisible(@Nullable View view) {
        setVisibilityDeferred(view, View.VISIBLE);
    }

    /**
     * Null counts as not visible.
     */
    public static boolean isVisible(View view) {
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    public static void addObserver(@NonNull View view, @NonNull PurchaseType observer) {
        if (view == null || observer == null) {
            return;
        }
        // Cleanup is arranged before the observer is added. When the cleanup runs at once (dead
        // owner, view outside any window), the observer added next survives until a later
        // clearObservers.
        ensureCleanup(view);
        CollectionUtils.getOrCompute(viewObservers, view, HashSet::new)
                .add(observer);
    }

    public static void setRootSystemUiFlag(@Nullable View view, boolean enable) {
        // Returns early when the light status bar flag is reported as unsupported.
        if (!BuildFlags.supportsLightStatusBar) {
            return;
        }
        if (view == null) {
            return;
        }
        // The flag is applied to the root view of the hierarchy, not to the view passed in.
        final View root = view.getRootView();
        if (enable) {
            setSystemUiFlag(root, View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else {
            clearSystemUiFlag(root, View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    public static void addTopPadding(@Nullable View view, int delta) {
        if (view == null) {
            return;
        }
        // Adds to the current top padding rather than replacing it: top 8 with delta 24 becomes
        // 32, and a second call makes 56. A negative delta shrinks it.
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop() + delta,
                view.getPaddingRight(), view.getPaddingBottom());
    }

    public static void setVisibilityDeferred(@Nullable View view, int visibility) {
        if (view == null) {
            return;
        }
        // Compared on the caller's thread; an equal value queues nothing, so observers hear only
        // about real changes.
        if (view.getVisibility() != visibility) {
            runOnMainThread(() -> setVisibilityNow(view, visibility));
        }
    }

    public static void setSystemUiFlag(@Nullable View view, int flag) {
        if (view == null) {
            return;
        }
        // ORs the flag in when any of its bits is missing: 0x0100 with flag 0x2000 becomes 0x2100.
        if ((view.getSystemUiVisibility() & flag) != flag) {
            view.setSystemUiVisibility(view.getSystemUiVisibility() | flag);
        }
    }

    private static void runOnMainThread(Runnable runnable) {
        CollectionUtils.runOnMainThread(runnable);
    }

    public static void setHeightWhenAttached(@Nullable View view, int height) {
        if (view == null) {
            return;
        }
        // Same deferral as the margin setters; the height is compared when the action runs.
        runWhenAttached(view, () -> setHeightNow(view, height));
    }

    /**
     * Empty record for a view's first queued attach request, created through getOrCompute.
     */
    private static PendingListeners<View.OnAttachStateChangeListener> newAttachMap() {
        return new PendingListeners<>();
    }

    private static void removeAttachListener(View view, View.OnAttachStateChangeListener l) {
        view.removeOnAttachStateChangeListener(l);
    }

    private static void addAttachListener(View view, View.OnAttachStateChangeListener l) {
        view.addOnAttachStateChangeListener(l);
    }

    /**
     * Detach counterpart of newAttachMap.
     */
    private static PendingListeners<View.OnAttachStateChangeListener> newDetachMap() {
        return new PendingListeners<>();
    }

    private static void removeDetachListener(View view, View.OnAttachStateChangeListener l) {
        view.removeOnAttachStateChangeListener(l);
    }

    private static void addDetachListener(View view, View.OnAttachStateChangeListener l) {
        view.addOnAttachStateChangeListener(l);
    }

    public static int getThemeResourceId(Context context, @AttrRes int attr) {
        if (context == null || attr == 0) {
            return 0;
        }
        // Zero covers bad input and an unresolved attribute. A resolved attribute that holds an
        // inline value rather than a resource reference also has resourceId 0.
        return resolveAttribute(context, attr, 0, ViewUtils::toResourceId);
    }

    private static Integer toResourceId(TypedValue tv) {
        return tv.resourceId;
    }

    public static int getThemeValue(Context context, @AttrRes int attr) {
        if (context == null || attr == 0) {
            return 0;
        }
        // Returns the raw data word, for example an ARGB int for an inline color. A resolved value
        // of 0 looks the same as a failure; hasThemeAttribute tells them apart.
        return resolveAttribute(context, attr, 0, ViewUtils::toDataValue);
    }

    private static Integer toDataValue(TypedValue tv) {
        return tv.data;
    }

    public static boolean hasThemeAttribute(Context context, @AttrRes int attr) {
        if (context == null || attr == 0) {
            return false;
        }
        Resources.Theme theme = context.getTheme();
        TypedValue value = new TypedValue();
        // True only when the theme resolves the attribute, following references.
        return theme.resolveAttribute(attr, value, true);
    }

}
