/*
 * Serves as the base for native ad view holders. The options container is found with
 * requireViewById on the subclass's badge id and is declared non-null. The media container is
 * found with findViewByIdOrNull on a subclass-supplied id and is declared nullable.
 */
package com.syvano.ads.applovin;

import android.view.ViewGroup;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ads.AdViewHolder;

public abstract class AbstractNativeAdView extends AdViewHolder implements NativeAdViews {

    public AbstractNativeAdView(ViewGroup rootView) {
        super(rootView);
    }

    @Override
    @NonNull
    public ViewGroup getOptionsContainer() {
        return requireViewById(getBadgeId());
    }

    @Override
    @Nullable
    public ViewGroup getMediaContainer() {
        return findViewByIdOrNull(getMediaContainerId());
    }

    protected abstract @IdRes int getMediaContainerId();

}
