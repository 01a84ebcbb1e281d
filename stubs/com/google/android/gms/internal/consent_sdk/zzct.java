// Stand-in for the consent SDK's internal thread check (the consent SDK is not served here): a form
// is loaded and shown on the main thread only.
package com.google.android.gms.internal.consent_sdk;

import android.os.Looper;

public final class zzct {
    public static void zza() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("A consent form is loaded on the main thread only.");
        }
    }
}
