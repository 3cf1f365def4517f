// Stand-in for the purchase web service (not reachable): a local OkHttp handler that answers the app's requests on
// this machine, from the request. "verify" confirms only a purchase that the Play Billing stand-in really holds (one
// a test made with BillingClient.testPurchase), matched by token and product; any other gets 400 (not verified).
// The SKU list is empty (the app keeps the SKUs it was built with).
package api;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;

final class PurchaseWebServiceStandIn implements Interceptor {
    private static final MediaType JSON = MediaType.get("application/json");

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        String path = request.url().encodedPath();
        try {
            if (path.endsWith("/verify") && request.body() != null) {
                Buffer buffer = new Buffer();
                request.body().writeTo(buffer);
                return verify(request, new JSONObject(buffer.readUtf8()));
            }
            if (path.contains("/skus/")) {
                return answer(request, 200, new JSONObject().put("successful", true)
                        .put("skulist", new JSONObject()).toString());
            }
        } catch (JSONException e) {
            return answer(request, 400, "{\"message\":\"Bad request.\"}");
        }
        return answer(request, 404, "{\"message\":\"Not found.\"}");
    }

    private Response verify(Request request, JSONObject body) throws JSONException {
        Purchase held = BillingClient.findHeldPurchase(body.optString("token"));
        if (held == null || !held.getSkus().contains(body.optString("subscriptionId"))) {
            return answer(request, 400, "{\"message\":\"Purchase not verified.\"}");
        }
        long now = System.currentTimeMillis();
        long expiry = held.getPurchaseTime() + TimeUnit.DAYS.toMillis(30);
        JSONObject purchase = new JSONObject()
                .put("kind", "androidpublisher#subscriptionPurchase")
                .put("orderId", held.getOrderId())
                .put("startTimeMillis", String.valueOf(held.getPurchaseTime()))
                .put("expiryTimeMillis", String.valueOf(expiry))
                .put("currentTimeMillis", String.valueOf(now))
                .put("autoRenewing", held.isAutoRenewing())
                .put("paymentState", 1)
                // A purchase a test made is a test purchase (Play's purchaseType 0).
                .put("purchaseType", 0)
                .put("acknowledgementState", held.isAcknowledged() ? 1 : 0);
        return answer(request, 200, purchase.toString());
    }

    private static Response answer(Request request, int code, String json) {
        return new Response.Builder()
                .request(request)
                .protocol(Protocol.HTTP_1_1)
                .code(code)
                .message(code == 200 ? "OK" : "Error")
                .body(ResponseBody.create(JSON, json))
                .build();
    }
}
