// Stand-in for the purchase web service's client factory (the maker's web-service client library, not served). The
// base URL is the setting "purchase.webservice.url" (a system property; default http://localhost:8089/, this
// machine); the OkHttp client answers through PurchaseWebServiceStandIn, so no request leaves the machine.
package api;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public final class ApiClientFactory {
    public static final String BASE_URL_PROPERTY = "purchase.webservice.url";

    private ApiClientFactory() {
    }

    static Retrofit retrofit() {
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new PurchaseWebServiceStandIn())
                .build();
        return new Retrofit.Builder()
                .baseUrl(System.getProperty(BASE_URL_PROPERTY, "http://localhost:8089/"))
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    public static PurchaseApi getClient() {
        return retrofit().create(PurchaseApi.class);
    }
}
