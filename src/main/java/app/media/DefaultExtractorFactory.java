/*
 * Supplies media extractors by building a new default extractor factory on each call and returning
 * all of its extractors.
 */
package app.media;

import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;

public final class DefaultExtractorFactory implements ExtractorsFactory {

  @Override
  public final Extractor[] createExtractors() {
    return new DefaultExtractorsFactory().createExtractors();
  }
}
