/*
 * Presents a fixed list of cues as a subtitle with a single event at time 0, so the same cues
 * apply at every playback time.
 */
package subtitle.pgs;

import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.Subtitle;

import java.util.List;

/**
 * A representation of a PGS Subtitle.
 *
 */
@Deprecated
final class PgsSubtitle implements Subtitle {

  private final List<Cue> cues;

  public PgsSubtitle(List<Cue> cues) {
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
    // -1 reports that no event follows any given time.
    return -1;
  }

  @Override
  public List<Cue> getCues(long timeUs) {
    return cues;
  }

}
