// Stand-in for the consent SDK's internal device helper (the consent SDK is not served here):
// whether this device is a debug device, and this device's id.
package com.google.android.gms.internal.consent_sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

public final class zzcn {
    /** Whether this device is a debug device: the stand-in knows of none. */
    public static boolean zzb() {
        return false;
    }

    /** The Android id, or, where there is none, a random id kept for this install. */
    public static String zza(Context context) {
        String androidId =
                Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId != null) {
            return androidId;
        }
        SharedPreferences prefs =
                context.getSharedPreferences("consent_sdk_device", Context.MODE_PRIVATE);
        String installId = prefs.getString("install_id", null);
        if (installId == null) {
            installId = UUID.randomUUID().toString();
            prefs.edit().putString("install_id", installId).apply();
        }
        return installId;
    }
}
