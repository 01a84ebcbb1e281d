/*
 * Applies a finished LanguageLoader's locale names and selected index to the fragment's languages
 * spinner when run.
 */
package advanced.cycle;

import com.zenmelin.workout.quarotia.R;

class LanguageListUpdater implements Runnable
{
	final LanguageLoader loader;

	LanguageListUpdater(LanguageLoader loader)
	{
		this.loader = loader;
	}

	@Override
	public void run()
	{
		loader.fragment.fillSpinner(loader.fragment.rootView, R.id.languages, loader.localeNames, loader.selectedIndex);
	}
}
