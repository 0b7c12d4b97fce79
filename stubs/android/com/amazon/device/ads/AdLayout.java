// Stand-in for the Amazon ad SDK's banner view. No ad service can be had here, so every load
// tells the listener, on the main thread, that no ad could be loaded.
package com.amazon.device.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdLayout extends View {
    private AdListener listener;

    public AdLayout(Context context, AdSize size) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        setMinimumWidth((int) (size.width * density));
        setMinimumHeight((int) (size.height * density));
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    public boolean loadAd(AdTargetingOptions options) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdFailedToLoad(AdLayout.this, new AdError("NO_FILL", "No ad service is available."));
                }
            }
        });
        return true;
    }
}
