/*
 * Reports whether the active network is connected, through a static context that must be set
 * before isOnline is called.
 */
package com.belvevio;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {
    /**
     * The application context, set by AudioCacheService.onCreate.
     */
    static Context context;

    private NetworkUtils() {
    }

    public static boolean isOnline() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // False when there is no active network at all.
        return info != null && info.isConnected();
    }
}
