/*
 * Builds the language list for the text-to-speech settings on its own thread. run asks the speech
 * engine for its available locales, populate turns them into names and tags and picks a selection,
 * and a posted LanguageListUpdater fills the spinner. The names stay in this object, while the
 * tags go straight into the fragment's localeTags, so both line up with the spinner items by
 * index.
 */
package advanced.cycle;

import static advanced.cycle.TtsSettingsFragment.TTS_ENGINE;
import static advanced.cycle.TtsSettingsFragment.TTS_LOCALE;
import static com.zenmelin.workout.quarotia.QuarotiaDatabase.getNameOrDefault;

import java.util.Collection;
import java.util.Locale;
import java.util.Set;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;

import app.alert.TextSpeaker;
import app.ui2.ErrorLogger;

class LanguageLoader extends Thread
{
	final TtsSettingsFragment fragment;
	String[] localeNames;
	/**
	 * Stays -1 until populate runs, and populate leaves it at 0 or higher.
	 */
	int selectedIndex = -1;

	LanguageLoader(TtsSettingsFragment fragment)
	{
		this.fragment = fragment;
	}

	/**
	 * With no stored locale setting and speaker locale fr-CA, the list en-US, fr-FR, fr-CA selects
	 * index 2. The list en-US, fr-FR selects 1 by language alone, and de-DE, en-US selects 1 by
	 * the en-US fallback. With a stored setting, only an exact match of the speaker's own tag is
	 * selected.
	 */
	private void populate(Collection<Locale> values, String preferredLanguage, boolean useLanguageNames)
	{
		final String tag = QuarotiaDatabase.getNameOrDefault(TTS_LOCALE, null);
		boolean languageTagFound = false;

		if (tag != null)
			languageTagFound = true;

		Locale defaultLocale = TextSpeaker.getLocale();
		String requestedLanguage = defaultLocale.getLanguage();
		String requestedCountry = defaultLocale.getCountry();
		preferredLanguage = defaultLocale.toLanguageTag();

		int englishIndex = -1;
		int requestedLangIndex = -1;

		try
		{
			localeNames = new String[values.size()];
			fragment.localeTags = new String[localeNames.length];
			int index = 0;

			for (Locale locale : values)
			{
				localeNames[index] = useLanguageNames ? locale.getDisplayName() : locale.getDisplayLanguage();
				fragment.localeTags[index] = locale.toLanguageTag();

				if (languageTagFound)
				{
					if (preferredLanguage.equals(fragment.localeTags[index]))
						selectedIndex = index;
				}
				else
				{
					// no stored locale: match the speaker's language and country, falling back to en-US
					if (requestedLanguage.equals(locale.getLanguage()))
					{
						requestedLangIndex = index;

						if (requestedCountry.equals(locale.getCountry()))
							selectedIndex = index;
					}
					else
					{
						if (locale.getLanguage().equals("en") && locale.getCountry().equals("US"))
							englishIndex = index;
					}
				}

				index++;
			}

			// In the stored-setting branch requestedLangIndex and englishIndex stay -1, so when no
			// tag matches exactly the selection lands on 0.
			if (selectedIndex == -1)
				if (requestedLangIndex != -1)
					selectedIndex = requestedLangIndex;
				else
				{
					if (englishIndex != -1)
						selectedIndex = englishIndex;
					else
						selectedIndex = 0;
				}
		}
		catch (Exception bad)
		{
			selectedIndex = 0;
			ErrorLogger.log(bad);
		}
	}

	@Override
	public void run()
	{
		try
		{
			Set<Locale> values = TextSpeaker.tts.getAvailableLanguages();
			localeNames = new String[values.size()];
			fragment.localeTags = new String[localeNames.length];

			populate(values, TextSpeaker.getLocale().toLanguageTag(), "com.google.android.tts".equals(getNameOrDefault(TTS_ENGINE, "com.google.android.tts")));

			BaseScreen.handler.post(new LanguageListUpdater(this));
		}
		catch (Exception bad)
		{
			ErrorLogger.log(bad);
		}
	}
}
