/*
 * Extends AppInfo with an icon resource. The package name and title go to the AppInfo constructor,
 * so equality with installed apps comes from AppInfo, and getTitle reads the label back.
 */
package gamedata;

import androidx.annotation.DrawableRes;

import app.model.AppInfo;

/**
 * A game the list promotes: its package, title and icon. It equals an installed app of the same
 * package, so the list can drop the games already installed.
 */
public class GameItem extends AppInfo {
    @DrawableRes
    private final int iconResId;

    public GameItem(String packageName, String title, @DrawableRes int iconResId) {
        super(packageName, title);
        this.iconResId = iconResId;
    }

    public String getTitle() {
        return getLabel();
    }

    @DrawableRes
    public int getIconResId() {
        return iconResId;
    }
}
