package v1;

import com.google.android.exoplayer2.extractor.SeekMap;

/**
 * A {@link SeekMap} that also maps byte positions back to times, as the MP3 seekers in this package
 * do.
 */
/* package */ interface g_2 extends SeekMap {

  /** Returns the time in microseconds of the media at the given byte position. */
  long getTimeUs(long position);

  /** Returns the byte position just past the end of the media data, or -1 when it is unknown. */
  long getDataEndPosition();
}
