/*
 * Shows the "more" menu as a grid of rows and opens the matching screen or action when a row is
 * tapped. onClose builds the MoreRow array that backs both the MoreAdapter and onItemClick, so a
 * tapped position maps straight back to its row's label string id. Dispatch goes by that label id,
 * not by position, so rows can be reordered without touching the click handler. The feedback
 * action builds a mail intent itself and falls back to a chooser when no app handles it directly.
 */
package app.dialogs;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import app.screens.MoreScreen;
import app.tts.events.PagedInfoDialog;
import app.ui2.AboutDialog;
import app.ui2.ErrorLogger;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;

public class MoreDialog extends BaseScreen implements AdapterView.OnItemClickListener {

	private MoreRow [] items;
	
	/**
	 * Reads the app's versionName for the subject, then starts a SENDTO mailto intent. If no
	 * activity resolves that intent, it retries with the address folded into the Uri and wrapped
	 * in a chooser. Errors in either step are logged, not thrown.
	 */
	private static void sendFeedbackEmail() {
		
		// Stays empty if the package lookup fails, so the subject still reads "Quarotia Timer
		// Feedback".
		String version = "";
		
		try {
			
			// The spaces around the parentheses put one space on each side of the version, so
			// versionName 2.1 yields " (2.1) " between the two fixed subject words.
			version = " (" + activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName + ") ";
			
		} catch (Exception e) {
			ErrorLogger.log(e);
		}

		try {
			
			Intent intent = new Intent(Intent.ACTION_SENDTO);
			intent.setData(Uri.parse("mailto:"));
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "feedback@mail.example" });
			intent.putExtra(Intent.EXTRA_SUBJECT, "Quarotia Timer " + version + "Feedback" );
			intent.putExtra(Intent.EXTRA_TEXT, "Hi:");

			// resolveActivity returns null when nothing on the device handles the intent, and in
			// that case startActivity would throw.
			if (intent.resolveActivity(activity.getPackageManager()) != null) {
				activity.startActivity(intent);
			} else {
				Intent intentChooser = new Intent( Intent.ACTION_SENDTO, Uri.fromParts("mailto", "feedback@mail.example", null));
				intentChooser.putExtra(Intent.EXTRA_SUBJECT, "Quarotia Timer " + version + "Feedback" );
				intentChooser.putExtra(Intent.EXTRA_TEXT, "Hi:");
				activity.startActivity(Intent.createChooser(intentChooser, "Send email..."));
			}
			
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
	
	
	@Override
	public final void onClose() {
		
		rootView = showLayout(R.layout.dialog_more);
  		
  		if (rootView != null) {
  			
  			MoreScreen.applyStyle(rootView, this);
  			
  			// The array order is the display order, and each row's label doubles as the key
  			// onItemClick dispatches on.
  			items = new MoreRow[] {
  					new MoreRow(R.string.background_premium, R.drawable.menu_background_af), 
  					new MoreRow(R.string.privacy_policy, R.drawable.menu_privacy_policy),
  					new MoreRow(R.string.settings, R.drawable.more_setting),
  					new MoreRow(R.string.email, R.drawable.menu_email),
  					new MoreRow(R.string.info, R.drawable.howto_new),
					new MoreRow(R.string.about, R.drawable.menu_about),
					new MoreRow(R.string.fix_an_issue, R.drawable.menu_more_repair),
					new MoreRow(R.string.back_up_or_restore, R.drawable.menu_backup),
			};
  			
			GridView list = (GridView) rootView.findViewById(R.id.gridview);
  			
			list.setAdapter(new MoreAdapter(inflater, items));
			list.setOnItemClickListener(this);			
  			
			setClickListenerIds(rootView,  this, R.id.cancel);
			rootView.findViewById(R.id.header).setBackgroundColor(-12345273);

			setHeader(rootView, R.string.more, -12345273);
  		}
  	}

	@Override
	public final void onClick(View v) {
		
		if (screenId == -1) return;
		
		int id = v.getId();
		
		if (id == R.id.cancel) {
			onClose();
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> list, View view, int position, long id) {
		
		try {

			// position indexes items, the same array handed to MoreAdapter, so taps from this grid
			// stay in range.
			int stringId = items[position].label;
			
			if (stringId == R.string.about) {
				new AboutDialog().onClose();
			} else if (stringId == R.string.background_premium) {
				// The row's enabled flag becomes PremiumDialog's simpleMode, which hides that
				// dialog's checkbox and ok button when it is true.
				new PremiumDialog(items[position].enabled).onClose();
			} else if (stringId == R.string.email) {
				sendFeedbackEmail();
			} else if (stringId == R.string.fix_an_issue) {
				FixIssueDialog.showFixDialog(activity.getLayoutInflater());
			} else if (stringId == R.string.settings) {
				new SettingsDialog().onClose();
			} else if (stringId == R.string.privacy_policy) {
				new PrivacyPolicyDialog().onClose();
			} else if (stringId == R.string.info) {
				// Arguments come in triples, one per page: a title string id, a second string id
				// or -1, and a drawable.
				new PagedInfoDialog(
						R.string.info_start_workout, -1, R.drawable.info_start_a_workout,
						R.string.preparation, -1, R.drawable.info_prepare,
						R.string.workout, -1, R.drawable.info_workout,
						R.string.rest, -1, R.drawable.info_rest,
						R.string.cycles, -1, R.drawable.info_cycles,
						R.string.tabatas, -1, R.drawable.info_tabatas_setup,
						R.string.music_new, -1, R.drawable.info_music,
						R.string.info_my_exercise_list, R.string.desc_my_exercise_list, R.drawable.info_hint,
						R.string.advanced_new, -1, R.drawable.info_adv,
						R.string.cool_down, -1, R.drawable.info_cooldown,
						R.string.between_tabatas_rest_title, -1, R.drawable.info_rest_between_set,
						R.string.info_workouts_plans, R.string.desc_workouts_plans, R.drawable.info_quarotia_program
						).onClose();
			}
			else if (stringId == R.string.back_up_or_restore) {
				new BackupRestoreScreen().onClose();
			} else if (stringId == R.string.translate) {
				new TranslationDialog().onClose();
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
	
}
