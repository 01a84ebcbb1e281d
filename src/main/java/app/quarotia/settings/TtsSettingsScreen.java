/*
 * Shows a settings screen with two tappable rows: the current speech engine and the current
 * language, under a title that names the step for the given mode. onClose inflates the generic
 * layout, sets a back-navigation title, then adds a blank row and the row adapter. If the layout
 * cannot be shown, it clears the return to the parent screen instead. Tapping a row opens
 * TtsEngineScreen or LanguageScreen with this screen as parent. Any event this screen receives
 * rebinds both rows, so they reread the stored engine and language.
 */
package app.quarotia.settings;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;

import app.rows.TitleAdapter;
import app.swipe.CollapsibleViewHolder;
import app.ui2.ErrorLogger;

public class TtsSettingsScreen extends BaseScreen {
    private final BaseScreen parentScreen;
    private final int speechMode;
    private final TitleAdapter header = new TitleAdapter(getString2(R.string.tts_engines_section) + " & " + getString2(R.string.language));
    private final SettingsAdapter rows = new SettingsAdapter();

    public TtsSettingsScreen(BaseScreen parent, int mode) {
        screenTag = 18946219;
        parentScreen = parent;
        speechMode = mode;
        setPreviousScreen(parent, this);
    }

    @Override
    public void onEvent(int actionId, Object ... args) {
        try {
            // Every event is handled the same way, whatever its id: positions 0 and 1 are the
            // engine row and the language row.
            rows.notifyItemChanged(0);
            rows.notifyItemChanged(1);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void onClose() {
        rootView = showLayout(R.layout.ios_generic_layout);
        if (rootView != null) {
            setNavigationTitleBack(this, null, getString2(R.string.text_to_speach) + " (" + QuarotiaDatabase.getStepName(speechMode) + ")");
            // The blank row is added before the adapter, so the adapter's rows sit below a spacer.
            setupRecyclerList(true);
            addBlankRow();
            addRow(rows);
            refreshAdapter();
        } else {
            // Reached when showLayout returns null.
            clearReturnScreen(parentScreen);
        }
    }

    @Override
    public void onClick(View view) {
        try {
            int id = view.getId();
            // Both the OK button and the back title run onClose, the same method that builds this
            // screen.
            if (id == R.id.ok || id == R.id.navigation_bar_title_back) {
                onClose();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    private class SettingsAdapter extends RecyclerView.Adapter<CollapsibleViewHolder> implements View.OnClickListener {
        private final int engineRowIndex = 0;
        private final int languageRowIndex = 1;

        @Override
        public void onBindViewHolder(CollapsibleViewHolder holder, int position) {
            try {
                View row = holder.itemView;
                // The row's view id is set to its adapter position, so onClick can tell which row
                // was tapped by comparing the id with the row indexes.
                row.setId(position);
                if (position == engineRowIndex) {
                    setLabelTextVisible(row, R.string.tts_engines_section, QuarotiaDatabase.getTtsEngine(true), true);
                    applyVisibilityOf(0, row, R.id.separator);
                } else if (position == languageRowIndex) {
                    setLabelTextVisible(row, R.string.language, QuarotiaDatabase.getLanguage(true), true);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

        @Override
        public CollapsibleViewHolder onCreateViewHolder(ViewGroup row, int position) {
            // The position argument here is really the view type from getItemViewType, which is a
            // layout resource id.
            View view = inflateRowWithTouch(position, row, this, true);
            setRowCornersAuto(view, position);
            return new CollapsibleViewHolder(view);
        }

        @Override
        public int getItemViewType(int position) {
            // View types are layout ids: the top row gets a top-corner layout and the bottom row
            // gets a bottom layout, so the two rows form one rounded group.
            if (position == engineRowIndex) {
                return R.layout.ios_row_label_text_action_corner_top;
            }
            if (position == languageRowIndex) {
                return R.layout.ios_row_label_text_action_bottom;
            }
            return R.layout.ios_row_space;
        }

        @Override
        public int getItemCount() {
            return 2;
        }

        @Override
        public void onClick(View view) {
            try {
                int id = view.getId();
                // View ids equal adapter positions, as set in onBindViewHolder.
                if (id == engineRowIndex) {
                    new TtsEngineScreen(TtsSettingsScreen.this).onClose();
                    return;
                }
                if (id == languageRowIndex) {
                    new LanguageScreen(TtsSettingsScreen.this).onClose();
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    }
}
