/*
 * Scans the device's installed non-system apps in the background, asks a remote service which
 * packages are not yet classified as games, and records each answer in the storage held by
 * GameLibraryManager. The AsyncTask lifecycle drives the work. onPreExecute checks the network and
 * may cancel. doInBackground reads the known package sets from storage, filters the installed
 * list, posts it and applies the returned package-to-number map. onPostExecute then schedules the
 * finish. Start and finish notifications reach the main callback and the listener set on the main
 * thread, each at most once, guarded by the startNotified and finishNotified flags.
 */
package com.valsalor.gamelibrary;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import app.model.AppInfo;

import com.syvano.analytics.CrashlyticsLogger;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.util2.CollectionUtils;
import encoding.StringCodec;

class GameScanTask extends AsyncTask<Void, Integer, String> {
    /**
     * Shared with GameSingleScanTask, which parses its reply with this same Gson instance and map
     * type.
     */
    static final Gson gson = new Gson();
    /**
     * Describes a JSON object whose integer values are keyed by package name, the shape of the
     * service reply.
     */
    static final Type intMapType = new TypeToken<Map<String, Integer>>() {
    }.getType();
    /**
     * Extra observers beside the main callback; they are iterated through copies and cleared once
     * finish has been delivered.
     */
    private final Set<GameLibraryManager.ProgressCallback> listeners = new HashSet<>();
    private GameLibraryManager.ProgressCallback callback;
    /**
     * Held weakly so a running scan does not keep the context alive; callers must expect get() to
     * return null.
     */
    private WeakReference<Context> contextRef;
    private boolean sendBroadcasts;
    private HttpURLConnection connection = null;
    /**
     * Counts apps passed to publishProgress; it is published before being incremented, so the
     * first update reports 0.
     */
    private int processedCount = 0;
    /**
     * When true, start and finish are scheduled from doInBackground with a blocking main-thread
     * call; when false, the start comes from onPreExecute.
     */
    private boolean notifyCallbacks = false;
    /**
     * Let scheduleStart and scheduleFinish post their notification only once per task; volatile so
     * a flag set on one thread is seen on another.
     */
    private volatile boolean startNotified = false;
    private volatile boolean finishNotified = false;

    /**
     * Leaves notifyCallbacks false, so the start notice comes from onPreExecute.
     */
    GameScanTask(Context context, GameLibraryManager.ProgressCallback callback, boolean sendBroadcasts) {
        this.contextRef = new WeakReference<>(context);
        this.callback = callback;
        this.sendBroadcasts = sendBroadcasts;
    }

    GameScanTask(Context context,
                 GameLibraryManager.ProgressCallback callback,
                 boolean sendBroadcasts,
                 boolean notifyCallbacks) {
        this.contextRef = new WeakReference<>(context);
        this.callback = callback;
        this.sendBroadcasts = sendBroadcasts;
        this.notifyCallbacks = notifyCallbacks;
    }

    /**
     * This method schedule finish call of the task.
     */
    private void scheduleFinish() {
        // A second call, for example from abortConnection after finishScan, posts nothing.
        if (finishNotified) {
            return;
        }
        finishNotified = true;
        CollectionUtils.runOnMainThread(this::notifyFinished);
    }

    /**
     * Schedules the start notification of the task, only once.
     */
    private void scheduleStart() {
        if (startNotified) {
            return;
        }
        startNotified = true;
        CollectionUtils.runOnMainThread(this::notifyStarted);
    }

    /**
     * Returns the installed apps, falling back to "pm list packages" if the package manager fails.
     *
     * @param packageManager Instance of the {@link PackageManager} that operation will be carried by it.
     * @return List of {@link ApplicationInfo} for the currently installed apps.
     */
    public static List<ApplicationInfo> getInstalledApps(PackageManager packageManager) {
        // Flags 0 asks for the basic ApplicationInfo of every installed package.
        try {
            return packageManager.getInstalledApplications(0);
        } catch (Exception e) {
            CrashlyticsLogger.logException(new Exception("Exception while fetching applications from package manager. Using fallback method. Check details for cause.", e));
            List<ApplicationInfo> appList = new ArrayList<>();
            BufferedReader bufferedReader = null;
            try {
                // Fallback path: each output line has the form prefix:package, and only the text
                // after the first colon is looked up, so package:com.example.app yields
                // com.example.app.
                Process cmdProcess = Runtime.getRuntime().exec("pm list packages");
                bufferedReader = new BufferedReader(new InputStreamReader(cmdProcess.getInputStream()));

                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    // If one lookup throws, the outer catch ends the loop and the apps gathered so
                    // far are still returned.
                    appList.add(packageManager.getApplicationInfo(line.substring(line.indexOf(':') + 1), 0));
                }
                cmdProcess.waitFor();
            } catch (Exception duplicate) {
                duplicate.printStackTrace();
            } finally {
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException bkgIoerr) {
                        bkgIoerr.printStackTrace();
                    }
                }
            }
            return appList;
        }
    }

    /**
     * Clears the listeners.
     */
    private void clearListeners() {
        listeners.clear();
    }

    /**
     * Notifies the attached {@link GameLibraryManager.ProgressCallback}s
     */
    private void notifyCancelled() {
        if (callback != null) {
            callback.onCancel();
        }

        // Iterates a copy so a callback that adds or removes listeners cannot disturb the loop.
        for (GameLibraryManager.ProgressCallback scanListener : new ArrayList<>(listeners)) {
            scanListener.onCancel();
        }
    }

    /**
     * Notifies the attached {@link GameLibraryManager.ProgressCallback}s
     */
    private void notifyFinished() {
        if (callback != null) {
            callback.onFinish();
        }

        for (GameLibraryManager.ProgressCallback scanListener : new ArrayList<>(listeners)) {
            scanListener.onFinish();
        }

        // Listeners are dropped once finish is delivered, so a later cancel reaches only the main
        // callback.
        clearListeners();
    }

    /**
     * Notifies the attached {@link GameLibraryManager.ProgressCallback}s
     */
    private void notifyStarted() {
        if (callback != null) {
            callback.onStart();
        }

        for (GameLibraryManager.ProgressCallback scanListener : new ArrayList<>(listeners)) {
            scanListener.onStart();
        }
    }

    /**
     * Applies one service verdict: value 1 means game, and any other value marks the package as
     * not a game. Packages in ignoredPackages (the caller passes the stored games) and packages
     * missing from appsToScan are skipped. A game is stored under its package-manager label, and
     * if it was recorded as removed, that entry is dropped before saving.
     */
    private static void applyScanResult(Set<String> ignoredPackages, Map<String, ApplicationInfo> appsToScan,
                                        PackageManager packageManager, Set<String> uninstalledGamePackages,
                                        String entryKey, Integer entryVal) {
        if (entryVal == 1) {
            if (!ignoredPackages.contains(entryKey)) {
                ApplicationInfo applicationInfo = appsToScan.get(entryKey);
                if (applicationInfo != null) {
                    String appLabel = packageManager.getApplicationLabel(applicationInfo).toString();
                    GameLibraryManager.getStorage().addGame(appLabel, entryKey);
                    if (uninstalledGamePackages.contains(entryKey)) {
                        GameLibraryManager.getStorage().removeUninstalledGame(appLabel, entryKey);
                        GameLibraryManager.getStorage().save();
                    } else {
                        GameLibraryManager.getStorage().save();
                    }
                }
            }
        } else {
            GameLibraryManager.getStorage().addNotGame(entryKey);
        }
    }

    /**
     * Notifies the attached {@link GameLibraryManager.ProgressCallback}s and sends broadcast based on {@link
     * GameScanTask#sendBroadcasts}
     */
    private void finishScan() {
        // Callbacks are scheduled even when cancelled; only the stopped broadcast is skipped when
        // cancelled or when the context is gone.
        scheduleFinish();
        if (!isCancelled()) {
            if (sendBroadcasts && isContextAlive(contextRef)) {
                contextRef.get().sendBroadcast(new Intent("com.example.gamelibrary.ACTION_GAME_SCAN_STOPPED"));
            }
        }
    }

    /**
     * Posts the finish notification if it has not been sent yet, then disconnects and clears the
     * stored connection.
     */
    public void abortConnection() {
        scheduleFinish();
        if (connection != null) {
            try {
                connection.disconnect();
            } catch (Exception ignore) {
            }
            connection = null;
        }
    }

    @Override
    protected String doInBackground(Void... voids) {
        // Without initialization and without a live context nothing can run, so the task ends at
        // once without notifying.
        if (!GameLibraryManager.isInitialized()) {
            if (contextRef == null || contextRef.get() == null) {
                return "Wait";
            }
            GameLibraryManager.ensureInitialized(contextRef.get());
        }

        // Runs scheduleStart on the main thread and blocks until it returns; with notifyCallbacks
        // true, this replaces the start from onPreExecute.
        if (notifyCallbacks) {
            CollectionUtils.runOnMainThreadAndWait(this::scheduleStart);
        }

        // Package sets copied from storage: known games, known non-games, new apps left out of the
        // scan, and games recorded as removed.
        Set<String> gameListPackages = new LinkedHashSet<>();
        Set<String> nonGameListPackages = new LinkedHashSet<>();
        Set<String> doNotScanPackages = new LinkedHashSet<>();
        Set<String> uninstalledGameListPackages = new LinkedHashSet<>();

        if (GameLibraryManager.getStorage() == null) {
            if (notifyCallbacks) {
                CollectionUtils.runOnMainThreadAndWait(this::scheduleFinishScan);
            }
            return "Wait";
        }

        if (GameLibraryManager.getStorage().getInstalledCount() != 0) {
            for (AppInfo appInfo : GameLibraryManager.getStorage().getInstalledGames()) {
                gameListPackages.add(appInfo.getPackageName());
            }
        }

        if (GameLibraryManager.getStorage().getNotGamesCount() != 0) {
            for (AppInfo appInfo : GameLibraryManager.getStorage().getNotGames()) {
                nonGameListPackages.add(appInfo.getPackageName());
            }
        }

        if (GameLibraryManager.getStorage().getNewAppsCount() != 0) {
            for (AppInfo appInfo : GameLibraryManager.getStorage().getNewApps()) {
                doNotScanPackages.add(appInfo.getPackageName());
            }
        }

        if (GameLibraryManager.getStorage().getRemovedCount() != 0) {
            for (AppInfo appInfo : GameLibraryManager.getStorage().getRemovedGames()) {
                uninstalledGameListPackages.add(appInfo.getPackageName());
            }
        }

        Map<String, ApplicationInfo> packageNames = new LinkedHashMap<>();
        List<String> packages = new ArrayList<>();

        if (!isContextAlive(contextRef)) {
            if (notifyCallbacks) {
                CollectionUtils.runOnMainThreadAndWait(this::scheduleFinishScan);
            }
            return "Wait";
        }

        PackageManager packageManager = contextRef.get().getPackageManager();
        List<ApplicationInfo> packageList = getInstalledApps(packageManager);
        // Progress counts every installed app, system ones included, before filtering; for
        // example, 3 of 12 processed shows as %25 in onProgressUpdate.
        for (ApplicationInfo info : packageList) {
            if (isCancelled()) {
                break;
            }

            publishProgress(processedCount, packageList.size());
            processedCount++;

            // Only non-system apps that storage has not already listed as game, non-game or new
            // are sent to the service.
            if ((info.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {

                if (!gameListPackages.contains(info.packageName) && !nonGameListPackages.contains(info.packageName)
                        && !doNotScanPackages.contains(info.packageName)) {
                    packageNames.put(info.packageName, info);
                    // Each name is wrapped in quotes so the join below forms a JSON string array,
                    // for example ["a.b","c.d"].
                    packages.add("\"" + info.packageName + "\"");
                }
            }
        }

        // Nothing is left to classify, so no request is made, but finish is still scheduled.
        if (packageNames.size() == 0) {
            if (notifyCallbacks) {
                CollectionUtils.runOnMainThreadAndWait(this::scheduleFinishScan);
            }
            return "Wait";
        }

        String data = "[" + TextUtils.join(",", packages) + "]";
        // The body is encoded with StringCodec, and the reply is decoded with the same codec
        // below.
        data = StringCodec.encode(data);

        boolean success = true;
        String response = "";
        HttpURLConnection connection = null;

        try {
            // The service base URL comes from a system property with a local default, and isGame2
            // is appended to it.
            URL url = new URL(System.getProperty("gamelibrary.service.url", "http://localhost:8091/") + "isGame2");
            connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-type", "text/plain");
            connection.setUseCaches(false);
            connection.setAllowUserInteraction(false);
            connection.setDoOutput(true);

            OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
            wr.write(data, 0, data.length());
            wr.flush();

            connection.connect();

            if (connection.getResponseCode() == 200) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder responseBuilder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    responseBuilder.append(line);
                    responseBuilder.append("\n");
                }
                reader.close();
                // Removes the newline added after the last line, so lines a and b become a,
                // newline, b with no trailing newline.
                if (responseBuilder.length() > 0) {
                    responseBuilder.deleteCharAt(responseBuilder.length() - 1);
                }
                response = StringCodec.decode(responseBuilder.toString());
                // An empty decoded reply counts as failure, so nothing is parsed.
                success = !TextUtils.isEmpty(response);
            } else {
                Log.w("GameScanAsync", "Response code is not 200.");
                success = false;
            }
        } catch (IOException e) {
            success = false;
            Log.e("GameScanAsync", "Failed to fetch games.", e);
        } finally {
            // Each stream is closed in its own try because any getter may throw, or return null
            // for the error stream when there was no error; one failure must not block the
            // disconnect.
            if (connection != null) {
                try {
                    connection.getInputStream().close();
                } catch (Exception ignore) {
                }
                try {
                    connection.getErrorStream().close();
                } catch (Exception ignore) {
                }
                try {
                    connection.getOutputStream().close();
                } catch (Exception ignore) {
                }
                try {
                    connection.disconnect();
                } catch (Exception ignore) {
                }
            }
        }

        if (success) {
            try {
                // Expected reply: a JSON object mapping package names to integers, for example
                // {"a.b":1,"c.d":0}, which marks a.b as a game and c.d as not a game.
                Map<String, Integer> result = gson.fromJson(response, intMapType);

                CollectionUtils.forEachEntrySafe(result, (key, value) -> applyScanResult(gameListPackages, packageNames,
                        packageManager,
                        uninstalledGameListPackages, key, value));
            } catch (JsonParseException e) {
                Log.e("GameScanAsync", "Failed to parse games.", e);
            }
        }

        if (notifyCallbacks) {
            CollectionUtils.runOnMainThreadAndWait(this::scheduleFinishScan);
        }

        // Every exit returns the same string, and onPostExecute ignores it.
        return "Wait";
    }

    /**
     * Helper method that gives false answer for null weak references.
     *
     * @param reference WeakReference that will be checked for context liveness.
     */
    private boolean isContextAlive(WeakReference reference) {
        return reference != null && reference.get() != null;
    }

    /**
     * @param listener Listener that will be notified about scan events.
     */
    void addListener(GameLibraryManager.ProgressCallback listener) {
        listeners.add(listener);
    }

    /**
     * Sets the main callback of the task.
     *
     * @param listener Callback that will be notified about scan events.
     */
    void setListener(GameLibraryManager.ProgressCallback listener) {
        this.callback = listener;
    }

    @Override
    protected void onCancelled() {
        // Runs on the main thread after a cancel, including the one made in onPreExecute when
        // there is no network.
        super.onCancelled();
        scheduleCancel();
    }

    /**
     * This callback runs in the UI thread.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // When notifyCallbacks is true, the start notice is sent from doInBackground instead.
        if (!notifyCallbacks) {
            scheduleStart();
        }

        // Without a network the task cancels itself, so onCancelled runs instead of onPostExecute
        // and the started broadcast is skipped.
        if (!NetworkUtils.hasNetworkConnection(contextRef.get())) {
            cancel(true);
            return;
        }

        if (!isCancelled()) {
            if (sendBroadcasts) {
                contextRef.get()
                        .sendBroadcast(new Intent("com.example.gamelibrary.ACTION_SCAN_STARTED"));
            }
        }
    }

    /**
     * This callback runs in the UI thread.
     *
     * @param resultString The result of the doInBackground method.
     */
    @Override
    protected void onPostExecute(String resultString) {
        super.onPostExecute(resultString);
        // With notifyCallbacks true, doInBackground has already scheduled this; finishNotified
        // keeps the callbacks from running twice.
        scheduleFinishScan();
    }

    /**
     * This callback runs in the UI thread.
     *
     * @param values Progress update values.
     */
    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);

        // Integer percentage of apps processed: values 3 and 12 give 300 / 12 = 25, reported as
        // %25.
        int p = (values[0] * 100) / values[1];

        if (!isCancelled()) {
            // Updates reach callbacks only when sendBroadcasts is set.
            if (sendBroadcasts) {
                String percent = "%" + p;
                if (callback != null) {
                    callback.onUpdate(percent);
                }

                for (GameLibraryManager.ProgressCallback scanListener : new ArrayList<>(listeners)) {
                    scanListener.onUpdate(percent);
                }
            }
        }
    }

    private void scheduleCancel() {
        CollectionUtils.runOnMainThread(this::notifyCancelled);
    }

    private void scheduleFinishScan() {
        CollectionUtils.runOnMainThread(this::finishScan);
    }
}
