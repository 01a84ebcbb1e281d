// Stand-in for the consent SDK's internal form loader (the consent SDK is not served here). With no
// consent server no form can be built, so every load reports that through the failure callback.
package com.google.android.gms.internal.consent_sdk;

import consent.ConsentManager;
import consent.FormError;

public final class zzbq {
    /** The error code of a load that finds no form. */
    private static final int NO_FORM = 1;

    public void zzb(ConsentManager.OnLoadSuccessListener onSuccess,
            ConsentManager.OnLoadFailureListener onFailure) {
        onFailure.onConsentFormLoadFailure(
                new FormError(NO_FORM, "This stand-in has no consent server, so it has no form."));
    }
}
