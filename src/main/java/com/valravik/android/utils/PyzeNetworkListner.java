/*
 * Registers a receiver for the connectivity broadcast on the application. On each broadcast it
 * asks PyzeMetrics.haveNetworkConnection for the current state and passes that boolean to the
 * callback given at registration.
 */
package com.valravik.android.utils;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.valravik.android.PyzeMetrics;

/**
 * Reports connectivity changes to the SDK.
 */
public class PyzeNetworkListner extends BroadcastReceiver {

    public interface PyzeNetworkStatus {
        void onChangeNetwork(boolean isNetworkConnected);
    }

    private final PyzeNetworkStatus status;

    /**
     * The constructor is private, so instances come only from RegisterPyzeNetworkListner. Each
     * call there registers a further receiver, so two calls deliver every change twice.
     */
    private PyzeNetworkListner(PyzeNetworkStatus status) {
        this.status = status;
    }

    public static void RegisterPyzeNetworkListner(Application application, PyzeNetworkStatus status) {
        application.registerReceiver(new PyzeNetworkListner(status), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent's extras are not read. The state comes from PyzeMetrics, so the callback gets
        // only connected or not, not which network changed.
        status.onChangeNetwork(PyzeMetrics.haveNetworkConnection(context));
    }
}
