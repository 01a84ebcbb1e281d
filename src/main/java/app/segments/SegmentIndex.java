package app.segments;

import com.google.android.exoplayer2.source.dash.manifest.RangedUri;

/**
 * Index of the segments of a track: their times, durations and locations.
 */
@Deprecated
public interface SegmentIndex {


  /**
   * Returns the start time of the given segment.
   *
   * @param segmentIndex The index of the segment.
   */
  long getTimeUs(long segmentIndex);

  /**
   * Returns the duration of the given segment.
   */
  long getDurationUs(long time, long duration);

  /**
   * Returns the index of the first available segment.
   */
  long getFirstIndex(long time, long duration);

  /**
   * Returns the time until which segments are available.
   */
  long getAvailableUntilUs(long time, long bandwidthEstimate);

  /**
   * Returns a {@link RangedUri} that defines the media for the segment.
   *
   * @param segmentIndex The index of the segment.
   * @return The corresponding {@link RangedUri}.
   */
  RangedUri getSegmentUri(long segmentIndex);

  /**
   * Returns the index of the segment that contains the given time.
   */
  long getSegmentIndex(long time, long duration);

  /**
   * Whether the segment info is given explicitly.
   */
  boolean isExplicit();

  /**
   * Returns the value for the first segment.
   */
  long getFirstTimeUs();

  /**
   * Returns the number of segments.
   */
  long getSegmentCount(long duration);

  /**
   * Returns the number of available segments.
   */
  long getSegmentCountFor(long time, long duration);
}
