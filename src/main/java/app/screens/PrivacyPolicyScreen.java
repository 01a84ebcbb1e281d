/*
 * Reads privacy_policy.txt from the app assets and turns it into a stack of section and subsection
 * views inside privacy_policy_layout. In the file, a line starting with "=" opens a block, the
 * next line is its title, and body lines follow until the next line starting with "=". A block
 * opened by exactly "=" becomes a section; any other "=" marker makes a subsection, where "@"
 * lines give HTML link text and a closing line of exactly "==" picks the deeper layout.
 */
package app.screens;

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

import app.ui2.ErrorLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class PrivacyPolicyScreen extends BaseScreen {

    private BaseScreen parentScreen;
    /**
     * One shared LinkMovementMethod makes the links in HTML titles and link text tappable.
     */
    private final MovementMethod linkMovement = LinkMovementMethod.getInstance();

    /**
     * Set by loadPolicyText; both add methods append to it and need it set first.
     */
    private ViewGroup container;

    public PrivacyPolicyScreen(final BaseScreen parentScreen) {
        screenTag = 19775158;
        this.parentScreen = parentScreen;
        setPreviousScreen(parentScreen, this);
    }

    /**
     * Section title and body are set as plain strings, not HTML.
     */
    private void addSection(final String title, final String text) {
        final View section = inflater.inflate(R.layout.layout_privacy_policy_item, container, false);
        setTextString(section, R.id.title, title);
        setTextString(section, R.id.textview, text);
        container.addView(section);
    }

    /**
     * oneLevelDeeper selects layout_privacy_policy_subitem, otherwise the _2 layout is used. The
     * title gets a small square bullet followed by its HTML, and textview_2 is hidden when there
     * is no link text.
     */
    private void addSubsection(final String title, final String text, final String linkedText, final boolean oneLevelDeeper) {
        final View subsection = inflater.inflate(oneLevelDeeper ? R.layout.layout_privacy_policy_subitem : R.layout.layout_privacy_policy_subitem_2, container, false);

        final TextView titleView = findTextView(subsection, R.id.title);
        if (titleView != null) {
            titleView.setText("\u25AA   ");
            titleView.append(toSpannedHtml(title));
            titleView.setMovementMethod(linkMovement);
        }

        setTextString(subsection, R.id.textview, text);

        final TextView textView2 = findTextView(subsection, R.id.textview_2);
        if (textView2 != null) {
            if (linkedText != null) {
                textView2.setText(toSpannedHtml(linkedText));
                textView2.setMovementMethod(linkMovement);
            } else {
                textView2.setVisibility(View.GONE);
            }
        }

        container.addView(subsection);
    }

    /**
     * API 24 and later use compact mode; older versions fall back to the single-argument overload.
     */
    private static Spanned toSpannedHtml(final String text) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT);
        } else {
            return Html.fromHtml(text);
        }
    }

    private void loadPolicyText() {
        container = findViewGroup(rootView, R.id.privacy_policy_layout);

        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new InputStreamReader(activity.getAssets().open("privacy_policy.txt")));

            final StringBuilder buffer = new StringBuilder();

            String line, title, linkText = null;

            boolean skip, isSection;

            while (true) {
                line = reader.readLine();

                if (line == null)
                    break;

                // Lines outside a block that do not start with "=" are ignored.
                if (line.startsWith("=")) {

                    isSection = line.equals("=");

                    // At end of file the title is null; the inner loop then exits at once and adds
                    // nothing.
                    title = reader.readLine();

                    skip = true;

                    // Example: lines "=", "About", "Body", "=" give a section titled About with
                    // body "Body\n". The closing marker is consumed here, so it never opens the
                    // next block; each block needs its own opening line.
                    while (skip) {
                        line = reader.readLine();

                        if (line == null)
                            break;

                        if (line.startsWith("=")) {
                            skip = false;
                            if (isSection) {
                                addSection(title, buffer.toString());
                            } else {
                                // linkText is cleared so it does not carry over to the next
                                // subsection.
                                addSubsection(title, buffer.toString(), linkText, line.equals("=="));
                                linkText = null;
                            }
                            buffer.setLength(0);
                            continue;
                        }

                        if (!isSection) {
                            if (line.startsWith("@")) {
                                // Every "@" is stripped, and if there are several "@" lines only
                                // the last one is kept.
                                linkText = line.replace("@", "");
                                continue;
                            }
                        }

                        // A block still open at end of file is never added.
                        buffer.append(line);
                        buffer.append("\n");
                    }
                }
            }
        } catch (final IOException e) {
            // Unreadable policy file: show what was added so far
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (final IOException e) {
                // Closing errors are ignored
            }
        }
    }

    @Override
    public void onClose() {

        // onClose builds the screen; the policy is parsed again on every call.
        rootView = showLayout(R.layout.ios_privacy_policy);

        if (rootView != null) {
            setNavigationTitleOnly(this, getString2(R.string.privacy_policy));

            loadPolicyText();

        } else {
            clearReturnScreen(parentScreen);
        }
    }

    @Override
    public void onClick(final View view) {
        try {
            // ok rebuilds the screen through onClose.
            if (view.getId() == R.id.ok) {
                onClose();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
}
