/*
 * Dark settings screen that adds nothing to SettingsActivity's behaviour.
 */
package com.google.android.apps.nexuslauncher;

public class SettingsActivityDark extends SettingsActivity { }
