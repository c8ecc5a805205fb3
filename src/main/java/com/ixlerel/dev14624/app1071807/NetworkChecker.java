/*
 * Both checks read the state at call time. isConnected asks ConnectivityManager for the active
 * network through the application context, and isExternalStorageAvailable accepts only
 * MEDIA_MOUNTED, so storage mounted read-only counts as unavailable.
 */
package com.ixlerel.dev14624.app1071807;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * The checks made before the audio cache downloads a file or reads its files: whether a network connection is
 * up, and whether the external storage that holds the cache directory can be written.
 */
public final class NetworkChecker {

    private NetworkChecker() {
    }

    public static boolean isConnected() {
        ConnectivityManager connectivity = (ConnectivityManager) AndromoApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // No active network gives null, which counts as not connected.
        return network != null && network.isConnected();
    }

    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
