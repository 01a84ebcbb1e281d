/*
 * Holds two values built by Builder: a debug flag and a debug geography. build() works out the
 * flag and passes itself to the constructor, which reads the geography through a static accessor.
 */
package consent;

import android.content.Context;

import androidx.annotation.RecentlyNonNull;

import com.google.android.gms.internal.consent_sdk.zzcn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * This class is used to set device specific debug settings.
 */
public class DebugSettings {
    private final int debugGeography;

    private final boolean debugEnabled;

    /**
     * The geography is taken from the builder as it stands when build() runs.
     */
    DebugSettings(boolean debugEnabled, Builder builder, Object o) {

        this.debugEnabled = debugEnabled;

        debugGeography = Builder.getGeography(builder);

    }

    public int getDebugGeography() {
        return debugGeography;
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    public static class Builder {

        private final Context appContext;

        private final List testDeviceIds = new ArrayList<>();

        private int geography = 0;

        private boolean forceDebug = false;

        public Builder(@RecentlyNonNull Context context) {
            // The builder keeps the application context, not the one passed in.
            appContext = context.getApplicationContext();
        }

         static int getGeography(Builder builder) {
            return builder.geography;
        }

        @RecentlyNonNull
        public DebugSettings build() {
            // Debug is on if any one check is true: the helper check, the device id being in
            // testDeviceIds, or forceDebug.
            boolean debug =
                    zzcn.zzb()
                            || testDeviceIds.contains(zzcn.zza(appContext))
                            || forceDebug;
            return new DebugSettings(debug, this, null);
        }


    }
}
