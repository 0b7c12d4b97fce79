package com.valravik.android.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Calls that depend on the device's platform services.
 */
public class PlatformDependentUtils {

    public interface AdvertisingIdCallback {
        void onAdvertisingIdReceived(String advertisingId);
    }

    /**
     * Asks for the advertising id off the main thread and always calls back on it, with "" when
     * no id is available (no Play services, or the user limited ad tracking).
     */
    public static void getAdvertisingId(final Context context, final AdvertisingIdCallback callback) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String id = "";
                try {
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    if (info != null && !info.isLimitAdTrackingEnabled() && info.getId() != null) {
                        id = info.getId();
                    }
                } catch (Throwable t) {
                    Log.d("No advertising id: " + t);
                }
                final String advertisingId = id;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onAdvertisingIdReceived(advertisingId);
                    }
                });
            }
        }, "PyzeAdvertisingId").start();
    }
}
