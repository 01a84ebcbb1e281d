package consent;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.RecentlyNonNull;

import com.google.android.gms.internal.consent_sdk.zzbg;
import com.google.android.gms.internal.consent_sdk.zzbq;
import com.google.android.gms.internal.consent_sdk.zzc;
import com.google.android.gms.internal.consent_sdk.zzct;

/**
 * Utility class to manage the GDPR consent form.
 */
public final class ConsentManager {

    // Consent Management

    /** Gets the consent information for this context. */
    @RecentlyNonNull
    public static ConsentInformation getConsentInformation(@RecentlyNonNull Context context) {
        return zzc.zza(context).zzb();
    }

    /** Loads and shows the GDPR ConsentForm if necessary. */
    public static void loadConsentForm(
            @RecentlyNonNull final Activity activity,
            @RecentlyNonNull final ConsentForm.OnConsentFormDismissedListener onDismissListener) {

        // When ads can already be requested, the listener is told at once with a null error and
        // nothing is loaded.
        if (zzc.zza(activity).zzb().canRequestAds()) {
            // Either consent has been gathered, or it is not required.
            onDismissListener.onConsentFormDismissed(null);
            return;
        }
        zzbq consentFormLoader = zzc.zza(activity).zzc();
        zzct.zza();

            // Load errors go straight to the same dismiss listener, so it receives either null or
            // a load error, never both paths.
            consentFormLoader.zzb(
                    new zzbg(
                            activity,
                            onDismissListener),
                    onDismissListener::onConsentFormDismissed);
    }

    /**
     * Interface used to notify the methods that listen to when the GDPR consent form is loaded
     * successfully.
     */
    public interface OnLoadSuccessListener {
        void onConsentFormLoadSuccess(@RecentlyNonNull ConsentForm consentForm);
    }

    /**
     * Interface used to notify the methods that listen to when loading the GDPR consent form fails.
     */
    public interface OnLoadFailureListener {
        void onConsentFormLoadFailure(@RecentlyNonNull FormError formError);
    }
}
