/*
 * Creates StartTurboCleanerActivity and checks that, during creation alone, it starts
 * BoostShortcutActivity in a new task, sets the static isCleanerActive flag, and finishes itself.
 */
package com.valsalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import org.robolectric.RuntimeEnvironment;

import app.ralnotor.BoostShortcutActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTurboCleanerActivityTest {

    @Test
    public void shortcutOpensTheBoostAndCloses() {
        // Only create() runs, so all the checked behaviour must happen in onCreate.
        StartTurboCleanerActivity activity = Robolectric.buildActivity(StartTurboCleanerActivity.class).create().get();

        Application app = RuntimeEnvironment.getApplication();
        // getNextStartedActivity returns null if nothing was started, and the next line would then
        // fail with a NullPointerException.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(BoostShortcutActivity.class.getName(), started.getComponent().getClassName());
        // Tests the NEW_TASK bit alone, so any other flags set on the intent do not matter.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(StartTurboCleanerActivity.isCleanerActive);
        assertTrue(activity.isFinishing());
    }
}
