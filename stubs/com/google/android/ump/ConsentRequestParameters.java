// Stand-in for the User Messaging Platform (consent) SDK (not served here): the parameters of a
// consent information request (with no consent server, nothing reads them).
package com.google.android.ump;

public final class ConsentRequestParameters {
    public static final class Builder {
        /**
         * Ignores the tag, which the SDK sends with its request.
         */
        public Builder setTagForUnderAgeOfConsent(boolean tag) {
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
