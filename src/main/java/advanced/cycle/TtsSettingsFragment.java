/*
 * Runs the text-to-speech settings screen, with two spinners for the installed speech engines and
 * their languages. It stores a new choice and reinitialises speech when one changes. It also
 * offers a test phrase, the system TTS settings, a store page for the engine package it checks
 * for, and a feedback email. Engines load at once, while languages come from a LanguageLoader
 * thread that fills localeTags and posts the spinner update back.
 */
package advanced.cycle;

import static com.zenmelin.workout.quarotia.QuarotiaDatabase.getNameOrDefault;
import static com.zenmelin.workout.quarotia.QuarotiaDatabase.setSettingNote;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Typeface;
import android.net.Uri;
import android.speech.tts.TextToSpeech.EngineInfo;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;

import java.util.List;

import app.alert.TextSpeaker;
import app.tts.events.LongKeyMap;
import app.ui2.ErrorLogger;

public class TtsSettingsFragment extends BaseScreen implements OnInitListener, OnItemSelectedListener, LongKeyMap.ValueAcceptor
{
	/**
	 * Keys for the stored settings that getNameOrDefault reads and setSettingNote writes.
	 */
	static final int TTS_ENGINE = 0;
	static final int TTS_LOCALE = 1;
	static final int ADVANCED_TTS = 3;

	private String[] engineNames;
	/**
	 * Filled by LanguageLoader; entry i is the language tag behind item i of the languages
	 * spinner.
	 */
	String[] localeTags;

	public TtsSettingsFragment(BaseScreen parent)
	{
		TextSpeaker.checkTtsData();
	}

	private void sendFeedbackEmail()
	{
		// If the package lookup fails, the email subject simply has no version part.
		String version = "";

		try
		{
			version = " (" + activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName + ") ";
		}
		catch (Exception bad)
		{
			ErrorLogger.log(bad);
		}

		try
		{
			Intent email = new Intent(Intent.ACTION_SENDTO).setData(Uri.parse("mailto:"));
			email.putExtra(Intent.EXTRA_EMAIL, new String[] { "feedback@app.example" });
			email.putExtra(Intent.EXTRA_SUBJECT, "Quarotia Timer " + version + "Feedback");
			email.putExtra(Intent.EXTRA_TEXT, "Hi:");

			// When no app handles the first intent, a second one with the address in the URI is
			// offered through a chooser instead.
			if (email.resolveActivity(activity.getPackageManager()) != null)
				activity.startActivity(email);
			else
			{
				email = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "feedback@app.example", null));

				email.putExtra(Intent.EXTRA_SUBJECT, "Quarotia Timer " + version + "Feedback");
				email.putExtra(Intent.EXTRA_TEXT, "Hi:");

				activity.startActivity(Intent.createChooser(email, "Send email..."));
			}
		}
		catch (Exception bad)
		{
			ErrorLogger.log(bad);
		}
	}

	private void showNotSupported()
	{
		try
		{
			TextView message = (TextView) rootView.findViewById(R.id.message);

			if (message != null)
			{
				// The message names the language of the speaker's current locale and is shown in
				// red and bold.
				message.setText(activity.getString(R.string.tts_status_not_supported, TextSpeaker.getLocale().getDisplayLanguage()));

				message.setTextColor(0xfff44336);
				message.setTypeface(message.getTypeface(), Typeface.BOLD);
			}
		}
		catch (Exception bad)
		{
			ErrorLogger.log(bad);
		}
	}

	/**
	 * Only reports whether the system TTS settings action resolves, and launches nothing; onClose
	 * uses the result to hide the settings button.
	 */
	private boolean openTtsSettings()
	{
		try
		{
			Intent intent = new Intent();

			intent.setAction("com.android.settings.TTS_SETTINGS");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			return canResolve(intent);
		}
		catch (Exception bad)
		{
			ErrorLogger.log(bad);
		}

		return false;
	}

	/**
	 * Only NameNotFoundException counts as missing; any other exception from the lookup goes up to
	 * the caller.
	 */
	private boolean isGoogleTtsMissing()
	{
		try
		{
			activity.getPackageManager().getPackageInfo("com.google.android.tts", PackageManager.GET_META_DATA);
			return false;
		}
		catch (NameNotFoundException notInstalled)
		{
			return true;
		}
	}

	private void loadEngines(View widget, OnItemSelectedListener listener)
	{
		try
		{
			List<EngineInfo> engines = TextSpeaker.tts.getEngines();

			String[] labels = new String[engines.size()];
			engineNames = new String[engines.size()];

			int selection = 0;
			int count = 0;

			// The selection prefers the stored engine, then the checked engine package if it is
			// installed, then index 0. For example, engines A and that package with nothing stored
			// select index 1.
			String engine = getNameOrDefault(TTS_ENGINE, null);

			// search for the Google TTS engine
			if (engine == null)
			{
				for (EngineInfo i : engines)
				{
					if ("com.google.android.tts".equals(i.name))
					{
						engine = i.name;
						break;
					}
				}
			}

			for (EngineInfo info : engines)
			{
				labels[count] = info.label;
				String name = engineNames[count] = info.name;

				if (engine != null && engine.equals(name))
					selection = count;

				count++;
			}

			fillSpinner(widget, R.id.engines, labels, selection);
		}
		catch (Exception bad)
		{
			ErrorLogger.log(bad);
		}
	}

	private void loadLanguages()
	{
		// Each call starts a new thread, and the spinner fills later, once the loader posts its
		// result.
		new LanguageLoader(this).start();
	}

	final void fillSpinner(View widget, int id, String[] values, int index)
	{
		try
		{
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, R.layout.spinner_item, values);
			adapter.setDropDownViewResource(R.layout.spinner_layout);

			Spinner spinner = widget.findViewById(id);
			// The listener is detached while the adapter and starting selection are set, then
			// attached again. If it still fires for the stored value, onItemSelected finds no
			// change and does nothing.
			spinner.setOnItemSelectedListener(null);
			spinner.setAdapter(adapter);
			spinner.setSelection(index, false);
			spinner.setOnItemSelectedListener(this);
		}
		catch (Exception bad)
		{
			ErrorLogger.log(bad);
		}
	}

	private static void openStorePage(String applicationId)
	{
		try
		{
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + applicationId));
			activity.startActivity(intent);
		}
		catch (Exception bad)
		{
			ErrorLogger.log(bad);
		}
	}

	@Override
	public void onEvent(int eventId, Object... eventData)
	{
		// Any event reloads both lists, whatever its id or data.
		loadEngines(rootView, this);
		loadLanguages();
	}

	@Override
	public void accept(LongKeyMap map)
	{
		try
		{
			// Every accepted map is cleared and not otherwise used.
			map.clear();
		}
		catch (Exception bad)
		{
			ErrorLogger.log(bad);
		}
	}

	@Override
	public final void onClose()
	{
		rootView = showLayout(R.layout.layout_tts_settings);

		if (rootView != null)
		{
			appendText(rootView, R.id.title, "(" + getString2(R.string.tts_en) + ")");

			// The store suggestion appears only when the checked engine package is not installed.
			if (isGoogleTtsMissing())
				applyVisibilityIds(View.VISIBLE, rootView, R.id.suggestion);

			setSettingNote(ADVANCED_TTS, "1");

			// When speech is not ready, initialisation starts with this screen passed along, and
			// the spinners stay empty here.
			if (TextSpeaker.isReady())
			{
				loadEngines(rootView, this);
				loadLanguages();
			}
			else
				TextSpeaker.initTts(true, this);

			setHeader(rootView, R.string.text_to_speach, 0xff43a047);
			setClickListeners(R.id.ok, R.id.go_to_install_voice_data, R.id.email_support, R.id.play, R.id.suggestion);
			setBackgroundById(rootView, R.id.message_layout, makeRoundedBackground(0xffffff, 1, 0xff757575, 6));

			setTextString(rootView, R.id.isnt_working, resources.getString(R.string.isnt_working, getString2(R.string.text_to_speach)) + " ? ");
			setTextString(rootView, R.id.go_to_install_voice_data, resources.getString(R.string.go_to, getString2(R.string.settings)));

			// The settings button is hidden when no activity can handle its intent.
			if (!openTtsSettings())
				applyVisibilityIds(View.GONE, rootView, R.id.go_to_install_voice_data);
		}
	}

	@Override
	public final void onClick(View v)
	{
		if (screenId != -1)
			try
			{
				int id = v.getId();

				if (id == R.id.ok)
				{
					onClose();
				}
				else if (id == R.id.play)
				{
					// If speech is not ready, the not-supported message shows and the play button
					// turns INVISIBLE, which keeps its space in the layout.
					if (TextSpeaker.isReady())
						TextSpeaker.speakNow(getString2(R.string.tts_heard));
					else
					{
						showNotSupported();
						applyVisibilityIds(View.INVISIBLE, rootView, R.id.play);
					}
				}
				else if (id == R.id.suggestion)
				{
					openStorePage("com.google.android.tts");
				}
				else if (id == R.id.go_to_install_voice_data)
				{
					try
					{
						Intent intent = new Intent();

						intent.setAction("com.android.settings.TTS_SETTINGS");
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

						// The check is repeated at click time, so startActivity is only called
						// with an intent that resolves.
						if (canResolve(intent))
							activity.startActivity(intent);
					}
					catch (Exception bad)
					{
						ErrorLogger.log(bad);
					}
				}
				else if (id == R.id.email_support)
				{
					sendFeedbackEmail();
				}
			}
			catch (Exception bad)
			{
				ErrorLogger.log(bad);
			}
	}

	@Override
	public void onInit(int status)
	{
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		try
		{
			boolean changed = false;

			// Any spinner other than the engines spinner is treated as the language list. If
			// getNameOrDefault returns its null default, the pick never equals it and is saved.
			if (parent.getId() == R.id.engines)
			{
				if (!engineNames[position].equals(getNameOrDefault(TTS_ENGINE, null)))
				{
					setSettingNote(TTS_ENGINE, engineNames[position]);
					changed = true;
				}
			}
			else
				if (!localeTags[position].equals(getNameOrDefault(TTS_LOCALE, null)))
				{
					setSettingNote(TTS_LOCALE, localeTags[position]);
					changed = true;
				}

			if (changed)
			{
				// Speech is reinitialised only when a stored value changed, so choosing the
				// current entry again does nothing.
				TextSpeaker.initTts(true, null);
			}
		}
		catch (Exception bad)
		{
			ErrorLogger.log(bad);
		}
	}

	/**
	 * Clearing the selection stores nothing, so the previous setting stays.
	 */
	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
	}
}
