// Stand-in for the consent SDK's internal entry point (the consent SDK is not served here): one
// object per app, holding the consent information and handing out the form loader.
package com.google.android.gms.internal.consent_sdk;

import android.content.Context;

import com.google.android.ump.UserMessagingPlatform;

public final class zzc {
    private static zzc instance;

    private final UserMessagingPlatform.LocalConsentInformation information =
            new UserMessagingPlatform.LocalConsentInformation();

    private final zzbq formLoader = new zzbq();

    private zzc() {
    }

    public static synchronized zzc zza(Context context) {
        if (instance == null) {
            instance = new zzc();
        }
        return instance;
    }

    /** The consent information of this install. */
    public UserMessagingPlatform.LocalConsentInformation zzb() {
        return information;
    }

    /** The consent form loader. */
    public zzbq zzc() {
        return formLoader;
    }
}
