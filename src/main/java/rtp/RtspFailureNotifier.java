/*
 * Both methods take a listener, optional track groups and an error, use none of them, and have no
 * effect.
 */
package rtp;

import com.google.android.exoplayer2.source.rtsp.s_2;

import java.util.List;

public final class RtspFailureNotifier {
    public static void reportError(s_2.d_2 listener, Exception error) {
        // Intentionally empty.
    }

    public static void reportErrorWithTracks(s_2.d_2 listener, List trackGroups, Exception error) {
        // Intentionally empty.
    }
}
