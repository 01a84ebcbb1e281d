/*
 * Lets the user pick the speech language from the languages the TTS engine reports. The
 * constructor reads the current language in two forms from QuarotiaDatabase. onClose shows the
 * layout, puts a row with the current language into the top container, sets up the list and starts
 * background work. onBackgroundWork fills locales and posts run, which adds the header and the
 * language rows. A tap moves the check mark and updates the header; OK and back save the tag,
 * notify the parent and fall through to cancel, which rebuilds the layout.
 */
package app.quarotia.settings;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zenmelin.workout.quarotia.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.alert.TextSpeaker;
import app.rows.ActionRowAdapter;
import app.swipe.CollapsibleViewHolder;
import app.ui2.ErrorLogger;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;

/**
 * Get list of TTS languages and create a radio button list
 */
public class LanguageScreen extends BaseScreen implements Runnable {
    private final LanguageAdapter         adapter = new LanguageAdapter();
    /**
     * Header text built from the "choose one of x" format with the language word.
     */
    private final ActionRowAdapter        headerRow = new ActionRowAdapter(
            R.layout.ios_row_desc_small_corner_top,
            formatString(R.string.choose_one_of_x, getString2(R.string.language)));
    private final BaseScreen              parentScreen;
    /**
     * selectedTag holds the text shown in the header (a display name after a tap); selectedName
     * holds the language tag that rows are matched against and that is saved.
     */
    private       String                  selectedTag, selectedName;
    /**
     * The tag at open time, compared on save to decide whether TTS must restart.
     */
    private final String                  originalTag;
    private final List<LocaleItem>        locales = new ArrayList<>();
    private final Drawable                checkedIcon = getIconDrawable(13834110);
    private final Drawable                uncheckedIcon = getIconDrawable(13834123);
    /**
     * Copy of locales.size() set by the background work; until then it is 0 and the list shows no
     * rows.
     */
    private       int                     languageCount;
    /**
     * Kept so a tap can update the header label without rebuilding it.
     */
    private       View                    languageRow;

    /**
     * Constructor.
     * @param screen Return screen
     */
    public LanguageScreen(BaseScreen screen) {
        // Tag that identifies this screen to BaseScreen.
        screenTag = 19039699;
        parentScreen = screen;
        selectedTag = nullToEmpty(QuarotiaDatabase.getLanguage(true));
        // Chained assignment: originalTag and selectedName both start with the stored value.
        originalTag = selectedName = nullToEmpty(QuarotiaDatabase.getLanguage(false));
        setPreviousScreen(screen, this);
    }

    /**
     * Save selected language
     */
    private void saveLanguageSelection() {
        // TTS restarts only when the tag differs from the one at open time; e.g. opening on
        // "en-US" and picking "de-DE" restarts it, while picking "en-US" again does not.
        QuarotiaDatabase.setLanguage(selectedName);
        // reinitialize TTS if the language changed
        if (!originalTag.equals(selectedName)) {
            TextSpeaker.initTtsWithEngine(true, null, true);
        }
    }

    /**
     * Row 2: Show current language in header
     */
    private void addLanguageRow() {
        try {
            // The header lives in the top container, outside the recycler list: a spacer, the
            // label row, a spacer.
            ViewGroup topContainer = rootView.findViewById(R.id.top_container);
            // header row with current language
            inflateAndAdd(R.layout.ios_row_title_space, topContainer);
            languageRow = inflateAndAdd(R.layout.ios_row_label_action, topContainer);
            // The action view is set invisible, leaving the row as a plain label.
            applyVisibilityOf(View.INVISIBLE, languageRow, R.id.action);
            setRowCorners(languageRow, 1);
            setTextString(languageRow, R.id.label, selectedTag);
            inflateAndAdd(R.layout.ios_row_title_space, topContainer);
        }
        catch(Exception e) { ErrorLogger.log(e); }
    }

    /**
     * Fetch list of available TTS languages and create a radio button list.
     */
    @Override
    public final void onBackgroundWork() {
        // get list of languages
        try {
            // Cleared so a second onClose does not add duplicate languages.
            locales.clear();
            // Order follows the iteration of the returned set; if this throws, the error is logged
            // and run is never posted, so no rows are added.
            for (Locale item : TextSpeaker.tts.getAvailableLanguages()) {
                // add to list
                locales.add(new LocaleItem(item.toLanguageTag(), item.getDisplayName()));
            }
            languageCount = locales.size();
            // run is posted to the handler so the rows are added there rather than on the
            // background thread.
            handler.post(this);
        }
        catch(Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void onClose() {
        // This layout has the top container that addLanguageRow fills.
        rootView = showLayout(R.layout.ios_generic_layout_container_top);
        if(rootView == null) {
            clearReturnScreen(parentScreen);
        }
        else {
            // set title
            setNavigationTitleOnly(this, getString2(R.string.language));

            // header info row
            addLanguageRow();

            // setup rows
            setupRecyclerList(true);

            // Started after setupRecyclerList so run can add rows to the list.
            runInBackground();
        }
    }

    @Override
    public void onClick(View view) {
        try {
            // OK and back save and notify, then fall through to the cancel case; cancel only
            // rebuilds the layout and saves nothing.
            switch (view.getId()) {
                case R.id.ok:
                case R.id.navigation_bar_title_back:
                    saveLanguageSelection();
                    // notify parent screen
                    parentScreen.onEvent(19043480);
                case R.id.cancel:
                    onClose();
                    break;
            }
        }
        catch(Exception e) { ErrorLogger.log(e); }
    }

    /**
     * Add header row and list of languages
     */
    @Override
    public void run() {
        try {
            // The header row goes above the language rows.
            addRow(headerRow);
            addRow(adapter);

            refreshAdapter();
        }
        catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Rows of radio buttons
     */
    private class LanguageAdapter extends RecyclerView.Adapter<CollapsibleViewHolder>
            implements View.OnClickListener
    {
        @Override
        public int getItemCount() {
            return languageCount;
        }

        @Override
        public int getItemViewType(int position) {
            // Only the last row uses the bottom layout; e.g. with 5 languages, positions 0 to 3
            // are plain and 4 is the bottom row.
            if(position < languageCount-1) {
                return R.layout.ios_row_select_label;
            }
            else {
                return R.layout.ios_row_select_label_bottom;
            }
        }

        @Override
        public void onBindViewHolder(CollapsibleViewHolder holder, int position) {
            try {
                View row = holder.itemView;

                // assign row tag
                row.setId(position);

                // set icon, label, and name
                LocaleItem item = locales.get(position);

                // The check icon goes on the row whose tag equals selectedName; every other row is
                // unchecked.
                setCheckRow(row,
                        selectedName.equals(item.tag)
                                ? checkedIcon
                                : uncheckedIcon,
                        item.displayName);
            }
            catch(Exception e) {
                ErrorLogger.log(e);
            }
        }

        @Override
        public CollapsibleViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View row = inflateClickable(viewType, viewGroup, this);

            // Only the bottom row gets rounded corners.
            if(viewType == R.layout.ios_row_select_label_bottom) {
                setRowCornersAuto(row, viewType);
            }
            return new CollapsibleViewHolder(row);
        }

        @Override
        public void onClick(View view) {
            try {
                // The view id set in onBindViewHolder gives the tapped position.
                int position = view.getId();
                LocaleItem item = locales.get(position);

                // select language
                selectedTag = item.displayName;
                selectedName = item.tag;

                // refresh adapter
                notifyItemRangeChanged(0, languageCount, "");
                // refresh header to show current language
                setTextString(languageRow, R.id.label, selectedTag);
            }
            catch(Exception e) {
                ErrorLogger.log(e);
            }
        }
    }

    /**
     * Locale language tag and display name
     */
    private class LocaleItem {
        /**
         * tag is matched and saved; displayName is shown in the row and the header.
         */
        String tag, displayName;

        /**
         * Constructor
         * @param tag          Language tag
         * @param displayName  Language display name
         */
        public LocaleItem(String tag, String displayName) {
            this.tag = tag;
            this.displayName = displayName;
        }
    }
}
