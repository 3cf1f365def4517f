/*
 * Asks the same remote service whether a single package is a game and hands the boolean answer to
 * a callback on the main thread. doInBackground sends a one-element JSON array and reads and
 * decodes the reply the same way GameScanTask does. It parses the reply with GameScanTask's shared
 * Gson instance and map type and returns true only when the package maps to 1. onPostExecute then
 * passes that result to the callback.
 */
package com.valsalor.gamelibrary;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import encoding.StringCodec;

class GameSingleScanTask extends AsyncTask<String, Void, Boolean> {
    private static final Gson gson = new Gson();
    /**
     * Receives the answer in onPostExecute, where it is invoked without a null check.
     */
    private GameLibraryManager.ResultCallback2 callback;

    GameSingleScanTask(GameLibraryManager.ResultCallback2 callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... strings) {
        // Exactly one package name is accepted; zero or several names yield false without any
        // request.
        if (strings.length != 1) {
            return false;
        }

        // Input com.example.app becomes ["com.example.app"] before encoding.
        String data = gson.toJson(new ArrayList<>(Arrays.asList(strings)));
        data = StringCodec.encode(data);

        boolean success = true;
        String response = "";
        HttpURLConnection connection = null;

        try {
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

            // Any status other than 200 leaves success false, so the result is false.
            if (connection.getResponseCode() == 200) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder responseBuilder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    responseBuilder.append(line);
                    responseBuilder.append("\n");
                }
                reader.close();
                if (responseBuilder.length() > 0) {
                    responseBuilder.deleteCharAt(responseBuilder.length() - 1);
                }
                response = StringCodec.decode(responseBuilder.toString());
                // An empty decoded reply is treated as failure and yields false.
                success = !TextUtils.isEmpty(response);
            } else {
                Log.w("GameSingleScanAsync", "Response code is not 200.");
                success = false;
            }
        } catch (IOException e) {
            success = false;
            Log.e("GameSingleScanAsync", "Failed to fetch games.", e);
        } finally {
            // Closed one at a time so a throw from one getter cannot skip the rest or the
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
            Map<String, Integer> result = GameScanTask.gson.fromJson(response, GameScanTask.intMapType);
            // Comparing with Integer 1 via equals makes a missing key give false rather than
            // failing on null; {"com.example.app":0} also gives false.
            return Integer.valueOf(1).equals(result.get(strings[0]));
        }

        return false;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);

        callback.onResult(aBoolean);
    }
}
