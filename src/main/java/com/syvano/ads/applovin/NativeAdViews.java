package com.syvano.ads.applovin;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ads.AdViewBinder;

public interface NativeAdViews extends AdViewBinder {

    // Optional view, may be missing from the layout.
    @Nullable ViewGroup getMediaContainer();

    // Essential view, always present.
    @NonNull ViewGroup getOptionsContainer();

}
