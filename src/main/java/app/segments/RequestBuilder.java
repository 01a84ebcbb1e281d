package app.segments;

import f3.r_2;

import java.util.Map;

import m2.i_2;
import m2.j_2;

/**
 * Builder of {@link r_2} instances for the ranges of a {@link j_2}.
 */
@Deprecated
public final class RequestBuilder {

  /**
   * Builds a {@link r_2} for the given range of the track.
   * @param track The track the range belongs to
   * @param delta The value the range's URI is resolved against
   * @param flags The range to request
   * @param size Value passed on to the request builder
   * @param headers Headers to be applied to created request
   * @return The built request.
   */
  public static r_2 buildRequest(j_2 track, String delta,
                                                  i_2 flags, int size,
                                                  Map<String, String> headers) {

    // The request URI is the range resolved against delta. The value passed to f comes from
    // resolveBaseUrl, which can resolve against a different base.
    return new r_2.b_2()
            .i(flags.b(delta))
            .h(flags.a)
            .g(flags.b)
            .f(resolveBaseUrl(track, flags))
            .b(size)
            .e(headers)
            .a();
  }

  /**
   * Returns {@link j_2#a()} of the track if set, otherwise the range resolved against the first
   * entry of the track's list.
   * @param playlist The track
   * @param range The requested range
   */
  public static String resolveBaseUrl(j_2 playlist, i_2 range) {
    // When a() is null, the track's list must hold at least one entry, or get(0) throws.
    String templateUrl = playlist.a();
    if (templateUrl == null) {
      // Fall back to the first entry of the track's list
      templateUrl = range.b(playlist.c.get(0).a).toString();
    }
    return templateUrl;
  }
}
