// Stand-in for the purchase web service's service factory (the maker's web-service client library, not served):
// builds a Retrofit service through ApiClientFactory.
package api;

public final class ServiceFactory {
    private ServiceFactory() {
    }

    public static <T> T create(Class<T> service) {
        return ApiClientFactory.retrofit().create(service);
    }
}
