package app.util;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;

import java.util.Map;
import java.util.HashMap;

public class ViewUtils {
    /**
     * Keyed strongly by view, so an entry lives until the view attaches and its listener removes
     * it.
     */
    private static final Map<View, AttachCallbacks<View.OnAttachStateChangeListener>> attachStateListeners = new HashMap<>();
    private static final Map<View, AttachCallbacks<ViewTreeObserver.OnPreDrawListener>> preDrawListeners = new HashMap<>();
    private static final Map<View, AttachCallbacks<ViewTreeObserver.OnGlobalLayoutListener>> layoutListeners = new HashMap<>();

    public static int dpToPx(@NonNull Context context, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * A null map creates a fresh value each call and caches nothing.
     */
    public static <K, V> V getOrCreate(Map<K, V> map, K key, Provider<V> provider) {
        if (map == null) {
            return provider.create();
        } else {
            V value = map.get(key);
            if (value != null) {
                return value;
            } else {
                value = provider.create();
                map.put(key, value);
                return value;
            }
        }
    }

    private static void setTopMargin(View view, int margin) {
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            params.topMargin = margin;
            view.requestLayout();
        }
    }

    /**
     * Runs the action at once if the view is attached, or queues it to run once on the next
     * attach.
     */
    public static void runWhenAttached(@Nullable View target, @NonNull Runnable action) {
        if (target == null) {
            return;
        }

        if (ViewCompat.isAttachedToWindow(target)) {
            action.run();
        } else {
            AttachCallbacks<View.OnAttachStateChangeListener> callbacks =
                    getOrCreate(attachStateListeners, target, AttachCallbacks::new);
            // A new listener is built on every call but only registered when none is attached yet;
            // later calls just append to the queue.
            View.OnAttachStateChangeListener listener = new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View view) {
                    for (Runnable pendingRunnable : callbacks.getPendingRunnables()) {
                        pendingRunnable.run();
                    }
                    // Order matters: queued actions run first, then the listener unregisters
                    // itself and the map entry is dropped, so a later call starts a fresh queue.
                    callbacks.markFinished();
                    callbacks.detach(target::removeOnAttachStateChangeListener);
                    attachStateListeners.remove(target);
                }

                @Override
                public void onViewDetachedFromWindow(View view) {
                }
            };

            if (callbacks.isFinished()) {
                action.run();
            } else if (!callbacks.isAttached()) {
                callbacks.addOrRun(action);
                callbacks.setValue(listener);
                callbacks.attach(target::addOnAttachStateChangeListener);
            } else {
                callbacks.addOrRun(action);
            }
        }
    }

    public static void setPaddingBottom(@Nullable View view, int padding) {
        if (view != null) {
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

    public static int spToPx(@NonNull Context context, float sp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }

    /**
     * Layout params may not be set before attach, so the margin update waits until then.
     */
    public static void setTopMarginWhenAttached(@Nullable View view, int margin) {
        if (view == null) {
            return;
        }
        runWhenAttached(view, () -> setTopMargin(view, margin));
    }
}
