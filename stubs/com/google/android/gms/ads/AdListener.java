// Stand-in for the Google Mobile Ads SDK (not served here): the banner's event listener.
package com.google.android.gms.ads;

public abstract class AdListener {
    /**
     * The SDK's listener also has onAdFailedToLoad and other callbacks.
     */
    public void onAdLoaded() {
    }
}
