/*
 * Holds one default-configured Gson instance for reuse across the app.
 */
package api;

import com.google.gson.Gson;

/**
 * The one Gson instance the analytics, backup and web-service code share.
 */
public final class GsonHolder {
    public static final Gson gson = new Gson();

    private GsonHolder() {
    }
}
