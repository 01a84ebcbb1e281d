/*
 * Extractor factory that hands the player one new Mp3Extractor on each call, so only MP3 parsing
 * is offered.
 */
package v1;

import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.extractor.mp3.Mp3Extractor;

public final class d_2 implements ExtractorsFactory {

  @Override
  public final Extractor[] createExtractors() {
    return new Extractor[] {new Mp3Extractor()};
  }
}
