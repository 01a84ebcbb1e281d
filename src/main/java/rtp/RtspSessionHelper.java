/*
 * findSession ignores its argument and always returns null.
 */
package rtp;

public final class RtspSessionHelper {
    public static com.google.android.exoplayer2.source.rtsp.b_2.a_2 findSession(
            com.google.android.exoplayer2.source.rtsp.b_2.a_2 session) {
        return null;
    }
}
