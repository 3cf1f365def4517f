/*
 * Reports true whenever an active network entry exists, without checking that it is connected.
 */
package com.valsalor.gamelibrary;

import android.content.Context;
import android.net.ConnectivityManager;

class NetworkUtils {
    static boolean hasNetworkConnection(final Context context) {
        return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo() != null;
    }
}
