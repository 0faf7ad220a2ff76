/*
 * Helpers over a Context: one checks for an active, connected network, and the others read channel
 * strings from the application's manifest meta-data.
 */
package com.dranero.escore.sdk.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class DensityUtil {
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network both count as unavailable.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static String getChannel(Context context) {
        return metaData(context, "ESCORE_CHANNEL");
    }

    public static String getSubChannel(Context context) {
        return metaData(context, "ESCORE_SUB_CHANNEL");
    }

    private static String metaData(Context context, String key) {
        try {
            ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares none. getString also gives null for a
            // missing key or a value that is not a string.
            return app.metaData == null ? null : app.metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            // Lookup of the app's own package should not fail, but if it does, the channel is
            // treated as absent.
            return null;
        }
    }
}
