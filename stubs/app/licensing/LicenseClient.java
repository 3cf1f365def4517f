// Stand-in for the licence-verification client (Google Play Licensing, LVL's LicenseChecker; the library and the
// licence server are not reachable). It asks the licence server at the URL the system property "licence.server.url"
// names (default http://localhost:8090/, this machine), over an OkHttp client whose only answer comes from
// LicenseServerStandIn: the licence is always refused. The answer reaches the callback on a background thread.
package app.licensing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class LicenseClient {
    public static final String SERVER_URL_PROPERTY = "licence.server.url";

    private final Context context;
    private final String publicKey;
    private final OkHttpClient client = new OkHttpClient.Builder()
            .addInterceptor(new LicenseServerStandIn())
            .build();
    private volatile Call call;

    public LicenseClient(Context context, String publicKey) {
        this.context = context.getApplicationContext();
        this.publicKey = publicKey;
    }

    public void checkAccess(LicenseClientCallback callback) {
        Request request = new Request.Builder()
                .url(System.getProperty(SERVER_URL_PROPERTY, "http://localhost:8090/") + "check")
                .post(new FormBody.Builder()
                        .add("packageName", context.getPackageName())
                        .add("key", String.valueOf(publicKey.hashCode()))
                        .build())
                .build();
        call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onApplicationError(String.valueOf(e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String answer = response.body() == null ? "" : response.body().string().trim();
                if ("LICENSED".equals(answer)) {
                    callback.onLicensed(answer);
                } else if ("NOT_LICENSED".equals(answer)) {
                    // The store page of the app, where the user may buy it.
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + context.getPackageName()));
                    callback.onNotLicensed(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE));
                } else {
                    callback.onApplicationError("Unknown licence server answer: " + answer);
                }
            }
        });
    }

    public void destroy() {
        Call current = call;
        if (current != null) {
            current.cancel();
        }
    }
}
