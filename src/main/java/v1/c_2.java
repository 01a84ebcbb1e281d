package v1;

import android.util.Pair;

import com.google.android.exoplayer2.metadata.id3.MlltFrame;

import com.google.android.exoplayer2.extractor.SeekMap;
import com.google.android.exoplayer2.extractor.SeekPoint;
import com.google.android.exoplayer2.util.Util;

/** A time-to-byte position seek map backed by an ID3 MLLT frame. */
@Deprecated
/* package */ final class c_2 implements g_2 {

  private final long[] a;
  private final long[] b;
  private final long c;

  private c_2(long[] positions, long[] timesMs, long durationUs) {
    this.a = positions;
    this.b = timesMs;
    // without a given duration it is derived from the last reference time
    this.c =
        durationUs == -9223372036854775807L ? Util.msToUs(timesMs[timesMs.length - 1]) : durationUs;
  }

  /**
   * Returns an instance constructed from data in an MLLT frame.
   *
   * @param firstFrameBytePosition The position (byte offset) of the start of media data.
   * @param mlltFrame The MLLT frame to use.
   * @param durationUs The duration of the media stream.
   * @return An instance constructed from data in an MLLT frame.
   */
  public static c_2 a(
      long firstFrameBytePosition, MlltFrame mlltFrame, long durationUs) {
    int referencesCount = mlltFrame.bytesDeviations.length;
    // One extra slot holds the starting reference: time 0 at firstFrameBytePosition.
    long[] positions = new long[referencesCount + 1];
    long[] timesMs = new long[referencesCount + 1];
    positions[0] = firstFrameBytePosition;
    timesMs[0] = 0;
    for (int i = 1; i <= referencesCount; i++) {
      // Each step adds mlltFrame.bytesBetweenReference plus the matching entry of
      // mlltFrame.bytesDeviations to the position, e.g. start 100, 400 and {10} give positions
      // {100, 510}; times grow the same way from the millisecond fields, so millisecondsDeviations
      // must be at least as long as bytesDeviations.
      firstFrameBytePosition += (mlltFrame.bytesBetweenReference + mlltFrame.bytesDeviations[i - 1]);
      timesMs[i] = timesMs[i - 1] + (mlltFrame.millisecondsBetweenReference + mlltFrame.millisecondsDeviations[i - 1]);
      positions[i] = firstFrameBytePosition;
    }
    return new c_2(positions, timesMs, durationUs);
  }

  @Override
  public boolean isSeekable() {
    return true;
  }

  @Override
  public SeekMap.SeekPoints getSeekPoints(long timeUs) {
    timeUs = Util.constrainValue(timeUs, 0L, c);
    // The lookup runs over the millisecond table b and returns a byte position from a.
    Pair<Long, Long> timeAndPosition = c(Util.usToMs(timeUs), b, a);
    long seekTimeUs = Util.msToUs(timeAndPosition.first);
    long seekPosition = timeAndPosition.second;
    return new SeekMap.SeekPoints(new SeekPoint(seekTimeUs, seekPosition));
  }

  @Override
  public long getDataEndPosition() {
    return -1L;
  }

  @Override
  public long getTimeUs(long position) {
    // Reverse lookup: the position is found in a, and the matching millisecond time from b is
    // converted.
    Pair<Long, Long> positionAndTimeMs = c(position, a, b);
    return Util.msToUs(positionAndTimeMs.second);
  }

  @Override
  public long getDurationUs() {
    return c;
  }

  /**
   * Interpolates a value in "from" units to the corresponding value in "to" units.
   */
  private static Pair<Long, Long> c(
      long sampleTimeUs, long[] fromTimes, long[] toTimes) {
    int preceedingSampleIndex = Util.binarySearchFloor(fromTimes, sampleTimeUs, true, true);
    long preceedingSampleFromTs = fromTimes[preceedingSampleIndex];
    long preceedingSampleToTs = toTimes[preceedingSampleIndex];
    Long interpolatedToTs;
    // Past the last reference there is nothing to interpolate toward, so both returned values snap
    // to the last pair.
    if (preceedingSampleIndex + 1 == fromTimes.length) {
      interpolatedToTs = preceedingSampleToTs;
      sampleTimeUs = preceedingSampleFromTs;
    } else {
      long followingSampleFromTs = fromTimes[preceedingSampleIndex + 1];
      long followingSampleToTs = toTimes[preceedingSampleIndex + 1];
      double proportion = 0;
      // Two neighbours with equal values leave the proportion at 0, which avoids dividing by zero.
      if (followingSampleFromTs != preceedingSampleFromTs) {
        proportion =
            ((double) sampleTimeUs - preceedingSampleFromTs) / (followingSampleFromTs - preceedingSampleFromTs);
      }
      // E.g. from {0, 1000}, to {100, 500} and a sample of 250 give proportion 0.25 and a result
      // of 100 + 100 = 200.
      interpolatedToTs =
          (long) (proportion * (followingSampleToTs - preceedingSampleToTs))
              + preceedingSampleToTs;
    }
    // The first value is the input, or the snapped one; the second is its counterpart in the "to"
    // units.
    return Pair.create(sampleTimeUs, interpolatedToTs);
  }
}
