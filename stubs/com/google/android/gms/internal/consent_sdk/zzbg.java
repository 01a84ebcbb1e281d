// Stand-in for the consent SDK's internal load-success listener (the consent SDK is not served
// here): shows the loaded form and passes its dismissal on.
package com.google.android.gms.internal.consent_sdk;

import android.app.Activity;

import consent.ConsentForm;
import consent.ConsentManager;

public final class zzbg implements ConsentManager.OnLoadSuccessListener {
    private final Activity activity;
    private final ConsentForm.OnConsentFormDismissedListener onDismissListener;

    public zzbg(Activity activity, ConsentForm.OnConsentFormDismissedListener onDismissListener) {
        this.activity = activity;
        this.onDismissListener = onDismissListener;
    }

    @Override
    public void onConsentFormLoadSuccess(ConsentForm consentForm) {
        consentForm.show(activity, onDismissListener);
    }
}
