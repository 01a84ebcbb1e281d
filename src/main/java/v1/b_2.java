/*
 * Builds a seek index from time and byte-position pairs kept in two parallel growing arrays,
 * seeded with time 0 at the first frame. Points are added through c, which drops any closer than
 * 100000 to the last one. Lookups binary-search either array for the floor entry.
 */
package v1;

import com.google.android.exoplayer2.extractor.SeekMap;
import com.google.android.exoplayer2.extractor.SeekPoint;
import com.google.android.exoplayer2.util.LongArray;
import com.google.android.exoplayer2.util.Util;

@Deprecated
/* package */ final class b_2 implements g_2 {

  /**
   * Duration, which f can replace later.
   */
  private long d;
  private final long a;
  private final LongArray b;
  private final LongArray c;

  public b_2(long lastFrameTimeUs, long firstFrameBytePosition, long durationUs) {
    d = lastFrameTimeUs;
    a = durationUs;
    b = new LongArray();
    c = new LongArray();
    b.add(0L);
    c.add(firstFrameBytePosition);
  }

  /** Returns whether the given time is less than 100000 after the last indexed time. */
  public boolean a(long timeUs) {
    // E.g. with 200000 as the last indexed time, 250000 gives true and 300000 gives false.
    return timeUs - b.get(b.size() - 1) < 100000L;
  }

  @Override
  public long getTimeUs(long position) {
    // Time of the last indexed point at or before position; positions before the first point clamp
    // to index 0.
    int index = Util.binarySearchFloor(c, position, true, true);
    return b.get(index);
  }

  public void c(long timeUs, long samplePosition) {

    if (a(timeUs)) {
    	return;
    }

    b.add(timeUs);
    c.add(samplePosition);
  }
  
  @Override
  public long getDataEndPosition() {
    return a;
  }

  @Override
  public boolean isSeekable() {
    return true;
  }

  /* package */ void f(long lastTimeUs) {
    // Overwrites the value that getDurationUs() returns.
    d = lastTimeUs;
  }

  @Override
  public SeekMap.SeekPoints getSeekPoints(long timeUs) {
    int index = Util.binarySearchFloor(b, timeUs, true, true);
    SeekPoint points = new SeekPoint(b.get(index), c.get(index));
    // An exact hit or the last point yields one seek point; otherwise the two bracketing points
    // are returned.
    if (points.timeUs == timeUs || index == b.size() - 1) {
      return new SeekMap.SeekPoints(points);
    } else {
      SeekPoint nextPoints = new SeekPoint(b.get(index + 1), c.get(index + 1));
      return new SeekMap.SeekPoints(points, nextPoints);
    }
  }

  @Override
  public long getDurationUs() {
    return d;
  }
}
