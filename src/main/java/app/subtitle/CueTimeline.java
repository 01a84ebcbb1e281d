package app.subtitle;

import app.util.Checks;
import app.util.SearchUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.text.Section;
import app.text.SectionSource;

@Deprecated
final class CueTimeline implements SectionSource {
    private final List<CueInfo> cues;
    private final long[] interleavedTimes;
    private final long[] sortedTimes;

    /**
     * Copies the list so later changes to the caller's list do not reach this timeline. Cues keep
     * their input order, which getCuesAt relies on when pairing with interleavedTimes.
     */
    public CueTimeline(List<CueInfo> cueInfos) {
        this.cues = Collections.unmodifiableList(new ArrayList(cueInfos));
        // Two slots per cue: slot 2i holds the start and 2i+1 the end, so three cues give six
        // times.
        this.interleavedTimes = new long[cueInfos.size() * 2];

        // Start and end time of each cue, side by side
        for(int i = 0; i < cueInfos.size(); ++i) {
            CueInfo cueInfo = cueInfos.get(i);
            this.interleavedTimes[i * 2] = cueInfo.startTimeUs;
            this.interleavedTimes[i * 2 + 1] = cueInfo.endTimeUs;
        }

        long[] times = this.interleavedTimes;
        // Sorted copy of every start and end, duplicates kept, used by getIndexAfter, getTimeUs
        // and size.
        this.sortedTimes = Arrays.copyOf(times, times.length);
        Arrays.sort(this.sortedTimes);
    }

    private static int compareByStartTime(CueInfo first, CueInfo second) {
        return Long.compare(first.startTimeUs, second.startTimeUs);
    }

    @Override
    public int getIndexAfter(long timeUs) {
        // Returns the first sorted time strictly after timeUs; an index past the end becomes -1,
        // meaning no later change.
        int index = SearchUtil.binarySearchCeil(this.sortedTimes, timeUs, false, false);
        if (index >= this.sortedTimes.length) {
            index = -1;
        }

        return index;
    }

    @Override
    public long getTimeUs(int index) {
        boolean valid;
        if (index >= 0) {
            valid = true;
        } else {
            valid = false;
        }

        Checks.checkArgument(valid);
        // Index must lie in [0, size()); anything else fails the argument check before the array
        // read.
        if (index < this.sortedTimes.length) {
            valid = true;
        } else {
            valid = false;
        }

        Checks.checkArgument(valid);
        return this.sortedTimes[index];
    }

    @Override
    public List<Section> getCuesAt(long timeUs) {
        ArrayList<Section> result = new ArrayList<>();
        ArrayList<CueInfo> unpositioned = new ArrayList<>();

        for(int i = 0; i < this.cues.size(); ++i) {
            long[] times = this.interleavedTimes;
            // Start is inclusive and end exclusive, so a cue ending at 5000 and one starting at
            // 5000 never show together.
            if (times[i * 2] <= timeUs && timeUs < times[i * 2 + 1]) {
                CueInfo cueInfo = this.cues.get(i);
                // This float value marks a cue with no position of its own; such cues are
                // collected and stacked below.
                if (cueInfo.cue.position == -3.4028235E38F) {
                    unpositioned.add(cueInfo);
                } else {
                    result.add(cueInfo.cue);
                }
            }
        }

        Collections.sort(unpositioned, (first, second) -> compareByStartTime(first, second));

        // Cues without a position are stacked by start time
        for(int i = 0; i < unpositioned.size(); ++i) {
            // Earliest unpositioned cue gets order -1, the next -2, and so on, so later cues stack
            // above earlier ones.
            result.add(((CueInfo)unpositioned.get(i)).cue.toBuilder().setOrder(-1 - i, 1).build());
        }

        return result;
    }

    @Override
    public int size() {
        return this.sortedTimes.length;
    }
}
