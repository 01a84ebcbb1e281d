/*
 * Rewrites the stored rounds of one quarotia, or of every quarotia when built with allSets for set
 * 1. copyEntries moves a range of rounds to a new offset and adjusts the repeat count. writeRange
 * fills one round with given values and clears its music, and notifyChanged reports the resulting
 * cycle count to the listener.
 */
package advanced.cycle;

import static advanced.cycle.AdvancedUtils.getCycleCount;
import static advanced.cycle.AdvancedUtils.setAllTabatas;
import static com.zenmelin.workout.quarotia.QuarotiaDatabase.getSetsCount;
import static com.zenmelin.workout.quarotia.QuarotiaSettings.readIntRecord;
import static com.zenmelin.workout.quarotia.QuarotiaSettings.recordEvent;
import static com.zenmelin.workout.quarotia.QuarotiaSettings.recordValue;

import java.util.ArrayList;
import java.util.List;

import com.zenmelin.workout.quarotia.BaseScreen;

import app.tts.events.LongKeyMap;
import app.ui2.ErrorLogger;
import app.ui2.MinSecTime;

public class QuarotiaWriter extends BaseScreen
{
	private static final long ROUND_COUNT = 1470669683157L;
	private static final long REST_SECONDS = 1470669784443L;
	private static final long MUSIC_EVENT = 1470803248656L;
	private static final long MUSIC_COOLDOWN = 1470803327789L;
	private static final long CYCLE_NAME = 1470669549595L;
	private static final long REPEAT_COUNT = 1470744000032L;
	private static final long QUAROTIA_CHANGED = 1533177135630L;
	private static final long OK_COUNT_VALUE = 1489421371295L;

	/**
	 * Captured once at construction; copyEntries uses it, while writeRange reads the set count
	 * again on each call.
	 */
	protected final int setCount = getSetsCount();
	protected final MinSecTime buffer = new MinSecTime();

	protected final LongKeyMap.ValueAcceptor listener;

	protected final int index;
	protected final boolean allSets;

	public QuarotiaWriter(LongKeyMap.ValueAcceptor listener, int set, boolean allSets)
	{
		this.listener = listener;
		this.index = set;
		// allSets holds only for set 1, so the arguments (listener, 3, true) write to set 3 alone.
		this.allSets = allSets && set == 1;
	}

	/**
	 * All snapshots are created before the first write. Going forward with start 2, end -1, four
	 * rounds and newOffset 5 copies rounds 2, 3, 4 to 5, 6, 7, while going backward copies 4, 3, 2
	 * to 5, 6, 7. A newTotal of Integer.MIN_VALUE skips the repeat-count update; otherwise the
	 * repeat count becomes the source cycle count plus newTotal, for example 4 + 2 = 6.
	 */
	public final void copyEntries(boolean forward, int start, int end, int newOffset, int newTotal)
	{
		final int abort = Integer.MIN_VALUE;

		try
		{
			List<QuarotiaSnapshot> stored = new ArrayList<>();
			final int max = end == -1 ? getCycleCount(index) : end;

			if (forward)
			{
				for (int i = start; i <= max; i++)
					stored.add(new QuarotiaSnapshot(index, i));
			}
			else
			{
				for (int i = max; i >= start; i--)
					stored.add(new QuarotiaSnapshot(index, i));
			}

			for (QuarotiaSnapshot level : stored)
			{
				if (allSets)
				{
					int count = level.count;
					int restSeconds = level.restSeconds;
					String music = level.music;
					String musicCooldown = level.musicCooldown;
					String note = level.name;

					// Each snapshot is written to the same offset in every set.
					for (int i = 1; i <= setCount; i++)
					{
						recordValue(ROUND_COUNT, i, newOffset, count);
						recordValue(REST_SECONDS, i, newOffset, restSeconds);
						recordEvent(MUSIC_EVENT, i, newOffset, music);
						recordEvent(MUSIC_COOLDOWN, i, newOffset, musicCooldown);
						recordEvent(CYCLE_NAME, i, newOffset, note);
					}
				}
				else
				{
					recordValue(ROUND_COUNT, index, newOffset, level.count);
					recordValue(REST_SECONDS, index, newOffset, level.restSeconds);
					recordEvent(MUSIC_EVENT, index, newOffset, level.music);
					recordEvent(MUSIC_COOLDOWN, index, newOffset, level.musicCooldown);
					recordEvent(CYCLE_NAME, index, newOffset, level.name);
				}

				newOffset++;
			}

			if (newTotal != abort)
			{
				if (allSets)
					setAllTabatas(REPEAT_COUNT, getCycleCount(index) + newTotal);
				else
				{
					int current = getCycleCount(0);

					// Before one set gets its own repeat count, every set whose stored value reads
					// as -1 gets the count read for index 0, so those sets keep their current
					// count.
					for (int i = 1; i <= setCount; i++)
					{
						// sets without a stored repeat count get the current one
						if (readIntRecord(REPEAT_COUNT, i, 0, -1) != -1)
							continue;

						recordValue(REPEAT_COUNT, i, 0, current);
					}

					recordValue(REPEAT_COUNT, index, 0, getCycleCount(index) + newTotal);
				}
			}
		}
		catch (Exception bad)
		{
			ErrorLogger.log(bad);
		}
	}

	public final void notifyChanged()
	{
		// Nothing is sent when there is no listener; the map carries the quarotia's current cycle
		// count.
		if (listener != null)
			listener.accept(LongKeyMap.forKey(QUAROTIA_CHANGED).put(OK_COUNT_VALUE, getCycleCount(index)));
	}

	/**
	 * newTotal is stored under ROUND_COUNT and count under REST_SECONDS at round newOffset, and
	 * both music settings are written as null.
	 */
	public final void writeRange(int newOffset, int newTotal, int count, String name)
	{
		int start = allSets ? 1 : index;
		int end = allSets ? getSetsCount() : index;

		for (int i = start; i <= end; i++)
		{
			recordValue(ROUND_COUNT, i, newOffset, newTotal);
			recordValue(REST_SECONDS, i, newOffset, count);
			recordEvent(CYCLE_NAME, i, newOffset, name);
			recordEvent(MUSIC_EVENT, i, newOffset, null);
			recordEvent(MUSIC_COOLDOWN, i, newOffset, null);
		}
	}
}
