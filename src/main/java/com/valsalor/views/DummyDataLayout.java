/*
 * Placeholder variant of DataLayout that turns installation checks, state updates, shimmer and
 * binding into no-ops, and reports empty or not-installed values from its getters.
 */
package com.valsalor.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.valsalor.leftscreen.adapter.Data;

public class DummyDataLayout extends DataLayout {
    public DummyDataLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void checkInstalledAsync(boolean expectResult, boolean skipAnimation) {}

    @Override
    public String getInstallEventName() {
        return "";
    }

    @Override
    public boolean isInstalled() {
        return false;
    }

    @Override
    public boolean refreshInstallState() {
        return false;
    }

    @Override
    public Data getData() {
        // A new Data object is built on every call, so two calls never return the same instance.
        return new Data("com.bgngames.taptastic");
    }

    @Override
    public String getPackageName() {
        return "";
    }

    @Override
    public int getProgressUpside() {
        return 0;
    }

    @Override
    public void updateInstalledState(boolean isInstalled, boolean skipCheckIfSame) {}

    @Override
    public void startPercentageShimmer() {}

    @Override
    public void hidePercentageShimmer() {}

    @Override
    public void bindViewsInstant() {}

    @Override
    public void setData(Data data) {
    }
}
