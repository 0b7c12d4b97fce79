package com.valravik.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * How the device reaches the network: "w" on Wi-Fi, "c" on any other connection, "n" with none.
 */
public class PyzeServiceReachability {

    public static String getReachability(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm == null ? null : cm.getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            return "n";
        }
        return network.getType() == ConnectivityManager.TYPE_WIFI ? "w" : "c";
    }
}
