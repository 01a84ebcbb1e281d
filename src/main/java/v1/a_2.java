/*
 * Adapts the constant-bitrate seek map to the g_2 interface, taking bitrate and frame size from an
 * MPEG audio header and leaving time lookups to the superclass.
 */
package v1;

import com.google.android.exoplayer2.audio.MpegAudioUtil;
import com.google.android.exoplayer2.extractor.ConstantBitrateSeekMap;

@Deprecated
/* package */ final class a_2 extends ConstantBitrateSeekMap implements g_2 {

  public a_2(
      long inputLength, long firstFrameBytePosition, MpegAudioUtil.Header mpegAudioHeader, boolean isVbr) {
    super(inputLength, firstFrameBytePosition, mpegAudioHeader.bitrate, mpegAudioHeader.frameSize, isVbr);
  }

  @Override
  public long getTimeUs(long position) {
    // The byte-position-to-time conversion is left entirely to the superclass method getTimeUsAtPosition.
    return getTimeUsAtPosition(position);
  }

  @Override
  public long getDataEndPosition() {
    // -1 marks the data end position as not known.
    return -1L;
  }
}
