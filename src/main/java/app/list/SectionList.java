/*
 * Presents a fixed cue list as a Subtitle with exactly one event at time 0, so getCues returns the
 * same list for any time.
 */
package app.list;

import java.util.List;

import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.Subtitle;

@Deprecated
final class SectionList implements Subtitle
{
    private final List<Cue> sections;

    public SectionList(List<Cue> data) {
        sections = data;
    }

    @Override
    public int getNextEventTimeIndex(long id) {
        // -1 reports that no event follows the given time.
        return -1;
    }

    @Override
    public long getEventTime(int index)
    {
        return 0;
    }

    @Override
    public List<Cue> getCues(long id) {
        return sections;
    }

    @Override
    public int getEventTimeCount()
    {
        return 1;
    }
}
