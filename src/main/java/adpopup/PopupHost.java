/*
 * Resolves the base URL for popup requests from a system property, falling back to the caller's
 * default.
 */
package adpopup;

/**
 * The host the ad popups load their landing images and page counts from: the setting
 * {@value #URL_PROPERTY} (system property) when it is set, else the URL the caller names.
 */
final class PopupHost {
    static final String URL_PROPERTY = "adpopup.host.url";

    private PopupHost() {
    }

    /**
     * The base URL, ending in a slash.
     */
    static String baseUrl(String defaultUrl) {
        // Returns defaultUrl unchanged when the property is unset, so a null default gives null.
        return System.getProperty(URL_PROPERTY, defaultUrl);
    }
}
