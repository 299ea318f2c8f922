// Stand-in for the Google Mobile Ads SDK, which is not served: no network, no ads.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    /**
     * Empty here; the SDK's initialize starts the SDK.
     */
    public static void initialize(Context context) {
    }
}
