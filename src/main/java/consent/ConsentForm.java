package consent;

import android.app.Activity;

import androidx.annotation.RecentlyNonNull;

/**
 * A consent form that can be shown to the user. The result is reported through the
 * OnConsentFormDismissedListener callback.
 */

public interface ConsentForm {
    /** Shows the GDPR consent form. */
    void show(
            @RecentlyNonNull Activity activity, @RecentlyNonNull OnConsentFormDismissedListener onDismissListener);

    /** Interface used to notify the methods that listen to when the GDPR consent form is dismissed. */
    interface OnConsentFormDismissedListener {
        /**
         * When the dismiss listener is called, the form is finished. {code formError} will be {code
         * null} if the form was presented without error.
         */
        void onConsentFormDismissed(FormError formError);
    }
}
