/*
 * Shows a game folder dialog in a title-less activity with a transparent window, forwarding the
 * "urlPrefix" intent extra as the dialog's argument, and finishes itself when the user leaves or
 * presses back.
 */
package com.valsalor.gamelibrary;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;

import app.util2.CollectionUtils;
import app.util.Pair2;

import com.syvano.core.BaseActivity;

public class GameFolderActivity extends BaseActivity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		// The dialog is built only on a fresh start, because after recreation the fragment manager
		// restores the existing one and a second would stack on top.
		if(savedInstanceState == null)
		{
			GameFolderDialogFragment gameFolderActivity = new GameFolderDialogFragment();
			gameFolderActivity.setArguments(CollectionUtils.bundleOf(false, Pair2.of("urlPrefix", getIntent().getStringExtra("urlPrefix"))));
			gameFolderActivity.setCancelable(true);
			gameFolderActivity.showSafely(getSupportFragmentManager());
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
		super.onUserLeaveHint();
		finish();
	}

	@Override
	public void onBackPressed()
	{
		finish();
	}
}
