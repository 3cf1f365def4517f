// Stand-in for the purchase web service's Retrofit interface (the maker's web-service client library, not served):
// the two calls the code makes. The service itself is answered on this machine by PurchaseWebServiceStandIn.
package api;

import com.syvano.webservice.responses.SkuListResponse;
import com.syvano.webservice.responses.SubscriptionPurchase;

import model.PurchaseInfo;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface PurchaseApi {
    @POST("verify")
    Call<SubscriptionPurchase> verify(@Body PurchaseInfo purchaseInfo);

    @GET("skus/{packageName}")
    Call<SkuListResponse> getSkuList(@Path("packageName") String packageName);
}
