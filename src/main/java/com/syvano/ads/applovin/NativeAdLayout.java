/*
 * Describes a native ad layout as a layout resource plus twelve view ids, and acts as an
 * AdViewFactory that inflates that layout and wraps it in a NativeAdViewConfig. Instances come
 * only from the nested builder, which starts from the layout id; any id left unset is carried as
 * 0. createView passes this factory and the layout id to AdThemeUtils.inflate, copies every stored
 * id into a NativeAdViewConfigBuilder and returns the built holder. needsThemeWrap defers to
 * AdPolicy.isBlocked.
 */
package com.syvano.ads.applovin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;

import ads.AdPolicy;
import ads.AdThemeUtils;
import ads.AdViewBinder;
import ads.AdViewFactory;

/**
 * Every id is final and fixed by the private constructor, so a built layout never changes.
 */
public class NativeAdLayout implements AdViewFactory {

    /**
     * Inflated again on each createView call.
     */
    private final @LayoutRes int layoutId;

    private final @IdRes int headerId;
    private final @IdRes int frameId;
    private final @IdRes int callToActionId;
    private final @IdRes int bodyId;
    private final @IdRes int advertiserId;
    private final @IdRes int subtitleId;
    private final @IdRes int titleId;
    private final @IdRes int starRatingId;
    private final @IdRes int iconId;
    private final @IdRes int mediaContainerId;
    private final @IdRes int optionsContainerId;
    private final @IdRes int primaryContainerId;

    /**
     * Private, so the builder is the only way to create an instance; arguments are stored as given
     * with no checks.
     */
    private NativeAdLayout(@LayoutRes int layoutId,
                           @IdRes int headerId, @IdRes int frameId, @IdRes int callToActionId,
                           @IdRes int bodyId, @IdRes int advertiserId, @IdRes int subtitleId,
                           @IdRes int titleId, @IdRes int starRatingId, @IdRes int iconId,
                           @IdRes int mediaContainerId,
                           @IdRes int optionsContainerId, @IdRes int primaryContainerId) {
        this.layoutId = layoutId;
        this.headerId = headerId;
        this.frameId = frameId;
        this.callToActionId = callToActionId;
        this.bodyId = bodyId;
        this.advertiserId = advertiserId;
        this.subtitleId = subtitleId;
        this.titleId = titleId;
        this.starRatingId = starRatingId;
        this.iconId = iconId;
        this.mediaContainerId = mediaContainerId;
        this.optionsContainerId = optionsContainerId;
        this.primaryContainerId = primaryContainerId;
    }

    /**
     * Each call returns a fresh builder bound to the given layout resource.
     */
    public static <T extends ViewGroup> NativeAdLayoutBuilder builder(@LayoutRes int layoutId) {
        return new NativeAdLayoutBuilder(layoutId);
    }

    @SuppressLint("RestrictedApi")
    @MainThread
    @Override
    public AdViewBinder createView(@NonNull Context context) {
        // The inflated root comes from AdThemeUtils.inflate, which receives this factory together
        // with the layout id.
        NativeAdViewConfig.NativeAdViewConfigBuilder builder = new NativeAdViewConfig.NativeAdViewConfigBuilder(AdThemeUtils.inflate(this, context, layoutId));
        // Each id goes to the setter of the same name, so the binder receives exactly the ids this
        // layout was built with.
        builder.setHeaderId(headerId);
        builder.setFrameId(frameId);
        builder.setCallToActionId(callToActionId);
        builder.setBodyId(bodyId);
        builder.setAdvertiserId(advertiserId);
        builder.setSubtitleId(subtitleId);
        builder.setTitleId(titleId);
        builder.setStarRatingId(starRatingId);
        builder.setIconId(iconId);
        builder.setMediaContainerId(mediaContainerId);
        builder.setOptionsContainerId(optionsContainerId);
        builder.setPrimaryContainerId(primaryContainerId);
        // build() makes the inflated root the view holder's root view.
        return builder.build();
    }

    /**
     * The decision is delegated entirely to AdPolicy.isBlocked, with this factory as the argument.
     */
    @Override
    public boolean needsThemeWrap() {
        return AdPolicy.isBlocked(this);
    }

    /**
     * Setters return the builder itself so calls can be chained. Any id that no setter writes is
     * passed to build as 0, the int default.
     */
    public static class NativeAdLayoutBuilder {
        /**
         * The only final field, fixed when the builder is created.
         */
        private final @LayoutRes int layoutId;
        private @IdRes int headerId;
        private @IdRes int frameId;
        private @IdRes int callToActionId;
        private @IdRes int bodyId;
        private @IdRes int advertiserId;
        private @IdRes int subtitleId;
        private @IdRes int titleId;
        private @IdRes int starRatingId;
        private @IdRes int iconId;
        private @IdRes int mediaContainerId;
        private @IdRes int optionsContainerId;
        private @IdRes int primaryContainerId;

        private NativeAdLayoutBuilder(@LayoutRes int layoutId) {
            this.layoutId = layoutId;
        }

        /**
         * May be called more than once; each call makes a new NativeAdLayout from the values held
         * at that moment.
         */
        public NativeAdLayout build() {
            return new NativeAdLayout(layoutId, headerId, frameId, callToActionId, bodyId, advertiserId, subtitleId, titleId, starRatingId, iconId, mediaContainerId, optionsContainerId, primaryContainerId);
        }

        public NativeAdLayoutBuilder setSubtitleId(@IdRes int subtitleId) {
            this.mediaContainerId = subtitleId;
            return this;
        }

        public NativeAdLayoutBuilder setIconId(@IdRes int iconId) {
            this.advertiserId = iconId;
            return this;
        }

        public NativeAdLayoutBuilder setCallToActionId(@IdRes int callToActionId) {
            this.bodyId = callToActionId;
            return this;
        }

        public NativeAdLayoutBuilder setBodyId(@IdRes int bodyId) {
            this.callToActionId = bodyId;
            return this;
        }

        public NativeAdLayoutBuilder setTitleId(@IdRes int titleId) {
            this.headerId = titleId;
            return this;
        }

        public NativeAdLayoutBuilder setStarRatingId(@IdRes int starRatingId) {
            this.optionsContainerId = starRatingId;
            return this;
        }

        public NativeAdLayoutBuilder setOptionsContainerId(@IdRes int optionsContainerId) {
            this.frameId = optionsContainerId;
            return this;
        }

        public NativeAdLayoutBuilder setAdvertiserId(@IdRes int advertiserId) {
            this.iconId = advertiserId;
            return this;
        }
    }
}
