// Stand-in for the licence server (not reachable): a local OkHttp handler that answers every licence check of
// LicenseClient itself, without the network. It always refuses the licence.
package app.licensing;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;

final class LicenseServerStandIn implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        return new Response.Builder()
                .request(chain.request())
                .protocol(Protocol.HTTP_1_1)
                .code(200)
                .message("OK")
                .body(ResponseBody.create(MediaType.get("text/plain"), "NOT_LICENSED"))
                .build();
    }
}
