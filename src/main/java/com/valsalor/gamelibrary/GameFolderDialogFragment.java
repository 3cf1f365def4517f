/*
 * Shows a full-width dialog that hosts a game list child fragment and a pie chart of memory use,
 * which refreshes every two seconds while the dialog is resumed. onViewCreated binds the views
 * first, then onActivityCreated styles the pie, starts the monitor, inserts the list and wires the
 * clicks. Tapping any of the four interactive views logs an analytics event, sends a popup
 * broadcast and dismisses the dialog. Dismissing or cancelling the dialog finishes the host
 * activity. The timer thread and onDetach share hostActivity, which decides whether each refresh
 * runs.
 */
package com.valsalor.gamelibrary;

import com.syvano.core.BaseDialogFragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import az.plainpie.PieView;

import com.syvano.analytics.BGNAnalytics;

import java.util.Timer;
import java.util.TimerTask;

import mobi.bgn.launcher.R;

import app.leftscreen.EventPrefixes;

public class GameFolderDialogFragment extends BaseDialogFragment
{
	private PieView pieView;
	private FrameLayout gameFolderLayout;
	private ImageView addGameButton;
	private ImageView openGameBoosterIcon;
	private TextView activateNowText;

	/**
	 * Null whenever no refresh is scheduled. startRamMonitor always calls cancelTimer before
	 * creating a new timer, so at most one timer is alive.
	 */
	@Nullable
	private Timer refreshTimer;

	/**
	 * Cached from getActivity so the timer thread can read it. onDetach clears it, and later ticks
	 * then skip the update.
	 */
	@Nullable
	private Activity hostActivity;

	/**
	 * Timer.cancel also discards the tasks already queued. Nulling the field lets a later call see
	 * that there is nothing to stop.
	 */
	private void cancelTimer()
	{
		if(refreshTimer != null)
		{
			refreshTimer.cancel();
			refreshTimer = null;
		}
	}

	/**
	 * Uses replace rather than add, so calling this again, such as after recreation, swaps the
	 * list in gameFolderLayout instead of stacking copies.
	 */
	private void showGameList()
	{
		FragmentManager fragmentManager = getChildFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		GameListFragment gameListFragment = new GameListFragment();
		fragmentTransaction.replace(gameFolderLayout.getId(), gameListFragment);
		fragmentTransaction.commit();
	}

	private void setClickListeners()
	{
		// One listener serves all four views and tells them apart by reference. Each branch sets
		// the from parameter, the source tag, the analytics suffix and the redirect suffix. The
		// final else is reached only by openGameBoosterIcon, because no other view gets this
		// listener.
		View.OnClickListener onClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String eventSuffix;
				String redirectUrlSuffix;

				// When add game button is pressed
				if(v == addGameButton)
				{
					// Set 'from' parameter
					EventPrefixes.setFromParameter(EventPrefixes.getPrefix() + "_GBIcon_GBLS");
					EventPrefixes.setSourceTag("-gamebooster-icon");

					eventSuffix = "_GBIcon_click";
					redirectUrlSuffix = "bl_game_launcher_flame_icon";
				}

				// Else when activate now text view is clicked
				else if(v == activateNowText)
				{
					// Set 'from' parameter
					EventPrefixes.setFromParameter(EventPrefixes.getPrefix() + "_ActivateNow_GBLS");
					EventPrefixes.setSourceTag("-activate-now-text");

					// Set event suffix
					eventSuffix = "_ActivateNow_click";
					redirectUrlSuffix = "bl_game_launcher_activate_now";
				}

				// Else when pie view is clicked
				else if(v == pieView)
				{
					// Set 'from' parameter
					EventPrefixes.setFromParameter(EventPrefixes.getPrefix() + "_RAM_GBLS");
					EventPrefixes.setSourceTag("-ram-view");

					// Set event suffix
					eventSuffix = "_RAM_click";
					redirectUrlSuffix = "bl_game_launcher_ram";
				}

				// Other click events come from the open game booster icon
				else
				{
					// Set 'from' parameter
					EventPrefixes.setFromParameter(EventPrefixes.getPrefix() + "_Arrow_GBLS");
					EventPrefixes.setSourceTag("-arrow-button");

					// Set event suffix
					eventSuffix = "_Arrow_click";
					redirectUrlSuffix = "bl_game_launcher_arrow";
				}

				// Send event
				BGNAnalytics.event(v.getContext(), EventPrefixes.getPrefix() + eventSuffix).send();

				// Redirect URL for all views

				GameLibraryManager
						.sendPopupBroadcast(getActivity(), "https://gbcrossprom.page.link/" + redirectUrlSuffix);

				// Close the dialog
				EventPrefixes.reset();
				// Prefixes are reset only after the broadcast, because sendPopupBroadcast reads
				// the browser-from value from EventPrefixes and delivers synchronously. Any
				// exception from the dismissal is swallowed so it does not escape the click
				// handler.
				try
				{
					dismissAllowingStateLoss();
				}
				catch(Exception ignore)
				{
				}
			}
		};

		pieView.setOnClickListener(onClickListener);
		addGameButton.setOnClickListener(onClickListener);
		openGameBoosterIcon.setOnClickListener(onClickListener);
		activateNowText.setOnClickListener(onClickListener);
	}

	/**
	 * The first tick runs immediately, and later ticks run every 2000 ms at a fixed rate on the
	 * timer's own thread.
	 */
	private void startRamMonitor()
	{
		cancelTimer();

		refreshTimer = new Timer();

		refreshTimer.scheduleAtFixedRate(new TimerTask()
		{
			@Override
			public void run()
			{
				// Read once into a local so that onDetach clearing the field mid-tick cannot
				// change the value between the null check and its use.
				Activity activity = hostActivity;
				if(activity != null)
				{
					// Compute used memory and the divisor for the percentage
					final int total = (int) (MemoryUtils.getTotalMemoryBytes(activity) / 1048576);
					// total is total bytes divided by 1048576, and the value passed on is total
					// minus getAvailableMemoryMb. div is total bytes in units of 104857600,
					// floored to 1 so the division never uses zero. Example: 4294967296 bytes with
					// 1024 available gives total 4096, value 3072, div 40, and 3072 / 40 shown as
					// 76%.
					final int availMemIntM = (int) (total - MemoryUtils.getAvailableMemoryMb(activity));
					final int div = (int) Math.max(MemoryUtils.getTotalMemoryBytes(activity) / 104857600, 1);

					// Views may only be touched on the UI thread, so the computed values are
					// posted there.
					activity.runOnUiThread(() -> updateProgress(availMemIntM, div));
				}
			}

			private void updateProgress(int availMemIntM, int div)
			{
				// Integer division truncates, so the arc and the label both show a whole-number
				// percentage.
				pieView.setmPercentage(availMemIntM / div);
				pieView.setInnerText(availMemIntM / div + "%");
			}
		}, 0, 2000);
	}

	private void bindViews(@NonNull View view)
	{
		pieView = view.findViewById(R.id.pieView);
		openGameBoosterIcon = view.findViewById(R.id.open_gamebooster_iv);
		addGameButton = view.findViewById(R.id.addgame_gamelist_fab);
		gameFolderLayout = view.findViewById(R.id.gamefolder_gamelist_framelayout);
		activateNowText = view.findViewById(R.id.activateNowTextView);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// Widens the host activity's own window, not the dialog's window, to full width.
		hostActivity = getActivity();
		if(hostActivity != null && hostActivity.getWindow() != null)
		{
			WindowManager.LayoutParams layoutParams = hostActivity.getWindow().getAttributes();
			layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
			hostActivity.getWindow().setAttributes(layoutParams);
		}

		// Runs only on first creation, so a recreated fragment neither appends the prefix again
		// nor logs a second view.
		if(savedInstanceState == null)
		{
			// Set 'from' parameter to game folder
			EventPrefixes.addPrefix("_GF");

			// Log game folder shown
			BGNAnalytics.event(getActivity(), EventPrefixes.getPrefix() + "_view").send();
		}

		// Design the pie view
		pieView.setInnerBackgroundColor(Color.parseColor("#D32F2F"));
		pieView.setTextColor(Color.parseColor("#FFFFFF"));
		pieView.setPercentageBackgroundColor(Color.parseColor("#FFFFFF"));

		// Safe at this point because onViewCreated has already run bindViews.
		startRamMonitor();
		showGameList();

		setClickListeners();
	}

	@Override
	public void onCancel(@NonNull DialogInterface dialog)
	{
		super.onCancel(dialog);

		// Closing the dialog by cancelling also ends the host activity.
		if(getActivity() != null)
		{
			getActivity().finish();
		}
	}

	@Override
	protected int getLayoutId(Context context)
	{
		return R.layout.com_valsalor_gamelibrary_activity_game_folder;
	}

	@Override
	public @Nullable View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState)
	{
		// Adapter caches are cleared only on a fresh start, not when the fragment is restored from
		// saved state.
		if(savedInstanceState == null)
		{
			GameListAdapter.clearCaches();
		}

		// The transparent window background removes the default dialog background behind the
		// inflated layout.
		Window window = getDialog() != null ? getDialog().getWindow() : null;
		if(window != null)
		{
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
		// Inflates the same layout that getLayoutId reports.
		return inflater.inflate(R.layout.com_valsalor_gamelibrary_activity_game_folder, container, false);
	}

	@Override
	public void onDetach()
	{
		super.onDetach();

		// Stops polling and drops the activity reference so that neither outlives the attachment.
		cancelTimer();
		hostActivity = null;
	}

	@Override
	public void onDismiss(@NonNull DialogInterface dialog)
	{
		super.onDismiss(dialog);

		if(getActivity() != null)
		{
			getActivity().finish();
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Paired with onResume so memory is polled only while the dialog is in the foreground.
		cancelTimer();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// startRamMonitor cancels any timer first, so starting here after onActivityCreated still
		// leaves one timer.
		startRamMonitor();
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		bindViews(view);
	}

}
