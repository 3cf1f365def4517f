/*
 * Shows the scanned game list in a four-column grid with swipe-to-refresh, but only once the user
 * has agreed to package listing. Each resume and each refresh goes through checkConsentAndLoad. If
 * consent is already recorded, it starts a GameLibraryManager scan; otherwise it opens one consent
 * dialog, and declining swaps the list for a permission panel whose button asks again. Scan
 * callbacks switch between a progress panel and the grid, then hand the finished list to
 * showGames, which updates the attached adapter or creates one. The folderMode flag goes to each
 * new adapter and survives recreation through the saved state under "isFolder".
 */
package com.valsalor.gamelibrary;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.model.AppInfo;

import com.syvano.core.BaseFragment2;
import com.valsalor.utils.alertdialog.DialogContextUtils;
import com.valsalor.utils.alertdialog.YesNoDialogs;
import app.util2.ViewUtils;

import java.util.List;

import mobi.bgn.launcher.R;

public class GameListFragment extends BaseFragment2
{
	private GameListAdapter adapter;
	private SwipeRefreshLayout swipeRefreshLayout;
	private RecyclerView recyclerView;
	private LinearLayout progressLayout;
	private TextView progressText;

	private LinearLayout permissionLayout;
	private View permitButton;

	private View rootView;

	private boolean folderMode = true;
	/**
	 * Keeps a second consent dialog from opening while one is up, for example when onResume runs
	 * again. It is set after show() and cleared only by the dismiss listener.
	 */
	private boolean consentDialogShowing = false;

	// =====================================================================
	// ====================== RecyclerView / SwipeRefresh ==================
	// =====================================================================

	private void setupRecyclerView()
	{
		GridLayoutManager manager = new GridLayoutManager(getActivity(), 4);
		// View types 3 and 6 take one of the four columns, so four of them fit in a row; every
		// other type spans all 4 columns and sits on a row of its own.
		manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
		{
			@Override
			public int getSpanSize(int pos)
			{
				// Reads the adapter field, which showGames assigns when it first attaches an
				// adapter.
				int type = adapter.getItemViewType(pos);
				if(type == 3)
					return 1;
				if(type == 6)
					return 1;
				return 4;
			}
		});

		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(manager);

		// The permission panel starts hidden and appears only after the consent dialog is
		// declined.
		ViewUtils.setGone(permissionLayout);
	}

	private void setupSwipeRefresh()
	{
		swipeRefreshLayout.setColorSchemeColors(Color.RED);
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				// Loading runs only when a network connection exists, and any exception is
				// swallowed so the spinner below is still stopped.
				try
				{
					if(NetworkUtils.hasNetworkConnection(getActivity()))
					{
						checkConsentAndLoad(getActivity());
					}
				}
				catch(Exception ignored)
				{
				}

				// The spinner stops right away; scan progress is shown by the progress panel, not
				// by the refresh indicator.
				swipeRefreshLayout.setRefreshing(false);
			}
		});
	}

	private void findViews()
	{
		swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
		recyclerView = rootView.findViewById(R.id.fragment_gamelist_recyclerview);
		progressLayout = rootView.findViewById(R.id.progress_layout_folder);
		progressText = rootView.findViewById(R.id.progress_text_folder);

		permissionLayout = rootView.findViewById(R.id.permissionLayout);
		permitButton = rootView.findViewById(R.id.permitButton);
	}

	// =====================================================================
	// ======================== GAME LOADING ================================
	// =====================================================================

	private void loadGames(Context context)
	{
		// The manager is initialized lazily on the first load.
		if(!GameLibraryManager.isInitialized())
			GameLibraryManager.ensureInitialized(context);

		// Every UI callback first checks isAdded, because the scan can report after the fragment
		// has left its activity. At that point getContext returns null from getActivity.
		GameLibraryManager.startScan(new GameLibraryManager.ProgressCallback()
		{
			@Override
			public Context getContext()
			{
				return getActivity();
			}

			@Override
			public void onStart()
			{
				if(!isAdded())
					return;
				ViewUtils.setInvisible(recyclerView);
				ViewUtils.setVisible(progressLayout);
			}

			@Override
			public void onUpdate(String name)
			{
				if(!isAdded())
					return;
				if(progressText != null)
					progressText.setText(name);
			}

			@Override
			public void onFinish()
			{
				if(!isAdded())
					return;

				ViewUtils.setInvisible(progressLayout);
				ViewUtils.setVisible(recyclerView);

				// The finished list is read back from the manager rather than passed into the
				// callback.
				showGames(GameLibraryManager.getGameList());
			}

			@Override
			public void onCancel()
			{
			}
		});
	}

	// =====================================================================
	// ======================== CONSENT LOGIC ===============================
	// =====================================================================

	public void checkConsentAndLoad(final Context context)
	{
		// Wraps the load in a Runnable so the consented path and the dialog's positive button run
		// the same code.
		final Runnable doLoad = () -> loadGames(context);

		if(GameLibraryManager.isEnabled())
		{
			doLoad.run();
		}
		else
		{
			// Nothing is shown if a consent dialog is already open or the activity is gone or
			// finishing. In these cases the call returns without loading.
			if(consentDialogShowing || getActivity() == null || getActivity().isFinishing())
				return;

			YesNoDialogs.forFragment(this)
					.setCancelable(false)
					.setTitle(R.string.package_consent_title)
					.setMessage(R.string.package_consent_text)
					.setPositiveListener((dialog, which) -> onConsentAccepted(doLoad, dialog, which))
					.setNegativeListener(this::onConsentDeclined)
					.setOnDismissListener(this::onConsentDismissed)
					.setButtonColor(Color.parseColor("#d32f2f"))
					.show();

			// The flag is set after show(); onConsentDismissed clears it.
			consentDialogShowing = true;
		}
	}

	private void onConsentAccepted(Runnable doLoad, DialogInterface dialog, int which)
	{
		// Records consent, so later calls to checkConsentAndLoad load directly without the dialog.
		GameLibraryManager.setConsentGiven();

		ViewUtils.setVisible(swipeRefreshLayout);
		ViewUtils.setGone(permissionLayout);
		// The permit button's listener is removed once consent is given.
		if(permitButton != null)
			permitButton.setOnClickListener(null);

		doLoad.run();
	}

	private void onConsentDeclined(DialogInterface dialogInterface, int i)
	{
		// Declining hides the list and shows the permission panel. Its button calls
		// checkConsentAndLoad again, which reopens the dialog because consent is still missing.
		ViewUtils.setGone(swipeRefreshLayout);
		ViewUtils.setVisible(permissionLayout);
		if(permitButton != null)
			permitButton.setOnClickListener(v -> onPermitClicked(v));
	}

	private void onConsentDismissed(DialogInterface dialogInterface)
	{
		// Runs on every dismissal, including after accept or decline, so a later check can show
		// the dialog again.
		consentDialogShowing = false;
	}

	// =====================================================================
	// ============================ SHOW GAMES ==============================
	// =====================================================================

	private void showGames(List<AppInfo> games)
	{
		if(recyclerView == null)
			return;

		// On a repeat scan, the attached adapter gets the new list instead of being replaced.
		if(recyclerView.getAdapter() instanceof GameListAdapter)
		{
			((GameListAdapter) recyclerView.getAdapter()).updateApps(games);
		}
		else
		{
			adapter = new GameListAdapter(getActivity(), this, games, folderMode);
			recyclerView.setAdapter(adapter);
		}
	}

	// =====================================================================
	// =========================== LIFECYCLE ================================
	// =====================================================================

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater,
							 @Nullable ViewGroup container,
							 @Nullable Bundle savedInstanceState)
	{
		rootView = DialogContextUtils.wrapInflater(inflater)
				.inflate(R.layout.fragment_gamelist, container, false);

		findViews();
		return rootView;
	}

	@Override
	public void onDestroyView()
	{
		// Detaches the adapter from the RecyclerView being destroyed. The next view's RecyclerView
		// has no adapter, so showGames builds a new one.
		if(recyclerView != null)
			recyclerView.setAdapter(null);

		super.onDestroyView();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Every resume rechecks consent and, if given, rescans, so the list refreshes when the
		// user comes back.
		if(getActivity() != null)
			checkConsentAndLoad(getActivity());
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState)
	{
		outState.putBoolean("isFolder", folderMode);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// Without saved state, folderMode keeps its default of true.
		if(savedInstanceState != null)
			folderMode = savedInstanceState.getBoolean("isFolder");

		// Both setups use views that findViews located in onCreateView.
		setupSwipeRefresh();
		setupRecyclerView();
	}

	private void onPermitClicked(View v)
	{
		// Reopens the consent dialog, subject to the same guards as any other call.
		checkConsentAndLoad(getActivity());
	}
}
