// Stand-in for the Google Mobile Ads SDK (not served here): an ad request, built with the extras
// bundles that the app adds per network adapter (with no ad network, nothing reads them).
package com.google.android.gms.ads;

import android.os.Bundle;

public final class AdRequest {
    public static final class Builder {
        /**
         * Drops the bundle, which the SDK attaches to the request.
         */
        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
