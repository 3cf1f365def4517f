/*
 * Base for debug-panel rows that inflate a layout, bind it to shared preferences and report a
 * value to an optional callback. attachTo inflates getLayoutId() into the parent, stores the view
 * and preferences, and then calls the subclass's bindView. Once the view detaches, the stored
 * references are cleared and releaseViews lets the subclass drop its listeners. Subclasses report
 * through setValue, which skips unchanged values, or through dispatchValueChange, which reports
 * unconditionally.
 */
package com.syvano.core.debugpanel.items;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.syvano.core.DebugPropertyListener;

import app.util2.CollectionUtils;
import app.util2.ViewUtils;

public abstract class BaseDebugItem<Data> {
    @Nullable
    private final CollectionUtils.Consumer<Data> callback;
    @Nullable
    private SharedPreferences preferences;
    @Nullable
    private Data value;
    @Nullable
    private View itemView;

    @Nullable
    protected final String key;

    @Nullable
    protected String title;

    /**
     * Set in attachTo only when the application object implements DebugPropertyListener; otherwise
     * it stays null and only the callback is notified.
     */
    private DebugPropertyListener debugListener;

    private void detachView() {
        this.itemView = null;
        this.preferences = null;
        releaseViews();
    }

    private static void setMatchParentWidth(View view) {
        if (view.getLayoutParams() != null) {
            // Width fills the parent and height wraps content. Assigning the params back makes the
            // view lay out again.
            view.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            view.setLayoutParams(view.getLayoutParams());
        }
    }

    final void dispatchValueChange() {
        // Only Boolean values with a non-empty key reach the listener. It gets the negated value
        // as the second argument and the current value as the third, so true is passed as false,
        // true.
        if (debugListener != null && !TextUtils.isEmpty(key) && value instanceof Boolean) {
            boolean curr = (Boolean) value;
            debugListener.onDebugPropertyChanged(key, !curr, curr);
        }

        if (callback != null) {
            callback.accept(value);
        }
    }

    protected abstract void releaseViews();

    @LayoutRes
    protected abstract int getLayoutId();

    protected abstract void bindView(View view, SharedPreferences sharedPreferences);

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public void attachTo(ViewGroup ll, SharedPreferences sharedPreferences) {
        Context context = ll.getContext();
        View view = LayoutInflater.from(context).inflate(getLayoutId(), ll, false);
        ll.addView(view);

        this.itemView = view;
        this.preferences = sharedPreferences;

        bindView(view, sharedPreferences);
        // The size is applied once the view is attached; if the view has no layout params at that
        // point, nothing changes.
        ViewUtils.runWhenAttached(view, () -> setMatchParentWidth(view));
        ViewUtils.runWhenDetached(view, true, this::detachView);

        Context appContext = context.getApplicationContext();
        if (appContext instanceof DebugPropertyListener) {
            debugListener = (DebugPropertyListener) appContext;
        }
    }

    final void setValue(@Nullable Data value) {
        // The equality check keeps a value that is set again unchanged from notifying a second
        // time.
        if (!CollectionUtils.equalsNullable(this.value, value)) {
            this.value = value;
            dispatchValueChange();
        }
    }

    BaseDebugItem(@Nullable String key, @Nullable CollectionUtils.Consumer<Data> callback) {
        this.callback = callback;
        this.key = key;
    }

    /**
     * Stored for bindView, which reads it once, so call this before attachTo for the text to show.
     */
    public BaseDebugItem<Data> setDescription(String description) {
        this.title = description;
        return this;
    }
}
