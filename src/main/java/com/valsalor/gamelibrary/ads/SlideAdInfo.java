/*
 * An immutable value holding one slide's texts, drawable resource IDs and highlight flag. It is
 * Parcelable so it can be stored in a Bundle, and CREATOR reads the fields in exactly the order
 * writeToParcel writes them.
 */
package com.valsalor.gamelibrary.ads;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.DrawableRes;

/**
 * One page of the slide ads above the game list: the package it promotes (its title), a picture,
 * an icon, a description and a rating. It is kept in a fragment's saved state, so it is
 * Parcelable.
 */
public class SlideAdInfo implements Parcelable {
    public static final Creator<SlideAdInfo> CREATOR = new Creator<SlideAdInfo>() {
        @Override
        public SlideAdInfo createFromParcel(Parcel in) {
            // The argument order must match the write order: title, image, icon, description,
            // rating, then the flag as an int. Reordering either side swaps values of the same
            // type with no error.
            return new SlideAdInfo(in.readString(), in.readInt(), in.readInt(), in.readString(), in.readString(),
                    in.readInt() != 0);
        }

        @Override
        public SlideAdInfo[] newArray(int size) {
            return new SlideAdInfo[size];
        }
    };

    private final String title;
    @DrawableRes
    private final int imageResId;
    @DrawableRes
    private final int iconResId;
    private final String description;
    private final String ratingText;
    /**
     * Parcelled as 1 or 0 and read back as nonzero, because the int form works on every API level.
     */
    private final boolean highlighted;

    public SlideAdInfo(String title, @DrawableRes int imageResId, @DrawableRes int iconResId, String description,
                       String ratingText, boolean highlighted) {
        this.title = title;
        this.imageResId = imageResId;
        this.iconResId = iconResId;
        this.description = description;
        this.ratingText = ratingText;
        this.highlighted = highlighted;
    }

    public String getTitle() {
        return title;
    }

    @DrawableRes
    public int getImageResId() {
        return imageResId;
    }

    @DrawableRes
    public int getIconResId() {
        return iconResId;
    }

    public String getDescription() {
        return description;
    }

    public String getRatingText() {
        return ratingText;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    @Override
    public int describeContents() {
        // Zero because the object holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeInt(imageResId);
        dest.writeInt(iconResId);
        dest.writeString(description);
        dest.writeString(ratingText);
        dest.writeInt(highlighted ? 1 : 0);
    }
}
