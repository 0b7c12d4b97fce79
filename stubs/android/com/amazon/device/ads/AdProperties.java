// Stand-in for the Amazon ad SDK's loaded-ad properties; this stand-in never loads an ad.
package com.amazon.device.ads;

public class AdProperties {
    public String getAdType() {
        return "none";
    }
}
