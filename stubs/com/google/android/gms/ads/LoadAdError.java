// Stand-in for the Google Mobile Ads SDK, which is not served: no network, no ads.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(String message) {
        super(message);
    }
}
