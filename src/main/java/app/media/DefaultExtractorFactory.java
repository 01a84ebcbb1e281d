package app.media;

import android.net.Uri;

import java.util.Map;

import o1.l_2;
import o1.q_2;
import o1.r_2;

public final class DefaultExtractorFactory implements r_2 {

  @Override
  public final l_2[] a() {
    return DefaultExtractors.createExtractors();
  }

  @Override
  public l_2[] b(Uri uri, Map map) {
    // Forwards to q_2.a, passing this factory with the uri and map.
    return q_2.a(this, uri, map);
  }
}
