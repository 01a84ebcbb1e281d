// Stand-in for the User Messaging Platform (consent) SDK (not served here): the consent state of
// this install, with the callbacks of an update request.
package com.google.android.ump;

import android.app.Activity;

import consent.FormError;

public interface ConsentInformation {
    void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
            OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure);

    boolean isConsentFormAvailable();

    boolean canRequestAds();

    interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    /**
     * Takes consent.FormError here, not the SDK's com.google.android.ump.FormError.
     */
    interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }
}
