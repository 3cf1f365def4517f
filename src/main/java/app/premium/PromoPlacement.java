/*
 * Lists the two places where a premium promotion can appear, the drawer and settings, each bound
 * to four string resources for its title, summary, button and note.
 */
package app.premium;

import androidx.annotation.StringRes;

import com.syvano.purchases.R;

public enum PromoPlacement {
    DRAWER(R.string.premium_drawer_title, R.string.premium_drawer_summary,
            R.string.premium_drawer_button, R.string.premium_drawer_note),
    SETTINGS(R.string.premium_settings_title, R.string.premium_settings_summary,
            R.string.premium_settings_button, R.string.premium_settings_note);

    @StringRes
    private final int titleRes;
    @StringRes
    private final int summaryRes;
    @StringRes
    private final int buttonRes;
    @StringRes
    private final int noteRes;

    /**
     * Arguments come in title, summary, button, note order, so each constant must list its
     * resources in that same order.
     */
    PromoPlacement(int titleRes, int summaryRes,
                   int buttonRes, int noteRes) {
        this.titleRes = titleRes;
        this.summaryRes = summaryRes;
        this.buttonRes = buttonRes;
        this.noteRes = noteRes;
    }
}
