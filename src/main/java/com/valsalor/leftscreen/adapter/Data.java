/*
 * A Parcelable model for one left-screen card. Most fields are fixed at construction; only
 * installed and progressUpside change afterwards, through setInstalled and the chaining
 * setProgressUpside. The Parcel constructor and writeToParcel must handle the same fields in the
 * same order. Booleans are parcelled as 0 or 1 ints, and the app list as a typed list of
 * ApplicationInfo.
 */
package com.valsalor.leftscreen.adapter;

import android.content.pm.ApplicationInfo;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.leftscreen.PercentFormat;

/**
 * One card of the left screen: a promoted app, its texts, colour and icon, whether it is
 * installed, how much it would improve the device (progressUpside, in percent) and the installed
 * apps it works on.
 */
public class Data implements Parcelable {
    private final String packageName;
    /**
     * Not final: setInstalled can change it after construction, and the current value is what gets
     * parcelled.
     */
    private boolean installed;
    private final boolean enabled;
    /**
     * Not a constructor argument. It starts at 0 and changes only through setProgressUpside or the
     * Parcel constructor.
     */
    private int progressUpside;
    @ColorInt
    private final int accentColor;
    @DrawableRes
    private final int activeIconResId;
    @StringRes
    private final int appNameResId;
    private final String subtitleText;
    private final String headlineText;
    private final String descriptionText;
    private final String buttonText;
    private final String footerText;
    private final List<ApplicationInfo> apps;

    /**
     * A card with no content, for a package the left screen does not promote.
     */
    public Data(String packageName) {
        // All resource IDs and the accent colour are 0 and all texts are empty; isInstalled,
        // isEnabled and hasApps all return false.
        this(packageName, false, false, 0, 0, 0, "", "", "", "", "", Collections.emptyList());
    }

    public Data(String packageName, boolean installed, boolean enabled, @ColorInt int accentColor,
                @DrawableRes int activeIconResId, @StringRes int appNameResId, String subtitleText,
                String headlineText, String descriptionText, String buttonText, String footerText,
                List<ApplicationInfo> apps) {
        this.packageName = packageName;
        this.installed = installed;
        this.enabled = enabled;
        this.accentColor = accentColor;
        this.activeIconResId = activeIconResId;
        this.appNameResId = appNameResId;
        this.subtitleText = subtitleText;
        this.headlineText = headlineText;
        this.descriptionText = descriptionText;
        this.buttonText = buttonText;
        this.footerText = footerText;
        // Copied, so later changes to the caller's list do not reach the card. A null list throws
        // NullPointerException here.
        this.apps = new ArrayList<>(apps);
    }

    /**
     * Each read must line up with the matching write in writeToParcel; changing one side alone
     * shifts every later field.
     */
    protected Data(Parcel in) {
        packageName = in.readString();
        installed = in.readInt() != 0;
        enabled = in.readInt() != 0;
        progressUpside = in.readInt();
        accentColor = in.readInt();
        activeIconResId = in.readInt();
        appNameResId = in.readInt();
        subtitleText = in.readString();
        headlineText = in.readString();
        descriptionText = in.readString();
        buttonText = in.readString();
        footerText = in.readString();
        // Rebuilt as a new list, with each ApplicationInfo created through its own CREATOR.
        apps = in.createTypedArrayList(ApplicationInfo.CREATOR);
    }

    public static final Creator<Data> CREATOR = new Creator<Data>() {
        @Override
        public Data createFromParcel(Parcel in) {
            return new Data(in);
        }

        @Override
        public Data[] newArray(int size) {
            return new Data[size];
        }
    };

    public String getPackageName() {
        return packageName;
    }

    public boolean isInstalled() {
        return installed;
    }

    public void setInstalled(boolean installed) {
        this.installed = installed;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getProgressUpside() {
        return progressUpside;
    }

    public Data setProgressUpside(int progressUpside) {
        this.progressUpside = progressUpside;
        // Returns this so the call can be chained onto construction, for example new
        // Data(...).setProgressUpside(25).
        return this;
    }

    /**
     * The upside as a percentage, e.g. 25 gives "25%".
     */
    public String getProgressText() {
        // The percent is turned into a fraction before formatting: 25 becomes 0.25, and 140
        // becomes 1.4.
        return PercentFormat.getFormat().format(progressUpside / 100.0);
    }

    public int getAccentColor() {
        return accentColor;
    }

    public int getActiveIconResId() {
        return activeIconResId;
    }

    public int getAppNameResId() {
        return appNameResId;
    }

    public String getSubtitleText() {
        return subtitleText;
    }

    public String getHeadlineText() {
        return headlineText;
    }

    public String getDescriptionText() {
        return descriptionText;
    }

    public String getButtonText() {
        return buttonText;
    }

    /**
     * The promotion link of the app; the card appends its own path to it.
     */
    public String getFooterText() {
        return footerText;
    }

    public boolean hasApps() {
        return !apps.isEmpty();
    }

    public List<ApplicationInfo> getApps() {
        // Returns the card's own list, not a copy, so a caller's changes change the card.
        return apps;
    }

    public String describe() {
        // Reports the number of apps, not their contents.
        return "Data{package=" + packageName + ", installed=" + installed + ", enabled=" + enabled
                + ", progressUpside=" + progressUpside + ", apps=" + apps.size() + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(packageName);
        // Booleans are written as 1 or 0, matching the != 0 reads in the Parcel constructor.
        dest.writeInt(installed ? 1 : 0);
        dest.writeInt(enabled ? 1 : 0);
        dest.writeInt(progressUpside);
        dest.writeInt(accentColor);
        dest.writeInt(activeIconResId);
        dest.writeInt(appNameResId);
        dest.writeString(subtitleText);
        dest.writeString(headlineText);
        dest.writeString(descriptionText);
        dest.writeString(buttonText);
        dest.writeString(footerText);
        // Paired with createTypedArrayList in the Parcel constructor; both sides use
        // ApplicationInfo's own parcelling.
        dest.writeTypedList(apps);
    }
}
