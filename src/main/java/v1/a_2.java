package v1;

import l1.q1_2;

import o1.e_2;

@Deprecated
/* package */ final class a_2 extends e_2 implements g_2 {

  public a_2(
      long inputLength, long firstFrameBytePosition, q1_2.a_2 mpegAudioHeader, boolean isVbr) {
    super(inputLength, firstFrameBytePosition, mpegAudioHeader.f, mpegAudioHeader.c, isVbr);
  }

  @Override
  public long b(long position) {
    // The byte-position-to-time conversion is left entirely to the superclass method c.
    return c(position);
  }

  @Override
  public long d() {
    return -1L;
  }
}
