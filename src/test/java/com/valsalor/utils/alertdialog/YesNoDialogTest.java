/*
 * Exercises dialogs built with YesNoDialogs.forActivity and shown through an AlertDialogFragment
 * tagged YesNoDialog. show builds one with every listener appending to calls, idles the looper so
 * the fragment commits, and returns that fragment's AlertDialog. Tests then click views in the
 * dialog and compare calls in order. The first test reuses calls over three rounds and clears it
 * between them; the second checks an untitled dialog that cannot be cancelled.
 */
package com.valsalor.utils.alertdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import mobi.bgn.launcher.R;

@RunWith(RobolectricTestRunner.class)
public class YesNoDialogTest {
    /**
     * Each listener adds a string naming its event, with the button's which value where there is
     * one, so both the order and the button code are checked.
     */
    private final List<String> calls = new ArrayList<>();
    private AppCompatActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    private AlertDialog show() {
        YesNoDialogs.forActivity(activity)
                .setTitle(R.string.consent_policy)
                .setMessage(R.string.what_is_collected)
                .setPositiveButton(android.R.string.yes, (d, which) -> calls.add("yes " + which))
                .setNegativeButton(android.R.string.no, (d, which) -> calls.add("no " + which))
                .setOnCancelListener(d -> calls.add("cancel"))
                .setOnDismissListener(d -> calls.add("dismiss"))
                .show();
        // The fragment commit stays pending until the main looper idles, so findFragmentByTag
        // would return null without this.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialogFragment fragment = (AlertDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("YesNoDialog");
        assertNotNull(fragment);
        // The cast assumes the fragment builds an androidx AlertDialog as its dialog.
        return (AlertDialog) fragment.getDialog();
    }

    private void settle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dialogAnswersBothButtonsAndACancel() {
        AlertDialog dialog = show();
        assertTrue(dialog.isShowing());
        assertEquals("Consent policy", ((TextView) dialog.findViewById(R.id.titleTextView)).getText().toString());
        assertEquals("What is collected", ((TextView) dialog.findViewById(R.id.messageTextView)).getText().toString());
        assertEquals(activity.getString(android.R.string.yes), ((TextView) dialog.findViewById(R.id.positiveButtonTextView)).getText().toString());
        // The click goes to permitButton, not to the text view whose label was just checked.
        dialog.findViewById(R.id.permitButton).performClick();
        settle();
        assertFalse(dialog.isShowing());
        // The button callback comes before the dismiss listener, and its entry carries the
        // BUTTON_POSITIVE constant.
        assertEquals(List.of("yes " + DialogInterface.BUTTON_POSITIVE, "dismiss"), calls);

        calls.clear();
        dialog = show();
        dialog.findViewById(R.id.negativeButton).performClick();
        settle();
        assertEquals(List.of("no " + DialogInterface.BUTTON_NEGATIVE, "dismiss"), calls);

        calls.clear();
        dialog = show();
        // A cancel rather than a button: the cancel listener runs before dismiss, and afterwards
        // the fragment is gone from the manager.
        dialog.cancel();
        settle();
        assertFalse(dialog.isShowing());
        assertEquals(List.of("cancel", "dismiss"), calls);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("YesNoDialog"));
    }

    @Test
    public void closeIconStaysHiddenAndANotCancelableDialogIgnoresBack() {
        YesNoDialogs.forActivity(activity)
                .setMessage(R.string.what_is_collected)
                .setCancelable(false)
                .setButtonLayout(YesNoDialogs.ButtonLayout.VERTICAL_BUTTONS)
                .setOnCancelListener(d -> calls.add("cancel"))
                .show();
        settle();
        AlertDialog dialog = (AlertDialog) ((AlertDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("YesNoDialog")).getDialog();
        // No title was set, so both the close icon and the title view are GONE.
        assertEquals(View.GONE, dialog.findViewById(R.id.closeImageView).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.titleTextView).getVisibility());
        // Back on a dialog that cannot be cancelled must leave it showing and never reach the
        // cancel listener.
        dialog.onBackPressed();
        settle();
        assertTrue(dialog.isShowing());
        assertTrue(calls.isEmpty());
    }
}
