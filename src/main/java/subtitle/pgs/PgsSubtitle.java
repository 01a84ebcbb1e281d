package subtitle.pgs;

import java.util.List;

import subtitle.Section;
import subtitle.SectionSource;

/**
 * A representation of a PGS Subtitle.
 *
 */
@Deprecated
final class PgsSubtitle implements SectionSource {

  private final List<Section> cues;

  public PgsSubtitle(List<Section> cues) {
    this.cues = cues;
  }

  @Override
  public int getEventTimeCount() {
    return 1;
  }

  @Override
  public long getEventTime(int index) {
    return 0;
  }

  @Override
  public int getNextEventTimeIndex(long timeUs) {
    return -1;
  }

  @Override
  public List<Section> getSections(long timeUs) {
    return cues;
  }

}
