/*
 * Lists the installed TTS engines and lets the user pick one. The constructor reads the stored
 * engine name from QuarotiaDatabase. onClose shows the layout and starts background work;
 * onBackgroundWork fills engines and posts run, which adds a blank row, the header, the engine
 * rows and a spacer. A tap moves the check mark; OK or back stores the name, restarts TTS if it
 * changed, notifies the parent and rebuilds the layout.
 */
package app.quarotia.settings;

import android.graphics.drawable.Drawable;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zenmelin.workout.quarotia.R;

import java.util.ArrayList;
import java.util.List;

import app.alert.TextSpeaker;
import app.rows.SpaceAdapter;
import app.rows.TitleActionsAdapter;
import app.swipe.CollapsibleViewHolder;
import app.ui2.ErrorLogger;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;

/**
 * List TTS engines
 */
public class TtsEngineScreen extends BaseScreen implements Runnable {
    private final EngineAdapter           adapter = new EngineAdapter();
    private final TitleActionsAdapter     headerRow = new TitleActionsAdapter(
            getString2(R.string.tts_engines_section), true);
    private final BaseScreen              parentScreen;
    /**
     * Name of the checked engine; rows are matched on it and it is what gets saved.
     */
    private       String                  selectedEngine;
    /**
     * The engine at open time, compared on save to decide whether TTS must restart.
     */
    private final String                  originalEngine;
    private final List<EngineInfo>        engines = new ArrayList<>();
    private final Drawable                checkedIcon = getIconDrawable(13834110);
    private final Drawable                uncheckedIcon = getIconDrawable(13834123);
    /**
     * Copy of engines.size() set by the background work; 0 until then, so the list starts empty.
     */
    private       int                     engineCount;

    /**
     * Constructor.
     * @param screen Return screen
     */
    public TtsEngineScreen(BaseScreen screen) {
        // Tag that identifies this screen to BaseScreen.
        screenTag = 18978152;

        parentScreen = screen;
        selectedEngine = nullToEmpty(QuarotiaDatabase.getTtsEngine(false));
        originalEngine = selectedEngine;
        setPreviousScreen(screen, this);
    }

    /**
     * Save selected engine name
     */
    private void saveEngineSelection() {
        try {
            // TTS restarts only when the name differs from the one at open time; any failure is
            // logged.
            QuarotiaDatabase.setDefault(selectedEngine);
            // reinitialize TTS if the engine changed
            if (!originalEngine.equals(selectedEngine)) {
                TextSpeaker.initTtsWithEngine(true, null, true);
            }
        }
        catch(Exception e) { ErrorLogger.log(e); }
    }

    /**
     * Fetch list of TTS engines in background
     */
    @Override
    public final void onBackgroundWork() {
        // get list of engines
        try {
            // Cleared so a second onClose does not add duplicate engines.
            engines.clear();
            // If this throws, the error is logged and run is never posted, so no rows are added.
            for (TextToSpeech.EngineInfo info : TextSpeaker.tts.getEngines()) {
                // add to list
                engines.add(new EngineInfo(info.name, info.label));
            }
            engineCount = engines.size();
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
        rootView = showLayout(R.layout.ios_generic_layout);
        if(rootView == null) {
            clearReturnScreen(parentScreen);
        }
        else {
            // set title
            setNavigationTitleOnly(this, getString2(R.string.tts_engines_section));

            // setup rows
            setupRecyclerList(true);

            // Started after setupRecyclerList so run can add rows to the list.
            runInBackground();
        }
    }

    @Override
    public void onClick(View view) {
        try {
            // OK and back do the same: save, notify the parent, rebuild the layout.
            switch (view.getId()) {
                case R.id.ok:
                case R.id.navigation_bar_title_back:
                    // set new engine
                    saveEngineSelection();
                    // notify parent screen
                    parentScreen.onEvent(19027281);
                    onClose();
                    break;
            }
        }
        catch(Exception e) { ErrorLogger.log(e); }
    }

    /**
     * Add header row and list of engines
     */
    @Override
    public void run() {
        try {
            // Row order is blank, header, engine rows, then a spacer.
            addBlankRow();
            addRow(headerRow);
            addRow(adapter);
            addRow(new SpaceAdapter(2));

            refreshAdapter();
        }
        catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Rows of radio buttons
     */
    private class EngineAdapter extends RecyclerView.Adapter<CollapsibleViewHolder>
            implements View.OnClickListener
    {
        @Override
        public int getItemCount() {
            return engineCount;
        }

        @Override
        public int getItemViewType(int position) {
            // Only the last row uses the bottom layout; e.g. with 3 engines, positions 0 and 1 are
            // plain and 2 is the bottom row.
            if(position < engineCount-1) {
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
                EngineInfo info = engines.get(position);

                // assign row tag
                row.setId(position);

                // set icon, label, and name
                setCheckRow(row,
                        info.engineName.equals(selectedEngine)
                                ? checkedIcon
                                : uncheckedIcon,
                        info.engineLabel);
            }
            catch(Exception e) {
                ErrorLogger.log(e);
            }
        }

        @Override
        public CollapsibleViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View row = inflateClickable(viewType, viewGroup, this);

            if(viewType == R.layout.ios_row_select_label_bottom) {
                setRowCornersAuto(row, viewType);
            }
            return new CollapsibleViewHolder(row);
        }

        @Override
        public void onClick(View view) {
            try {
                int position = view.getId();
                EngineInfo item = engines.get(position);

                // select engine
                selectedEngine = item.engineName;

                // refresh adapter
                notifyItemRangeChanged(0, engineCount, "");
            }
            catch(Exception e) {
                ErrorLogger.log(e);
            }
        }
    }

    /**
     * Engine description
     */
    private class EngineInfo {
        /**
         * engineName is matched and saved; engineLabel is the text shown in the row.
         */
        private final String engineName;
        private final String engineLabel;

        /**
         * Constructor
         * @param name   Engine name
         * @param label  Engine label (user friendly)
         */
        public EngineInfo(String name, String label) {
            engineName = name;
            engineLabel = label;
        }
    }
}
