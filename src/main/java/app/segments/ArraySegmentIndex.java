/*
 * Serves segment lookups straight from a fixed ChunkIndex table: start times, durations, byte
 * offsets and sizes are read by array position, and times are shifted by a constant offset.
 * getTimeUs subtracts the offset and getSegmentIndex adds it back before searching, so the two
 * stay inverse. Counts depend only on the table length, and the first index and first time are 0
 * whatever the arguments.
 */
package app.segments;

import com.google.android.exoplayer2.extractor.ChunkIndex;
import com.google.android.exoplayer2.source.dash.manifest.RangedUri;

/**
 * {@link SegmentIndex} based on single table of explicitly given values.
 */
@Deprecated
public final class ArraySegmentIndex implements SegmentIndex {

  /**
   * Parallel arrays indexed by segment number, whose length is the segment count.
   */
  private final ChunkIndex segmentTable;
  private final long timeOffsetUs;

  /**
   * @param segmentTable Segment table containing values.
   * @param timeOffsetUs Offset subtracted from the table's times and added to requested times.
   */
  public ArraySegmentIndex(ChunkIndex segmentTable, long timeOffsetUs) {
    this.segmentTable = segmentTable;
    this.timeOffsetUs = timeOffsetUs;
  }

  @Override
  public long getTimeUs(long segmentIndex) {
    // Example: a table time of 12,000,000 with an offset of 2,000,000 gives 10,000,000; the long
    // index is narrowed to int first.
    return segmentTable.timesUs[(int) segmentIndex] - timeOffsetUs;
  }

  @Override
  public long getDurationUs(long segmentIndex, long periodDurationUs) {
    return segmentTable.durationsUs[(int) segmentIndex];
  }

  @Override
  public long getFirstIndex(long time, long duration) {
    return 0;
  }

  @Override
  public long getAvailableUntilUs(long bufferedPositionUs, long periodDurationUs) {
    // Marker for an unset time
    return -9223372036854775807L;
  }

  @Override
  public RangedUri getSegmentUri(long segmentIndex) {
    // No reference URI is set, so the range resolves against whatever base the caller supplies.
    return new RangedUri(null, segmentTable.offsets[(int) segmentIndex],
            segmentTable.sizes[(int) segmentIndex]);
  }

  @Override
  public long getSegmentIndex(long timeUs, long periodDurationUs) {
    // Puts the time back on the table's own scale; ChunkIndex then returns the entry whose start
    // is at or before it.
    timeUs += timeOffsetUs;
    return this.segmentTable.getChunkIndex(timeUs);
  }

  @Override
  public boolean isExplicit() {
    return true;
  }

  @Override
  public long getFirstTimeUs() {
    return 0;
  }

  @Override
  public long getSegmentCount(long duration) {
    return segmentTable.length;
  }

  @Override
  public long getSegmentCountFor(long time, long duration) {
    return segmentTable.length;
  }

}
