/*
 * Serves as the concrete native ad view holder, keeping a root view plus twelve view ids and
 * answering the supertypes' id lookups from them. NativeAdViewConfigBuilder builds it: each setter
 * writes the field of the same name, and build passes the root and all ids straight to the
 * constructor. AbstractNativeAdView turns the badge id and the media container id into the options
 * and media containers.
 */
package com.syvano.ads.applovin;

import android.view.ViewGroup;

import androidx.annotation.IdRes;

/**
 * T only types the root view passed to the constructor; the builder infers it as ViewGroup and
 * returns the raw type.
 */
public class NativeAdViewConfig<T extends ViewGroup> extends AbstractNativeAdView {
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
     * Stores every id as given without checking that the root view contains it; lookups happen
     * later through the base class.
     */
    public NativeAdViewConfig(T rootView,
                              @IdRes int headerId,
                              @IdRes int frameId,
                              @IdRes int callToActionId,
                              @IdRes int bodyId,
                              @IdRes int advertiserId,
                              @IdRes int subtitleId,
                              @IdRes int titleId,
                              @IdRes int starRatingId,
                              @IdRes int iconId,
                              @IdRes int mediaContainerId,
                              @IdRes int optionsContainerId,
                              @IdRes int primaryContainerId) {
        // Fields are assigned only after super returns, so anything the superclass constructor
        // calls through these getters would still see 0.
        super(rootView);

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
     * AbstractNativeAdView.getOptionsContainer requires a view with this id, so it must exist
     * under the root view.
     */
    @Override
    public int getBadgeId() {
        return optionsContainerId;
    }

    @Override
    public int getTitleId() {
        return advertiserId;
    }

    @Override
    public int getMediaId() {
        return bodyId;
    }

    @Override
    protected int getCtaId() {
        return primaryContainerId;
    }

    @Override
    public int getAdId() {
        return iconId;
    }

    @Override
    public int getContainerId() {
        return titleId;
    }

    @Override
    public int getAdvertiserId() {
        return frameId;
    }

    /**
     * Widened from protected to public; AbstractNativeAdView.getMediaContainer looks this id up
     * and may return null for it.
     */
    @Override
    public int getMediaContainerId() {
        return mediaContainerId;
    }

    @IdRes
    @Override
    public int getIconId() {
        return callToActionId;
    }

    /**
     * Setters chain, and each stores only its own field; any id never set reaches the constructor
     * as 0.
     */
    public static class NativeAdViewConfigBuilder {
        private final ViewGroup rootGroup;
        private @IdRes int optionsContainerId;
        private @IdRes int advertiserId;
        private @IdRes int callToActionId;
        private @IdRes int bodyId;
        private @IdRes int iconId;
        private @IdRes int headerId;
        private @IdRes int frameId;
        private @IdRes int titleId;
        private @IdRes int starRatingId;
        private @IdRes int subtitleId;
        private @IdRes int primaryContainerId;
        private @IdRes int mediaContainerId;

        /**
         * Package-private, so only code in this package can start a builder.
         */
        NativeAdViewConfigBuilder(ViewGroup rootGroup) {
            this.rootGroup = rootGroup;
        }

        /**
         * Each call creates a new config over the same root view, so building twice yields two
         * holders sharing one view tree.
         */
        public NativeAdViewConfig build() {
            return new NativeAdViewConfig<>(rootGroup, headerId, frameId, callToActionId, bodyId, advertiserId, subtitleId, titleId, starRatingId, iconId, mediaContainerId, optionsContainerId, primaryContainerId);
        }

        public NativeAdViewConfigBuilder setPrimaryContainerId(@IdRes int primaryContainerId) {
            this.primaryContainerId = primaryContainerId;
            return this;
        }

        public NativeAdViewConfigBuilder setAdvertiserId(@IdRes int advertiserId) {
            this.advertiserId = advertiserId;
            return this;
        }

        public NativeAdViewConfigBuilder setBodyId(@IdRes int bodyId) {
            this.bodyId = bodyId;
            return this;
        }

        public NativeAdViewConfigBuilder setCallToActionId(@IdRes int callToActionId) {
            this.callToActionId = callToActionId;
            return this;
        }

        public NativeAdViewConfigBuilder setIconId(@IdRes int iconId) {
            this.iconId = iconId;
            return this;
        }

        public NativeAdViewConfigBuilder setTitleId(@IdRes int titleId) {
            this.titleId = titleId;
            return this;
        }

        public NativeAdViewConfigBuilder setStarRatingId(@IdRes int starRatingId) {
            this.starRatingId = starRatingId;
            return this;
        }

        public NativeAdViewConfigBuilder setOptionsContainerId(@IdRes int optionsContainerId) {
            this.optionsContainerId = optionsContainerId;
            return this;
        }

        public NativeAdViewConfigBuilder setFrameId(@IdRes int frameId) {
            this.frameId = frameId;
            return this;
        }

        public NativeAdViewConfigBuilder setSubtitleId(@IdRes int subtitleId) {
            this.subtitleId = subtitleId;
            return this;
        }

        public NativeAdViewConfigBuilder setHeaderId(@IdRes int headerId) {
            this.headerId = headerId;
            return this;
        }

        public NativeAdViewConfigBuilder setMediaContainerId(@IdRes int mediaContainerId) {
            this.mediaContainerId = mediaContainerId;
            return this;
        }
    }
}
