/*
 * Builds the privacy policy screen from the bundled asset privacy_policy.txt, turning each marked
 * block of the file into an inflated section or subsection view appended to one container. onClose
 * shows the layout, reads the asset line by line, and calls addSection or addSubsection as each
 * block closes; both helpers need container to be set first. Subsection titles and second
 * descriptions are parsed as HTML and get a link movement method, so embedded links can be tapped.
 * A read error ends parsing quietly and keeps the views already added.
 */
package app.dialogs;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class PrivacyPolicyDialog extends BaseScreen {
	
	private ViewGroup container;
	/**
	 * One shared instance is reused for every TextView that carries links.
	 */
	private final MovementMethod linkMovement = LinkMovementMethod.getInstance();
	
	private void addSection(String _title, String _desc) {
		View res = inflater.inflate(R.layout.layout_privacy_policy_item, container, false);
		setTextString(res, R.id.title, _title);
		setTextString(res, R.id.textview, _desc);
		container.addView(res);
	}
	
	@SuppressWarnings("deprecation")
	private Spanned toSpanned(String text) {
		// API 24 and later use the flags form of fromHtml. The single-argument call is deprecated
		// there, which is why the warning is suppressed.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
			return Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT | Html.FROM_HTML_SEPARATOR_LINE_BREAK_DIV);
		} else {
			return Html.fromHtml(text);
		}
	}
	
	private void addSubsection(String _title, String _desc, String _desc2, boolean _fullpage) {
		// _fullpage is true when the block's closing line is exactly "==", and it selects the
		// first subitem layout instead of the _2 variant.
		View res = inflater.inflate(_fullpage ? R.layout.layout_privacy_policy_subitem : R.layout.layout_privacy_policy_subitem_2, container, false);
		TextView title = findTextView(res, R.id.title);
		if (title != null) {
			// The title starts with a small square bullet and spaces, and the HTML-rendered title
			// is appended after them.
			title.setText("\u25AA   ");
			title.append(toSpanned(_title));
			title.setMovementMethod(linkMovement);
		}
		setTextString(res, R.id.textview, _desc);
		TextView desc2 = findTextView(res, R.id.textview_2);
		if (desc2 != null) {
			// _desc2 is null when the block had no "@" line, and the second text view is then
			// removed from the layout with GONE.
			if (_desc2 != null) {
				desc2.setText(toSpanned(_desc2));
				desc2.setMovementMethod(linkMovement);
			} else {
				desc2.setVisibility(View.GONE);
			}
		}
		container.addView(res);
	}
	
	@Override
	public final void onClose() {
		
  		rootView = showLayout(R.layout.layout_privacy_policy);
  		
  		if (rootView != null) {
  			
  			setClickListenerIds(rootView, this, R.id.cancel);
  			
  			container = findViewGroup(rootView, R.id.privacy_policy_layout);
  			
  			BufferedReader reader = null;
  			
  			try {
  				
  				String title = null;
  				String subTitle = null;
				boolean reading = true;
				boolean sectionOnly = false;
  				StringBuilder sb = new StringBuilder();

  				reader = new BufferedReader(new InputStreamReader(activity.getAssets().open("privacy_policy.txt")));
  				
				String str;
				while ((str = reader.readLine()) != null) {
					
					// a line "=" opens a plain section, any other line starting with "=" a subsection;
					// the next line is the title and the text runs up to the next "=" line
					if (str.startsWith("=")) {
						// Example: the lines "=x", "Title", "@Note", "Body" and "==" give a
						// subsection titled Title with body "Body\n", second text Note and the
						// full-page layout. Starting the same block with a bare "=" makes a plain
						// section, and its "@" line would go into the body instead.
						sectionOnly = str.equals("=");
						reading = true;
						title = reader.readLine();
						
						while (reading) {
							
							str = reader.readLine();
							// If the file ends inside a block, that block is dropped, since
							// nothing is added before the break.
							if (str == null) break;
							
							if (str.startsWith("=")) {
								// The closing marker line is consumed here, so it never opens a
								// new block. Lines between blocks that don't start with "=" are
								// skipped by the outer loop.
								reading = false;
								if (sectionOnly) {
									addSection(title, sb.toString());
								} else {
									addSubsection(title, sb.toString(), subTitle, str.equals("=="));
									subTitle = null;
								}
								sb.setLength(0);
							} else if (!sectionOnly && str.startsWith("@")) {
								// Every "@" in the line is removed, not only the leading one, and
								// a later "@" line replaces an earlier one.
								subTitle = str.replace("@", ""); 
							} else {
								sb.append(str).append("\n");
							}
						}
					}
					
				}

  			} catch (IOException e) {
  			
  			} finally {
  			
  				// The reader is closed in finally, so the asset stream is released after a read
  				// error as well.
  				if (reader != null) {
  					try {
  						reader.close();
  					} catch (IOException e) {
  					}
  				}
  			}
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
}
