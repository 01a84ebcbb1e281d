/*
 * Builds and drives an about screen on top of BaseScreen: onClose shows the layout into rootView,
 * fills the developer text, header, credits list, button styling and version line, and wires three
 * click listeners. onClick then dispatches by view id: OK runs onClose again, rate opens the
 * Google Play details page for this app's package, and privacy policy creates a
 * PrivacyPolicyDialog and calls its onClose. Failures in the credits list and the version lookup
 * go to ErrorLogger, so the rest of the screen still shows.
 */
package app.ui2;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import app.dialogs.PrivacyPolicyDialog;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;

public class AboutDialog extends BaseScreen implements AdapterView.OnItemClickListener {

    /**
     * Shared by every credit line and the developer text so the links in them respond to taps.
     */
    private final MovementMethod LINK_MOVEMENT = LinkMovementMethod.getInstance();

    public AboutDialog() {
        animated = false;
    }

    private final void addCreditsItems() {
        try {
            // Each string resource becomes one credits row, added in this order.
            final int[] urls = {
                    R.string.music_credits_maoudamashii,
                    R.string.music_credits_vfr,
                    R.string.icon_credits_flaticon,
                    R.string.icon_credits_font_awesome,
                    R.string.icon_credits_smashicons
            };

            ViewGroup stubLayout = (ViewGroup) rootView.findViewById(R.id.credits_layout);
            for (int stubUrlId1 : urls) {
                // Inflating with attachToRoot false and then calling addView gives the row the
                // container's layout params while adding it just once.
                View item = inflater.inflate(R.layout.layout_credits_item, stubLayout, false);
                TextView textView = (TextView) item.findViewById(R.id.textview);
                textView.setText(stubUrlId1);
                textView.setMovementMethod(LINK_MOVEMENT);
                stubLayout.addView(item);
            }

        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public final void onClose() {

        rootView = showLayout(R.layout.layout_about_new);
        // showLayout can return null, and every step below needs rootView, so the method stops
        // here.
        if (rootView == null) return;

        setClickListeners(R.id.ok, R.id.rate, R.id.privacy_policy);

        ((TextView) rootView.findViewById(R.id.developer)).setText(R.string.developer);

        ((TextView) rootView.findViewById(R.id.developer)).setMovementMethod(LINK_MOVEMENT);
        rootView.findViewById(R.id.header).setBackgroundColor(-12345273);
        setTextResource(rootView, R.id.header_title, R.string.about);

        // Must run after rootView is set, since it looks up the credits container inside rootView.
        addCreditsItems();

        setBackgroundIds(rootView, 0xFFFFFF, 1.0f, 0xFF757575, 6.0f, R.id.privacy_policy);

        try {
            // Looking up the app's own package info can throw; the catch leaves the version line
            // without its suffix.
            final PackageInfo packageInfo = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0);
            appendText(rootView, R.id.version, " : " + packageInfo.versionName);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onClick(View view) {
        // A screenId of -1 makes every click do nothing.
        if (screenId == -1) return;

        int viewId = view.getId();

        if (viewId == R.id.ok) {
            onClose();
            return;
        }

        if (viewId == R.id.rate) {
            String packageName = activity.getPackageName();
            // Built from the running package name, so the page always matches the installed
            // package.
            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + packageName);
            Intent mIntent = new Intent(Intent.ACTION_VIEW, uri);
            activity.startActivity(mIntent);

            return;
        }

        if (viewId == R.id.privacy_policy) {
            PrivacyPolicyDialog ppd = new PrivacyPolicyDialog();
            ppd.onClose();
            return;
        }

    }
}
