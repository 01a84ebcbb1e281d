/*
 * Shows a dialog that copies one group of settings from a source quarotia to a destination. The
 * source comes from the constructor and the destination defaults to the lowest other quarotia. The
 * from and to buttons open a QuarotiaPickerDialog, and the chosen number comes back through
 * onNumberPicked. On OK, the copy mode fixed at construction decides what is copied, then the
 * caller's listener receives the destination and onClose runs.
 */
package advanced.cycle;

import static advanced.cycle.AdvancedUtils.getCycleCount;
import static advanced.cycle.AdvancedUtils.getHint;
import static advanced.cycle.AdvancedUtils.getStringForIndex;
import static advanced.cycle.AdvancedUtils.setCycleCount;
import static advanced.cycle.AdvancedUtils.setString;
import static app.ui2.StringStore.textOrDefault;
import static com.zenmelin.workout.quarotia.QuarotiaDatabase.getNoteOr;
import static com.zenmelin.workout.quarotia.QuarotiaDatabase.getRestTimeFor;
import static com.zenmelin.workout.quarotia.QuarotiaDatabase.getRoundsCount2;
import static com.zenmelin.workout.quarotia.QuarotiaDatabase.getSetsCount;
import static com.zenmelin.workout.quarotia.QuarotiaDatabase.legacyMode;
import static com.zenmelin.workout.quarotia.QuarotiaDatabase.setOptionalNote;
import static com.zenmelin.workout.quarotia.QuarotiaDatabase.setRoundFlag;
import static com.zenmelin.workout.quarotia.QuarotiaSettings.recordEvent;

import android.view.View;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.QuarotiaSettings;

import app.ui2.CacheDatabase;
import app.ui2.ErrorLogger;

// Copies the settings of one quarotia over to another one.
public class QuarotiaCopyDialog extends BaseScreen implements QuarotiaPickerDialog.NumberPickedListener
{
	/**
	 * Setting keys for the stored values; they equal the same-named keys in QuarotiaWriter, so
	 * both classes address the same records.
	 */
	private static final long ROUND_COUNT = 1470669683157L;
	private static final long REST_SECONDS = 1470669784443L;
	private static final long CYCLE_NAME = 1470669549595L;
	private static final long MUSIC_EVENT = 1470803248656L;
	private static final long MUSIC_COOLDOWN = 1470803327789L;
	private static final long ADVANCED_NAME = 1470815627527L;
	private static final long QUAROTIA_HINT = 1471005156600L;

	/**
	 * Flag slots passed to setRoundFlag when legacy mode mirrors round counts and rest times.
	 */
	private static final int CYCLE_MODE = 1;
	private static final int REMAINING = 2;
	private static final int QUAROTIA_SMALL_CAPTION = 6;

	private static final int MODE_REPEAT_COUNT = 0;
	private static final int MODE_ROUND_SETTINGS = 1;
	private static final int MODE_YELL_GO_GO_SET = 2;

	private final int mode;
	private final QuarotiaPickerDialog.NumberPickedListener listener;

	private int fromIndex;
	private int toIndex;
	/**
	 * Records which button opened the picker, since onNumberPicked serves both the from and the to
	 * button.
	 */
	private int pickingId;

	public QuarotiaCopyDialog(int sourceOrDestination, QuarotiaPickerDialog.NumberPickedListener listener, int copyMode)
	{
		this.fromIndex = sourceOrDestination;
		this.listener = listener;
		this.mode = copyMode;
		this.animated = false;
	}

	/**
	 * For each round from 1 to roundsCount, each listed setting is read from the source slot and
	 * saved to the destination, so three rounds and two settings give six writes. In legacy mode
	 * only ROUND_COUNT, REST_SECONDS and CYCLE_NAME get a second write through the legacy setters,
	 * and the music keys do not.
	 */
	private static final void copyValues(int from, int to, int roundsCount, long... stringOrNumber)
	{
		CacheDatabase data = QuarotiaSettings.getDatabase();
		String key = QuarotiaSettings.configKey;

		for (int i = 1; i <= roundsCount; i++)
		{
			for (long settingId : stringOrNumber)
			{
				// Copies the stored value of each setting for every round, from one quarotia's slot
				// to the other.
				data.saveIndexed(key, settingId, to, i, data.getIndexed(key, settingId, from, i));
				getRoundsCount2(from, i, true);
			}
		}

		if (legacyMode)
			for (int i = 1; i <= roundsCount; i++)
			{
				for (long settingId : stringOrNumber)
				{
					if (settingId == ROUND_COUNT)
						setRoundFlag(CYCLE_MODE, to, i, true, getRoundsCount2(from, i, true));
					else if (settingId == REST_SECONDS)
						setRoundFlag(REMAINING, to, i, true, getRestTimeFor(from, i, true));
					else if (settingId == CYCLE_NAME)
						setOptionalNote(to, i, getNoteOr(from, i, ""));
				}
			}
	}

	/**
	 * With source 1 and three sets this picks 2, and with source 2 it picks 1. When there is no
	 * other set, toIndex and the label keep their previous values, which are 0 and unset before
	 * any pick.
	 */
	private final void updateToLabel()
	{
		final int setsCount = getSetsCount();

		for (int i = 1; i <= setsCount; i++)
		{
			// The destination defaults to the lowest-numbered quarotia that differs from the source.
			if (i != fromIndex)
			{
				toIndex = i;
				setTextString(rootView, R.id.to, textOrDefault(QUAROTIA_SMALL_CAPTION, R.string.quarotia) + " " + toIndex);
				break;
			}
		}
	}

	@Override
	public void onNumberPicked(int count)
	{
		// Choosing a new source resets the destination through updateToLabel, which replaces any
		// destination picked earlier.
		if (pickingId == R.id.from)
		{
			fromIndex = count;
			updateToLabel();
			setTextString(rootView, R.id.from, textOrDefault(QUAROTIA_SMALL_CAPTION, R.string.quarotia) + " " + count);
		}
		else
		{
			toIndex = count;
			setTextString(rootView, R.id.to, textOrDefault(QUAROTIA_SMALL_CAPTION, R.string.quarotia) + " " + count);
		}
	}

	@Override
	public final void onClose()
	{
		rootView = showLayout(R.layout.layout_advanced_quarotia_copy);

		if (rootView != null)
		{
			appendText(rootView, R.id.from, " " + fromIndex);

			setClickListenerIds(rootView, this, R.id.ok, R.id.cancel, R.id.from, R.id.to);
			setCardSize(rootView, 8, 8);
			updateToLabel();

			setCardTouchId(rootView, R.id.cardview);
		}
	}

	@Override
	public final void onClick(View v)
	{
		if (screenId != -1)
		{
			int id = v.getId();

			if (id == R.id.ok)
			{
				// When source and destination match, nothing is copied, but the listener is still
				// told the destination and onClose still runs.
				if (fromIndex != toIndex) // both can't point to the same index
				{
					try
					{
						// The round count is read from the source, and mode 0 writes it to the
						// destination before the per-round copy so both hold the same number of
						// rounds.
						int roundsCount = getCycleCount(fromIndex);

						if (mode == MODE_REPEAT_COUNT)
						{
							setCycleCount(toIndex, roundsCount);

							copyValues(fromIndex, toIndex, roundsCount, ROUND_COUNT, REST_SECONDS, CYCLE_NAME);
						}
						else if (mode == MODE_ROUND_SETTINGS)
						{
							// Mode 1 copies the two music settings for each round, plus one string
							// that is stored once per quarotia rather than per round.
							copyValues(fromIndex, toIndex, roundsCount, MUSIC_EVENT, MUSIC_COOLDOWN);

							setString(ADVANCED_NAME, toIndex, getStringForIndex(ADVANCED_NAME, fromIndex));
						}
						else if (mode == MODE_YELL_GO_GO_SET)
						{
							recordEvent(QUAROTIA_HINT, toIndex, 0, getHint(fromIndex));
						}
					}
					catch (Exception bad)
					{
						// A failed copy is only logged; the listener call and onClose below still
						// run.
						ErrorLogger.log(bad);
					}
				}

				listener.onNumberPicked(toIndex);
				onClose();
			}
			else
			if (id == R.id.cancel)
				onClose();
			else
			if (id == R.id.from)
			{
				pickingId = R.id.from;
				// Passes this dialog to the picker, and onNumberPicked later uses pickingId to
				// tell the from and to buttons apart.
				new QuarotiaPickerDialog(this, fromIndex, false, -1).onClose();
			}
			else
			if (id == R.id.to)
			{
				pickingId = R.id.to;
				new QuarotiaPickerDialog(this, toIndex, false, -1).onClose();
			}
		}
	}
}
