// Stand-in for the Google Mobile Ads SDK (not served here). There is no ad network: initializing
// does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    /**
     * Does nothing, while the SDK starts itself here.
     */
    public static void initialize(Context context) {
    }
}
