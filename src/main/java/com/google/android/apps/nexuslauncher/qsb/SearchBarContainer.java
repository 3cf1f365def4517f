package com.google.android.apps.nexuslauncher.qsb;

/**
 * Marks the view that holds the drawer's search bars.
 */
public interface SearchBarContainer {
}
