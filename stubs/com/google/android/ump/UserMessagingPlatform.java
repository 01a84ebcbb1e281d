// Stand-in for the User Messaging Platform (consent) SDK (not served here). With no consent
// server, an update answers on the main thread that no consent form applies (consent not
// required, as outside the regions that ask for one); no form is ever shown.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.internal.consent_sdk.zzc;

import consent.ConsentForm;

public final class UserMessagingPlatform {
    /** The consent state of this install; zzc keeps the one per-app instance. */
    public static final class LocalConsentInformation
            implements ConsentInformation, consent.ConsentInformation {
        private boolean updated;

        @Override
        public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure) {
            // Always succeeds and never calls onFailure, while the SDK asks its server and can
            // fail.
            new Handler(Looper.getMainLooper()).post(() -> {
                updated = true;
                onSuccess.onConsentInfoUpdateSuccess();
            });
        }

        @Override
        public boolean isConsentFormAvailable() {
            return false;
        }

        @Override
        public boolean canRequestAds() {
            return updated;
        }
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return zzc.zza(context).zzb();
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity,
            ConsentForm.OnConsentFormDismissedListener listener) {
        // Shows no form, while the SDK shows one when consent is required.
        new Handler(Looper.getMainLooper()).post(() -> listener.onConsentFormDismissed(null));
    }
}
