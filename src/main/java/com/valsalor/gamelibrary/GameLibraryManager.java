/*
 * Holds one lazily created manager that owns the game store and the current background scan.
 * Static entry points check initialization before using it. Asynchronous scans share a single task
 * whose listener attachCallback swaps. Synchronous scans run on the caller's thread and are
 * tracked in pendingTasks so cancelAll can abort them. openGameFolder and showBoostNotification
 * branch on whether GameLibraryChecks reports the external package installed: if it is, the folder
 * opens in that package; otherwise a local activity opens, or a notification is posted for a
 * detected game.
 */
package com.valsalor.gamelibrary;

import android.app.ActivityOptions;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.prefs.PendingIntentCompat;
import app.store.StoreDatabases;

import app.model.AppInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobi.bgn.launcher.R;

import app.leftscreen.EventPrefixes;

import bootstrap.LibraryBootstrap;

public class GameLibraryManager
{
	/**
	 * Receives the outcome of a single-package query started by queryPackageAsync.
	 */
	public interface ResultCallback2
	{
		void onResult(boolean gameExists);
	}

	/**
	 * Scan listener. Its getContext also serves as a fallback for the manager's getContext when
	 * the weak reference has been cleared.
	 */
	public interface ProgressCallback
	{

		void onUpdate(String message);

		Context getContext();

		void onCancel();

		void onFinish();

		void onStart();
	}

	@Nullable
	private static GameLibraryManager instance;

	/**
	 * Maps each synchronous scan's placeholder listener to its task so cancelAll can reach it. The
	 * map is synchronized because entries are added and removed from background threads.
	 */
	private static final Map<ProgressCallback, GameScanTask> pendingTasks = Collections.synchronizedMap(new HashMap<>());

	private Boolean consentCache = null;
	/**
	 * The one asynchronous scan. startScan replaces it only when it is null or FINISHED.
	 */
	private GameScanTask task;
	/**
	 * Weakly held so the manager does not pin the context. getContext refills it from callback if
	 * it has been collected.
	 */
	private WeakReference<Context> appContext;
	private ProgressCallback callback;
	private StoreDatabases storage;

	/**
	 * Private, so the only instance comes from initialize, which creates it at most once under the
	 * class lock.
	 */
	private GameLibraryManager(Context context, ProgressCallback callback)
	{
		// Set fields
		appContext = new WeakReference<>(context.getApplicationContext());
		storage = new StoreDatabases(context);
		this.callback = callback;

		LibraryBootstrap.initialize(context);
	}

	public static void cancelAll()
	{
		if(pendingTasks.size() > 0)
		{
			// Copying through the ArrayList constructor takes the map's lock once. Iterating the
			// values view directly would need manual synchronization.
			ArrayList<GameScanTask> temp = new ArrayList<>(pendingTasks.values());
			for(GameScanTask task : temp)
			{
				task.abortConnection();
			}
			pendingTasks.clear();
		}
	}

	public static void queryPackageAsync(String pkgName, ResultCallback2 callback)
	{
		// isEnabled always returns true, so this guard and the matching ones below never skip
		// their bodies.
		if(isEnabled())
		{
			GameLibraryChecks.checkInitialized(instance);
			synchronized(GameLibraryManager.class)
			{
				new GameSingleScanTask(callback).execute(pkgName);
			}
		}
	}

	public static List<AppInfo> getGameList()
	{
		if(isEnabled())
		{
			GameLibraryChecks.checkInitialized(instance);

			GameLibraryChecks.requireObject(instance.storage);
			// Reads from the store built in the constructor; returns an empty list only when
			// isEnabled is false.
			return instance.storage.getInstalledGames();
		}
		return new ArrayList<>();
	}

	/**
	 * Unlike getGameList, this does not consult isEnabled.
	 */
	public static StoreDatabases getStorage()
	{
		GameLibraryChecks.checkInitialized(instance);

		GameLibraryChecks.requireObject(instance.storage);
		return instance.storage;
	}

	/**
	 * Only the first call creates the instance. Later calls, including the callback they pass, are
	 * ignored; use attachCallback to change the listener afterwards.
	 */
	public static void initialize(Context context, @Nullable ProgressCallback callback)
	{
		synchronized(GameLibraryManager.class)
		{
			if(instance == null)
			{
				instance = new GameLibraryManager(context, callback);
			}
		}
	}

	public static boolean isConsentGiven()
	{
		GameLibraryChecks.checkInitialized(instance);

		// Consent here means GameLibraryChecks finds the external package installed for the
		// manager's context.
		return GameLibraryChecks.isGameBoosterInstalled(instance.getContext());
	}

	public static boolean isEnabled()
	{
		return true;
	}

	public static void sendPopupBroadcast(Context c, String launcherPrefix)
	{
		// Delivered synchronously, so receivers run before this returns and see the current
		// EventPrefixes values.
		LocalBroadcastManager.getInstance(c).sendBroadcastSync(new Intent("com.valsalor.gamelibrary.POPUP_ACTION")
				.putExtra("mobi.bgn.launcher.POPUP_EXTRA", "com.valsalor.gamebooster3")
				.putExtra("mobi.bgn.launcher.BROWSER_FROM", EventPrefixes.getBrowserFrom())
				.putExtra("urlPrefix", launcherPrefix));
	}

	public static void openGameFolder(@Nullable View triggerView, @Nullable Rect anchorCoordinates, @NonNull String launcherEventPrefix)
	{
		// With a context from the trigger view, the manager is created on demand. Without one, it
		// must already be initialized, and checkInitialized handles that case.
		Context ctx = triggerView != null ? triggerView.getContext() : null;

		if(ctx != null && !GameLibraryManager.isInitialized())
		{
			ensureInitialized(ctx.getApplicationContext());
		}
		else
		{
			GameLibraryChecks.checkInitialized(GameLibraryManager.instance);
		}

		synchronized(GameLibraryManager.class)
		{
			// Off the main thread nothing is launched and the call returns quietly.
			if(isMainThread())
			{
				// Create transition animation optionally.
				Bundle transition = null;
				// The animation grows from the trigger view's top-left corner across its full
				// size. Clip reveal needs API 23, so older versions use a scale-up instead.
				if(triggerView != null && anchorCoordinates != null)
				{
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
					{
						transition = ActivityOptions.makeClipRevealAnimation(triggerView,
								0,
								0,
								triggerView.getWidth(),
								triggerView.getHeight()).toBundle();
					}
					else
					{
						transition = ActivityOptions.makeScaleUpAnimation(triggerView,
								0,
								0,
								triggerView.getWidth(),
								triggerView.getHeight()).toBundle();
					}
				}

				// Show the GB GameFolder if consent was given
				if(isConsentGiven())
				{
					// Targets the external package's folder activity by explicit component.
					// NEW_TASK is added because getContext normally returns the application
					// context, not an activity.
					Intent consentGivenIntent = new Intent();
					consentGivenIntent.setComponent(new ComponentName("com.valsalor.gamebooster3",
							"com.valsalor.gamebooster3.activities.gamefolder.GameFolderActivity"));

					// Any launch failure is swallowed, and nothing opens.
					try
					{
						if(transition != null)
						{
							consentGivenIntent.setSourceBounds(anchorCoordinates);
							instance.getContext()
									.startActivity(consentGivenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
											transition);
						}
						else
						{
							instance.getContext().startActivity(consentGivenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
						}
					}
					catch(Exception ignore)
					{

					}
				}
				else
				{
					// Else open the local game folder activity
					Intent licenseIntent = new Intent(instance.getContext(), GameFolderActivity.class);
					// The local activity receives the caller's event prefix under the key
					// urlPrefix.
					licenseIntent.putExtra("urlPrefix", launcherEventPrefix);
					licenseIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					if(transition != null)
					{
						// Source bounds give the launched activity the anchor's on-screen
						// rectangle.
						licenseIntent.setSourceBounds(anchorCoordinates);
						instance.getContext().startActivity(licenseIntent, transition);
					}
					else
					{
						instance.getContext().startActivity(licenseIntent);
					}
				}
			}
		}
	}

	public static void startScan(ProgressCallback callback)
	{
		if(isEnabled())
		{
			GameLibraryChecks.checkInitialized(instance);

			synchronized(GameLibraryManager.class)
			{
				// A new task is built only when none exists or the last one has finished. A
				// pending or running task is reused and only receives the new callback.
				if(instance.task == null || instance.task.getStatus() == AsyncTask.Status.FINISHED)
				{
					// Built with the stored listener; attachCallback then swaps in the caller's
					// listener before execute. Because the task is still PENDING at that point,
					// that listener gets onStart at once.
					instance.task = new GameScanTask(instance.getContext(), instance.callback, false);
					if(callback != null)
					{
						attachCallback(callback);
					}
					instance.task.execute();
				}
				else
				{
					if((instance.task.getStatus() == AsyncTask.Status.PENDING ||
							instance.task.getStatus() == AsyncTask.Status.RUNNING) && callback != null)
					{
						attachCallback(callback);
					}
				}
			}
		}
	}

	public static void startScanWithoutCallback()
	{
		startScan(null);
	}

	public static void runSynchronously(final Context context, final ProgressCallback callback)
	{
		// The scan blocks the caller until it completes, hence the background-thread requirement.
		if(isMainThread())
		{
			throw new IllegalStateException("This method must be called from a background thread.");
		}
		if(isEnabled())
		{
			GameScanTask task = new GameScanTask(context, callback, false, true);

			// Serves as the key in pendingTasks and removes its own entry when the scan finishes
			// or is cancelled.
			ProgressCallback placeholder = new ProgressCallback()
			{
				@Override
				public void onUpdate(String status)
				{

				}

				@Override
				public Context getContext()
				{
					return context;
				}

				@Override
				public void onCancel()
				{
					pendingTasks.remove(this);
				}

				@Override
				public void onFinish()
				{
					pendingTasks.remove(this);
				}

				@Override
				public void onStart()
				{

				}
			};
			task.addListener(placeholder);
			GameScanTask existingTask = pendingTasks.put(placeholder, task);
			if(existingTask != null)
			{
				existingTask.abortConnection();
			}
			// Runs the task body directly on the calling thread. execute is not used, so
			// AsyncTask's main-thread steps around the body are not invoked by the framework.
			task.doInBackground();
		}
	}

	/**
	 * Stores the callback on the manager and on the current task, then replays the task's state:
	 * PENDING or RUNNING triggers onStart, and FINISHED triggers onFinish. With no task yet, the
	 * callback is only stored, and startScan hands it to the next task it builds.
	 */
	public static void attachCallback(ProgressCallback callback)
	{
		GameLibraryChecks.checkInitialized(GameLibraryManager.instance);
		GameLibraryManager.instance.callback = callback;

		GameScanTask currentTask = instance.task;
		if(currentTask != null)
		{
			currentTask.setListener(callback);
			switch(instance.task.getStatus())
			{
				case PENDING:
				case RUNNING:
					callback.onStart();
					break;

				case FINISHED:
					callback.onFinish();
					break;
			}
		}
	}

	public static boolean isInitialized()
	{
		return instance != null;
	}

	private static boolean isMainThread()
	{
		return Looper.myLooper() == Looper.getMainLooper();
	}

	public static boolean checkConsent(Context c)
	{
		// Same test as isConsentGiven but with the caller's context, so it needs no prior
		// initialize.
		return GameLibraryChecks.isGameBoosterInstalled(c);
	}

	public Context getContext()
	{
		// If the weak reference has been cleared, it is rebuilt from the callback's context.
		// Returns null when neither source has a context.
		if(appContext.get() == null)
		{
			if(callback == null || callback.getContext() == null)
			{
				return null;
			}

			appContext = new WeakReference<>(callback.getContext());
		}

		return appContext.get();
	}

	public static void ensureInitialized(Context context)
	{
		GameLibraryManager.initialize(context, null);
	}

	public static void showBoostNotification(String packageName)
	{
		if(isEnabled())
		{
			GameLibraryChecks.checkInitialized(instance);

			ApplicationInfo applicationInfo;

			try
			{
				// A package that cannot be resolved is logged, and no notification follows.
				applicationInfo = instance.getContext().getPackageManager().getApplicationInfo(packageName, 0);
			}
			catch(PackageManager.NameNotFoundException e)
			{
				e.printStackTrace();
				applicationInfo = null;
			}

			if(applicationInfo != null)
			{
				ApplicationInfo finalApplicationInfo = applicationInfo;
				queryPackageAsync(packageName, new GameLibraryManager.ResultCallback2()
				{
					private boolean notified = false;

					@Override
					public void onResult(boolean gameExists)
					{
						// Posts only when the query reports a game and the external package is
						// absent, checked again when the result arrives.
						if(!GameLibraryChecks.isGameBoosterInstalled(GameLibraryManager.instance.getContext()) &&
								gameExists)
						{
							Context c = GameLibraryManager.instance.getContext();
							// Request code 0 with FLAG_UPDATE_CURRENT means every notification
							// reuses and refreshes the same broadcast PendingIntent.
							PendingIntent pendingIntent = PendingIntentCompat.getBroadcastCompat(c,
									0,
									new Intent("com.valsalor.gamelibrary.NOTIFICATION_ACTION"),
									PendingIntent.FLAG_UPDATE_CURRENT);
							Notification notification;
							NotificationManager mNotificationManager = (NotificationManager) GameLibraryManager.instance.getContext()
									.getSystemService(Context.NOTIFICATION_SERVICE);
							// From API 26 a notification needs a channel. The channel is created
							// just before notify, and creating it again on later calls is allowed.
							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
							{
								int importance = NotificationManager.IMPORTANCE_HIGH;
								NotificationChannel mChannel = new NotificationChannel("my_channel_05", "Game Booster", importance);
								notification = new Notification.Builder(GameLibraryManager.instance.getContext(), "com.valsalor.gamelibrary")
										.setContentTitle(GameLibraryManager.instance.getContext().getString(R.string.app_name))
										.setContentText(c.getString(R.string.with_Game_Booster3_times_faster,
												c.getPackageManager().getApplicationLabel(finalApplicationInfo).toString()))
										.setSmallIcon(R.drawable.com_valsalor_gamelibrary_ic_action_whatshot)
										.setChannelId("my_channel_05")
										.setContentIntent(pendingIntent)
										.setAutoCancel(true)
										.build();
								mNotificationManager.createNotificationChannel(mChannel);
							}
							else
							{
								notification = new Notification.Builder(GameLibraryManager.instance.getContext())
										.setContentTitle(GameLibraryManager.instance.getContext().getString(R.string.app_name))
										.setContentText(c.getString(R.string.with_Game_Booster3_times_faster,
												c.getPackageManager().getApplicationLabel(finalApplicationInfo).toString()))
										.setSmallIcon(R.drawable.com_valsalor_gamelibrary_ic_action_whatshot)
										.setContentIntent(pendingIntent)
										.setAutoCancel(true)
										.build();
							}
							// The fixed id 5 means a newer boost notification replaces the
							// previous one instead of stacking.
							mNotificationManager.notify(5, notification);
						}
					}
				});
			}
		}
	}

	public static void setConsentGiven()
	{
		GameLibraryChecks.checkInitialized(GameLibraryManager.instance);

		// Stores the consent flag as true through LibraryBootstrap.
		LibraryBootstrap.setFlag("com.valsalor.gamelibrary.PACKAGE_CONSENT_GIVEN", true);
	}
}
