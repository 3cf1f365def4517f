/*
 * Registers one ModelState with the given b0. itemSource names that same object, not a copy, so
 * both fields always see the same data.
 */
package com.google.android.apps.nexuslauncher;

import com.android.launcher3.b0;

import data.ModelState;

/**
 * The home screen's model data: the primary model, which the launcher's model binds its apps to,
 * is also the source of the items the home screen lists.
 */
class DataManager {
    final ModelState primaryModel = new ModelState();
    final ModelState itemSource = primaryModel;

    DataManager(b0 launcher) {
        launcher.addModelCallbacks(primaryModel);
    }
}
