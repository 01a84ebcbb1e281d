package v1;

import android.net.Uri;

import java.util.Map;

import o1.l_2;
import o1.q_2;
import o1.r_2;

/**
 * Both factory methods defer to other classes; this class holds no state.
 */
public final class d_2 implements r_2 {

  @Override
  public final l_2[] a() {
    return f_2.b();
  }

  @Override
  public l_2[] b(Uri uri, Map map) {
    return q_2.a(this, uri, map);
  }
}
