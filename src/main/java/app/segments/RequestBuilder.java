package app.segments;

import com.google.android.exoplayer2.source.dash.manifest.RangedUri;
import com.google.android.exoplayer2.source.dash.manifest.Representation;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.util.Map;

/**
 * Builder of {@link DataSpec} instances for the ranges of a {@link Representation}.
 */
@Deprecated
public final class RequestBuilder {

  /**
   * Builds a {@link DataSpec} for the given range of the track.
   * @param track The track the range belongs to
   * @param delta The value the range's URI is resolved against
   * @param flags The range to request
   * @param size Value passed on to the request builder
   * @param headers Headers to be applied to created request
   * @return The built request.
   */
  public static DataSpec buildRequest(Representation track, String delta,
                                                  RangedUri flags, int size,
                                                  Map<String, String> headers) {

    // The request URI is the range resolved against delta. The value passed to setKey comes from
    // resolveBaseUrl, which can resolve against a different base.
    return new DataSpec.Builder()
            .setUri(flags.resolveUri(delta))
            .setPosition(flags.start)
            .setLength(flags.length)
            .setKey(resolveBaseUrl(track, flags))
            .setFlags(size)
            .setHttpRequestHeaders(headers)
            .build();
  }

  /**
   * Returns {@link Representation#getCacheKey()} of the track if set, otherwise the range resolved against the first
   * entry of the track's list.
   * @param playlist The track
   * @param range The requested range
   */
  public static String resolveBaseUrl(Representation playlist, RangedUri range) {
    // When getCacheKey() is null, the track's list must hold at least one entry, or get(0) throws.
    String templateUrl = playlist.getCacheKey();
    if (templateUrl == null) {
      // Fall back to the first entry of the track's list
      templateUrl = range.resolveUri(playlist.baseUrls.get(0).url).toString();
    }
    return templateUrl;
  }
}
