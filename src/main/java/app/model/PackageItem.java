/*
 * Wraps PackageItemInfo to head one app's group in the widget list.
 */
package app.model;

import com.android.launcher3.PackageItemInfo;

/**
 * A package in the widget list: the header above that app's widgets.
 */
public class PackageItem extends PackageItemInfo {

    public PackageItem(String packageName) {
        super(packageName);
    }
}
