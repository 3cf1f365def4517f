/*
 * Computes the pixel gap below the hotseat search bar by adding the qsb_hotseat_bottom_margin
 * dimension to the bottom inset that the launcher's getProgressFormats() reports.
 */
package com.google.android.apps.nexuslauncher.qsb;

import com.android.launcher3.LauncherActivity;

import mobi.bgn.launcher.R;

/**
 * The search bar above the hotseat.
 */
public class HotseatQsbWidget {

    /** Space below the hotseat search bar: its margin plus the system bar inset. */
    public static int getBottomMargin(LauncherActivity launcher) {
        return launcher.getResources().getDimensionPixelSize(R.dimen.qsb_hotseat_bottom_margin)
                + launcher.getProgressFormats().getInsets().bottom;
    }
}
