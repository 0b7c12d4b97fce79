// Stand-in for the Amazon ad SDK's banner listener.
package com.amazon.device.ads;

public interface AdListener {
    void onAdLoaded(AdLayout adLayout, AdProperties adProperties);

    void onAdFailedToLoad(AdLayout adLayout, AdError error);

    void onAdExpanded(AdLayout adLayout);

    void onAdCollapsed(AdLayout adLayout);
}
