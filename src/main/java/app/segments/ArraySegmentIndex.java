package app.segments;

import m2.i_2;

import o1.d_2;

/**
 * {@link SegmentIndex} based on single table of explicitly given values.
 */
@Deprecated
public final class ArraySegmentIndex implements SegmentIndex {

  private final d_2 segmentTable;
  private final long timeOffsetUs;

  /**
   * @param segmentTable Segment table containing values.
   * @param timeOffsetUs Offset subtracted from the table's times and added to requested times.
   */
  public ArraySegmentIndex(d_2 segmentTable, long timeOffsetUs) {
    this.segmentTable = segmentTable;
    this.timeOffsetUs = timeOffsetUs;
  }

  @Override
  public long getTimeUs(long segmentIndex) {
    // The table's times include the offset; it is removed here and added back in getSegmentIndex.
    // For example, with offset 1000, a table time of 5000 gives 4000, and looking up 4000 searches
    // for 5000.
    return segmentTable.e[(int) segmentIndex] - timeOffsetUs;
  }

  @Override
  public long getDurationUs(long segmentIndex, long periodDurationUs) {
    // The duration comes only from the table; the period duration is ignored.
    return segmentTable.d[(int) segmentIndex];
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
  public i_2 getSegmentUri(long segmentIndex) {
    // Indexes are cast to int, so they must lie within the table's arrays.
    return new i_2(null, segmentTable.c[(int) segmentIndex],
            segmentTable.b[(int) segmentIndex]);
  }

  @Override
  public long getSegmentIndex(long timeUs, long periodDurationUs) {
    timeUs += timeOffsetUs;
    return this.segmentTable.a(timeUs);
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
    // The count is fixed by the table and does not depend on the duration.
    return segmentTable.a;
  }

  @Override
  public long getSegmentCountFor(long time, long duration) {
    return segmentTable.a;
  }

}
