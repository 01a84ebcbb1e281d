package v1;

import g3.b1_2;
import g3.x_2;

import o1.b0_2;
import o1.c0_2;

@Deprecated
/* package */ final class b_2 implements g_2 {

  private long d;
  private final long a;
  private final x_2 b;
  private final x_2 c;

  /**
   * The index starts with one point pairing time 0 with the first frame's byte position.
   */
  public b_2(long lastFrameTimeUs, long firstFrameBytePosition, long durationUs) {
    d = lastFrameTimeUs;
    a = durationUs;
    b = new x_2();
    c = new x_2();
    b.a(0L);
    c.a(firstFrameBytePosition);
  }

  /** Returns whether the given time is less than 100000 after the last indexed time. */
  public boolean a(long timeUs) {
    return timeUs - b.b(b.c() - 1) < 100000L;
  }

  @Override
  public long b(long position) {
    int index = b1_2.f(c, position, true, true);
    return b.b(index);
  }

  public void c(long timeUs, long samplePosition) {

    // Points that come less than 100000 after the last kept time are dropped, which thins the
    // index; earlier times fall under that bound too, so only increasing times are added. E.g.
    // after 0, a point at 50000 is skipped and one at 100000 is kept.
    if (a(timeUs)) {
    	return;
    }

    b.a(timeUs);
    c.a(samplePosition);
  }
  
  @Override
  public long d() {
    return a;
  }

  @Override
  public boolean e() {
    return true;
  }

  /* package */ void f(long lastTimeUs) {
    // Overwrites the value that i() returns.
    d = lastTimeUs;
  }

  @Override
  public b0_2.a_2 h(long timeUs) {
    int index = b1_2.f(b, timeUs, true, true);
    c0_2 points = new c0_2(b.b(index), c.b(index));
    // An exact hit, or the last entry, gives a single point; otherwise the next entry is paired
    // with it.
    if (points.a == timeUs || index == b.c() - 1) {
      return new b0_2.a_2(points);
    } else {
      c0_2 nextPoints = new c0_2(b.b(index + 1), c.b(index + 1));
      return new b0_2.a_2(points, nextPoints);
    }
  }

  @Override
  public long i() {
    return d;
  }
}
