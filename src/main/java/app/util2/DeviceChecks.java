/*
 * Answers two device questions from system state: whether the build properties look like an
 * emulator, and whether the active network reaches the internet. Both network methods read the
 * active network's capabilities and return false when the connectivity service or the capabilities
 * are missing. They differ only in the capability they test.
 */
package app.util2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;

/**
 * What the licence check asks of the device: whether it is an exempt device (an emulator) and
 * whether a network is there to reach the licence server.
 */
public final class DeviceChecks {

    private DeviceChecks() {
    }

    /**
     * Emulators are the exempt devices. They are let through only where BuildFlags allows it.
     */
    public static boolean isExemptDevice() {
        // Any single match counts: a fingerprint starting with "generic", the emulator hardware
        // names goldfish or ranchu, or "sdk" in the product name.
        return Build.FINGERPRINT.startsWith("generic") || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu") || Build.PRODUCT.contains("sdk");
    }

    /**
     * Whether the active network has been checked to reach the internet.
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        // getActiveNetwork came with API 23.
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
        // VALIDATED means the system has confirmed that the network really reaches the internet,
        // which is stricter than the INTERNET capability that isNetworkAvailable tests.
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
        // INTERNET only says the network is meant to reach the internet; a network has it before
        // validation, for example behind a captive portal.
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }
}
