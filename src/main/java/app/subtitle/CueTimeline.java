package app.subtitle;

import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.Subtitle;
import com.google.android.exoplayer2.text.webvtt.WebvttCueInfo;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@Deprecated
final class CueTimeline implements Subtitle {
    private final List<WebvttCueInfo> cues;
    private final long[] interleavedTimes;
    private final long[] sortedTimes;

    /**
     * Copies the list so later changes to the caller's list do not reach this timeline. Cues keep
     * their input order, which getCues relies on when pairing with interleavedTimes.
     */
    public CueTimeline(List<WebvttCueInfo> cueInfos) {
        this.cues = Collections.unmodifiableList(new ArrayList(cueInfos));
        // Two slots per cue: slot 2i holds the start and 2i+1 the end, so three cues give six
        // times.
        this.interleavedTimes = new long[cueInfos.size() * 2];

        // Start and end time of each cue, side by side
        for(int i = 0; i < cueInfos.size(); ++i) {
            WebvttCueInfo cueInfo = cueInfos.get(i);
            this.interleavedTimes[i * 2] = cueInfo.startTimeUs;
            this.interleavedTimes[i * 2 + 1] = cueInfo.endTimeUs;
        }

        long[] times = this.interleavedTimes;
        // Sorted copy of every start and end, duplicates kept, used by getNextEventTimeIndex,
        // getEventTime and getEventTimeCount.
        this.sortedTimes = Arrays.copyOf(times, times.length);
        Arrays.sort(this.sortedTimes);
    }

    private static int compareByStartTime(WebvttCueInfo first, WebvttCueInfo second) {
        return Long.compare(first.startTimeUs, second.startTimeUs);
    }

    @Override
    public int getNextEventTimeIndex(long timeUs) {
        // Returns the first sorted time strictly after timeUs; an index past the end becomes -1,
        // meaning no later change.
        int index = Util.binarySearchCeil(this.sortedTimes, timeUs, false, false);
        if (index >= this.sortedTimes.length) {
            index = -1;
        }

        return index;
    }

    @Override
    public long getEventTime(int index) {
        boolean valid;
        if (index >= 0) {
            valid = true;
        } else {
            valid = false;
        }

        Assertions.checkArgument(valid);
        // Index must lie in [0, getEventTimeCount()); anything else fails the argument check before the array
        // read.
        if (index < this.sortedTimes.length) {
            valid = true;
        } else {
            valid = false;
        }

        Assertions.checkArgument(valid);
        return this.sortedTimes[index];
    }

    @Override
    public List<Cue> getCues(long timeUs) {
        ArrayList<Cue> result = new ArrayList<>();
        ArrayList<WebvttCueInfo> unpositioned = new ArrayList<>();

        for(int i = 0; i < this.cues.size(); ++i) {
            long[] times = this.interleavedTimes;
            // Start is inclusive and end exclusive, so a cue ending at 5000 and one starting at
            // 5000 never show together.
            if (times[i * 2] <= timeUs && timeUs < times[i * 2 + 1]) {
                WebvttCueInfo cueInfo = this.cues.get(i);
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
            result.add(((WebvttCueInfo)unpositioned.get(i)).cue.buildUpon().setLine(-1 - i, 1).build());
        }

        return result;
    }

    @Override
    public int getEventTimeCount() {
        return this.sortedTimes.length;
    }
}
