package exercises.actions;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;
import com.zenmelin.workout.quarotia.QuarotiaSettings;
import com.zenmelin.workout.quarotia.WorkoutTimer;

import advanced.cycle.AdvancedUtils;
import advanced.cycle.QuarotiaPickerDialog;
import advanced.cycle.TtsSettingsFragment;

import app.alert.TextSpeaker;
import app.tts.events.ConfirmDeletionDialog;
import app.tts.events.LongKeyMap;
import app.tts.events.OkCancelDialog;
import app.tts.events.PagedInfoDialog;
import app.tts.events.ShadowDrawableBuilder;
import app.backup2.HowToFragment;
import app.ui2.ErrorLogger;
import app.ui2.PermissionUtil;
import app.ui2.SettingEntry;
import app.voice.VoiceEditorDialog;
import app.voice.VoiceStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Editor dialog for managing named exercise profiles (workout "Actions").
 * <p>
 * A profile contains a list of rows. Each row represents one cycle
 * and may include a short text hint, images and voice settings.
 * <p>
 * This class supports two persistence backends:
 * <ul>
 *   <li>Legacy: reads and writes the rows through {@link QuarotiaDatabase}</li>
 *   <li>Modern: stores the rows via {@link ActionStorage} and the row images
 *       via {@link ActionCache}</li>
 * </ul>
 */
public class ActionEditorDialog extends BaseScreen implements
        AdapterView.OnItemClickListener,
        AdapterView.OnItemSelectedListener,
        QuarotiaPickerDialog.NumberPickedListener,
        OkCancelDialog.OkCancelListener,
        LongKeyMap.ValueAcceptor {

    private View               editButton;      // "Edit hint/profile" button next to spinner.
    private ViewGroup          rowContainer;    // Container that holds all ActionRow views.
    private int                lastMode;        // Last seen mode, used to detect mode switches.
    /**
     * This id is resolved by name in loadRowsFromDb and used only by the legacy database calls.
     */
    private int                profileId = -1;  // Current legacy profile ID (valid when QuarotiaDatabase.legacyMode == true), -1 when none
    ActionRow[]                rows;            // Current set rows for the edited profile.

    /**
     * Row view model that binds UI (hint text, images, voice controls) to a specific
     * cycle position in the currently selected profile.
     */
    public class ActionRow implements View.OnClickListener {
        public String description;  // Displayed "hint" text; may be null/empty.
        public String note;         // Additional row value, swapped together with the description.
        public int index;           // 0-based row index used for array access.
        public int cycleNumber;     // 1-based cycle number used by storage.

        View rowView;
        TextView hintView;

        public ActionRow(int index) {
            this.index = index;
            this.cycleNumber = index + 1;
            rowView = inflater.inflate(R.layout.dialog_action_row_item, rowContainer, false);
            setClickListenerIds(rowView, this,
                    R.id.row_more, R.id.indicate_voice, R.id.cycle_hint, R.id.indicate_img);
            hintView = (TextView) rowView.findViewById(R.id.cycle_hint);
            String label = cycleLabel + " " + cycleNumber;
            setTextString(rowView, R.id.cycle_label, label);
            setTextString(rowView, R.id.cycle_hint, (description == null ? "" : description));
            // Odd rows get a light background to stripe the list.
            if (index % 2 == 1) {
                rowView.setBackgroundColor(0xfffafafa);
            }
            rowContainer.addView(rowView);
        }

        /** Build and show the detailed editor UI for this row (image strip + actions), or collapse it. */
        private void buildEditor() {
            try {
                View editableContainer = findViewGroup(rowView, R.id.editable_container);
                ViewGroup editableLayout = findViewGroup(editableContainer, R.id.row_editable_layout);

                // An empty editable layout means the editor is collapsed, so this call toggles the
                // editor open or closed.
                if (editableLayout.getChildCount() == 0) {
                    View child = inflateLayout(R.layout.dialog_action_row_item_editable, editableLayout, -1, null, this,
                            R.id.row_edit, R.id.row_up, R.id.row_down, R.id.record,  R.id.edit, R.id.row_pic);
                    child.setBackground(ShadowDrawableBuilder.defaultShadow());
                    setVisibilityAnimated(editableLayout, View.VISIBLE, R.anim.fade_in);
                    setTags(child, R.id.position, index,
                            // Attach the row position so dialogs know which row to update.
                            R.id.edit, R.id.record);
                    applyVisibilityIds(View.VISIBLE, editableContainer, R.id.image_layout);
                    LinearLayout imageLayout = (LinearLayout) editableContainer.findViewById(R.id.image_layout);
                    addImageThumbnails(imageLayout, this, cache.getImagePaths(profileName, cycleNumber));
                    // The record button is hidden when no app handles RECORD_SOUND_ACTION, as
                    // checked in the constructor.
                    if (!hasRecorder)
                        applyVisibilityIds(View.GONE, child, R.id.record);
                } else {
                    // Collapse the editor to return to the compact row view.
                    editableLayout.removeAllViews();
                    setVisibilityAnimated(editableLayout, View.INVISIBLE, R.anim.fade_out_fast);
                    applyVisibilityIds(View.GONE, editableContainer, R.id.image_layout);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

        // Opens the editor UI if it is not shown yet.
        private void ensureEditor() {
            View editableContainer = findViewGroup(rowView, R.id.editable_container);
            ViewGroup editableLayout = findViewGroup(editableContainer, R.id.row_editable_layout);
            if (editableLayout != null && editableLayout.getChildCount() == 0) {
                buildEditor();
            }
        }

        /** Remove the editor UI and image strip. */
        public final void clearEditor() {
            try {
                View editableContainer = findViewGroup(rowView, R.id.editable_container);
                ViewGroup editableLayout = findViewGroup(editableContainer, R.id.row_editable_layout);
                editableLayout.removeAllViews();

                ViewGroup imageLayout = (ViewGroup) editableContainer.findViewById(R.id.image_layout);
                imageLayout.removeAllViews();
            } catch(Exception e){
                ErrorLogger.log(e);
            }
        }

        /**
         * Stores the image path for this row when it is a valid image and refreshes
         * the image strip + indicators.
         */
        public void saveImage(File file) {
            try {
                if (isValidImage(file.getAbsolutePath())) {
                    cache.setImagePath(profileName, cycleNumber, file.getAbsolutePath());

                    refreshImages();
                    updateVoiceIndicator();
                }
            } catch(Exception e) {
                ErrorLogger.log(e);
            }
        }

        /** Refresh image thumbnails or rebuild editor UI on demand. */
        public final void refreshImages() {
            try {
                View editableContainer = findViewGroup(rowView, R.id.editable_container);
                ViewGroup editableLayout = findViewGroup(editableContainer, R.id.row_editable_layout);
                //Ensure ui created
                if (editableLayout.getChildCount() == 0) {
                    buildEditor();
                } else { // Only update image strip
                    LinearLayout imageLayout = (LinearLayout) editableContainer.findViewById(R.id.image_layout);
                    addImageThumbnails(imageLayout, this, cache.getImagePaths(profileName, cycleNumber));
                }
                updateImageIndicator();
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

        /** Binds row display values */
        public final void setValues(String description, String note) {
            this.description = description;
            this.note = note;
            refreshView();
        }

        /** Updates the displayed hint text for this row; a cleared hint is also cleared in the database. */
        public final void setHint(String text) {
            description = text;
            setTextString(rowView, R.id.cycle_hint, (text == null) ? "" : text);
            // Only a null hint clears the stored text; an empty string is shown but not written.
            if (text == null) {
                QuarotiaDatabase.saveOptionalText(profileId, cycleNumber, "");
            }
        }

        /** Called when an image was selected for this row. */
        public final void setImage(File file) {
            // Legacy mode appends the image path to the row's database note; the modern mode
            // stores it in the cache, and only if it is a valid image.
            if (QuarotiaDatabase.legacyMode) {
                QuarotiaDatabase.appendNote(profileId, cycleNumber, file.getAbsolutePath());
                refreshImages();
                updateVoiceIndicator();
            } else {
                saveImage(file);
            }
        }

        // Refreshes text and indicators to match current runtime state.
        public final void refreshView() {
            try {
                hintView.setText((description == null) ? "" : description);
                updateVoiceIndicator();
                // Rows are hidden, not removed, when no profile is selected.
                rowView.setVisibility((profileName == null ? View.INVISIBLE : View.VISIBLE));
            } catch(Exception e){
                ErrorLogger.log(e);
            }
        }

        public final void updateImageIndicator() {
            if (QuarotiaDatabase.legacyMode) {
                // A legacy note marks the row as having images and sets imagesChanged, which
                // loadRows uses to request the storage permission.
                if (QuarotiaDatabase.getNoteRaw(profileId, cycleNumber) != null) {
                    imagesChanged = true;
                    applyVisibilityIds(View.VISIBLE, rowView, R.id.indicate_img);
                } else {
                    applyVisibilityIds(View.GONE, rowView, R.id.indicate_img);
                }
            } else {
                if (cache.hasImage(profileName, cycleNumber)) {
                    applyVisibilityIds(View.VISIBLE, rowView, R.id.indicate_img);
                } else {
                    applyVisibilityIds(View.GONE, rowView, R.id.indicate_img);
                }
            }
        }

        /** Updates the image indicator and the "has voice settings" indicator icon for this row. */
        public final void updateVoiceIndicator() {
            updateImageIndicator();
            SettingEntry e = VoiceStore.loadSetting(profileName, cycleNumber);
            if (e != null && e.selected) {
                applyVisibilityIds(View.VISIBLE, rowView, R.id.indicate_voice);
            } else {
                applyVisibilityIds(View.GONE, rowView, R.id.indicate_voice);
            }
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.record || id == R.id.indicate_voice) {
                // Without the media permissions, the request is remembered as 2. The permission
                // event does not reopen the voice editor, so the user taps again.
                if (PermissionUtil.hasAllMediaPermissions()) {
                    new VoiceEditorDialog(ActionEditorDialog.this, this).onClose();
                } else {
                    pendingRequest = 2;
                    PermissionUtil.requestMediaPermissions(screenTag);
                }
            } else if (id == R.id.edit || id == R.id.cycle_hint) {
                if (profileName != null)
                    new ActionEditorDialog2(ActionEditorDialog.this, index, profileName).onClose();
            } else if (id == R.id.row_more) {
                buildEditor();
            } else if (id == R.id.row_up) {
                moveRow(index, true);
            } else if (id == R.id.row_down) {
                moveRow(index, false);
            } else if (id == R.id.row_pic) {
                // The row is remembered before the picker opens, because the result arrives later
                // through onEvent.
                pendingRow = this;
                if (PermissionUtil.hasStoragePermissions()) {
                    BaseScreen.openDocumentPicker("image/*", ActionEditorDialog.this.screenTag);
                } else {
                    pendingRequest = 1;
                    PermissionUtil.requestStorage(screenTag);
                }
            } else if (id == R.id.indicate_img) {
                ensureEditor();
            } else {
                showRowMenu(v, this);
            }
        }
    }

    final String cycleLabel;
    Spinner profileSpinner;

    List<String> profiles = new ArrayList<String>();
    ArrayAdapter<String> profileAdapter;


    private final EntryEditorTask addHandler = new EntryEditorTask(this);
    private final ActionStorage store;// Storage for non-legacy profiles.
    private final ActionCache cache;  // Storage for row images.
    private int currentMode = 1;                   // Current cycle mode (e.g., "All" vs specific cycle).
    private boolean hasRecorder;                  // True when a recording intent is available on this device.
    private boolean imagesChanged = false;        // Set when a row has an image; triggers a one-time storage permission request.
    private boolean firstLoad = true;
    private int pendingRequest = -1;  // -1: none, 1: image picker, 2: voice recording
    public String profileName;
    int selectedIndex;
    private ActionRow pendingRow;


    public ActionEditorDialog() {
        store = new ActionStorage();
        cache = new ActionCache();
        cycleLabel = activity.getString(R.string.cycle);
        screenTag = 3582449;
        try {
            Intent intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
            hasRecorder = (intent.resolveActivity(activity.getPackageManager()) != null);
        } catch(Exception e) {
            hasRecorder = false;
            ErrorLogger.log(e);
        }
    }

    // Selects the spinner entry matching the stored hint profile and loads its rows.
    private void restoreSelection() {
        String hint = AdvancedUtils.getHint(currentMode);
        int index = 0;
        if (hint != null) {
            // The search runs from the end of the list, so if a name appears twice the later entry
            // wins. When nothing matches, the placeholder entry 0 is selected and loadRows still
            // runs with the unmatched hint.
            for (int k = profiles.size() - 1; k >= 0; k--) {
                if (hint.equals(profiles.get(k))) {
                    index = k;
                    selectedIndex = index;
                    profileSpinner.setSelection(index);
                    loadRows(hint);
                    return;
                }
            }
        }
        selectedIndex = 0;
        profileSpinner.setSelection(0);
        loadRows(hint);
    }

    // Clears the selected hint profile while in mode 0.
    private void resetProfile() {
        if (currentMode == 0) {
            if (QuarotiaDatabase.legacyMode)
                QuarotiaDatabase.resetRounds();
            profileName = null;

            WorkoutTimer.soundDir = null;
            WorkoutTimer.currentSettings().remove("hint_profile");
            AdvancedUtils.clearHintProfile();
        }
    }

    private void refreshSpinner() {
        int index = 0;
        if (QuarotiaDatabase.legacyMode) {
            index = fillProfileList(profiles);
        } else {
            index = store.findSelection(profiles);
        }
        profileAdapter = new ArrayAdapter<String>(activity, R.layout.spinner_item, profiles);
        profileAdapter.setDropDownViewResource(R.layout.spinner_layout);
        profileSpinner.setAdapter(profileAdapter);
        // Index 0 is the placeholder entry, so the edit button only appears when a real profile is
        // preselected.
        if (index != 0) { // Selects currently selected profile
            profileSpinner.setSelection(index);
            editButton.setVisibility(View.VISIBLE);
        } else {
            editButton.setVisibility(View.GONE);
        }
    }

    /**
     * LEGACY: Loads row hints for a profile from QuarotiaDatabase into the given array.
     */
    private void loadRowsFromDb(String profileName, ActionRow[] target) {
        try {
            if (profileName != null) {
                Cursor c = QuarotiaDatabase.queryNames();
                if (c != null) {
                    // profileId is reset before the search, so a name that is not in the cursor
                    // leaves it at -1 and skips the hint loading below.
                    profileId = -1; // stays -1 if profileName is not found
                    while (c.moveToNext()) {
                        if (profileName.equals(c.getString(1)))  {
                            profileId = c.getInt(0);
                            break;
                        }
                    }
                    c.close();

                    if (profileId != -1) {
                        // Database cycle numbers are 1-based, so the first row reads cycle 1.
                        // Example: with three rows, the cycles read are 1, 2 and 3.
                        int k = 1;
                        for (ActionRow row : target)  {
                            row.description = QuarotiaDatabase.getNameOfSet(profileId, k++);
                        }
                    }
                }
            }
        } catch(Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Loads row hints and brings UI up to date (thumbnails/voice/indicators).
     * <p>
     * Note: This method supports both backends by either delegating to
     * {@link #store} and {@link VoiceStore} (modern) or {@link #loadRowsFromDb(String, ActionRow[])}
     * (legacy).
     */
    private void loadRows(String profile) {
        try {
            // Every row's description is blanked before loading, so a row the backend does not
            // fill (or a null profile) shows an empty hint instead of the previous profile's text.
            final ActionRow[] array = rows;
            for (ActionRow row : array) {
                row.description = "";
            }
            if (profile != null) {
                if (QuarotiaDatabase.legacyMode) {
                    loadRowsFromDb(profile, rows);
                } else {
                    store.loadRows(profile, rows);
                    VoiceStore.loadVoiceFiles(profile, rows);
                }

                for (ActionRow row : rows)  {
                    row.updateVoiceIndicator();
                }
            }
            refreshRows();

            // The storage permission request runs at most once per dialog instance: firstLoad is
            // cleared here and never set back to true. It only fires if a legacy row reported an
            // image through updateImageIndicator.
            if (imagesChanged && firstLoad) {
                firstLoad = false;
                PermissionUtil.requestStoragePermissions(screenTag);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /** Returns true when neighbouring cycles use different pages (legacy) or the settings differ from the saved ones. */
    private boolean hasSavedProfiles() {
        if (QuarotiaDatabase.legacyMode) {
            try {
                int maxSet = QuarotiaDatabase.getMaxSets();
                if (maxSet > 1) {
                    for (int i = 1; i < maxSet; i++) {
                        int current = QuarotiaDatabase.getCurrentPage(i);
                        if (current != QuarotiaDatabase.getCurrentPage(i + 1)) {
                            return true;
                        }
                    }
                }
            } catch(Exception e) {
                ErrorLogger.log(e);
            }
            return false;
        } else {
            return AdvancedUtils.differsFromSaved(false, true, false);
        }
    }

    /**
     * Fills the spinner list with saved DB profiles.
     *
     * @return index of the spinner entry which matches the page of the first cycle; defaults to 0
     */
    private static int fillProfileList(List<String> profiles) {
        profiles.clear();
        int index = 0;
        try {
            Cursor c = QuarotiaDatabase.queryNames();
            if (c != null) {
                // Entry 0 is always the "-" placeholder, so database profiles start at index 1.
                // The returned index is therefore 0 only when no profile's id matches the page of
                // cycle 1.
                profiles.add("-");
                index = 0;
                int current = QuarotiaDatabase.getCurrentPage(1);
                int k = 1;
                while (c.moveToNext()) {
                    int id = c.getInt(0);
                    profiles.add(c.getString(1));
                    if (current == id)
                        index = k;
                    k++;
                }
                c.close();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return index;
    }

    // Sets the same tag on each child view found by id; key -1 sets the plain tag.
    private static void setTags(final View parent, final int key, final Object tag, final int... ids) {
        try {
            // A key of -1 stores the tag with the plain setTag; any other value is passed to
            // setTag as the key.
            if (key == -1) {
                for (int id : ids) {
                    View child = parent.findViewById(id);
                    if (child != null)
                        child.setTag(tag);
                }
            } else {
                for (int id : ids) {
                    View child = parent.findViewById(id);
                    if (child != null)
                        child.setTag(key, tag);
                }
            }
        } catch(Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Handles permission results and image picker results.
     */
    @Override
    public void onEvent(final int event, final Object... args) {
        try {
            // Event 20235976 arrives after a permission request. Only a pending image request (1)
            // reopens the picker; a pending voice request (2) is just cleared.
            if (event == 20235976) {
                if (pendingRequest == 1) {
                    BaseScreen.openDocumentPicker("image/*", screenTag);
                }
                pendingRequest = -1;
            } else if (event == 10343473) {
                // The picked document is copied into the actions directory before use. The row
                // waiting in pendingRow receives that copy, and pendingRow is then cleared so a
                // later event cannot reach a stale row.
                File path = BaseScreen.copyUriToFileAndImport((Uri)args[0], "Actions", BaseScreen.getActionsDirectory());
                if (pendingRow != null) {
                    pendingRow.setImage(path);
                    pendingRow = null;
                }
            }
        } catch(Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Mode changed event handler.
     * <p>
     * When switching to mode 0 while the settings differ,
     * prompts the user to discard changes.
     */
    @Override
    public void onNumberPicked(int mode) {
        try {
            // Switching to mode 0 is blocked by a confirmation while cycles still differ. The mode
            // change then happens later in onConfirmed, not here.
            boolean locked = mode == 0 && hasSavedProfiles();

            if (locked) {
                new OkCancelDialog(getString2(R.string.discard_changes), this).onClose();
            } else {
                // Rows are rebuilt only on a real mode change, because the number of rows depends
                // on the mode. Clicking the same mode again keeps the existing row views and any
                // editors they have open.
                if (mode != lastMode) { // Ignore for same button clicked
                    if (mode != 0 && PagedInfoDialog.wasShown(1472825076016L)) {
                        PagedInfoDialog.showOnce(1472825076016L, R.string.empty, R.string.desc_my_exercise_multi_quarotia, R.drawable.info_exercose_multi_tabatas);
                    }
                    lastMode = mode;
                    rowContainer.removeAllViews();
                    // The old views are cleared above before the new rows are created, since each
                    // ActionRow constructor adds its own view to rowContainer.
                    rows = new ActionRow[AdvancedUtils.getCycleCount(mode)];
                    for (int k = 0; k < rows.length; k++) {
                        rows[k] = new ActionRow(k);
                    }
                }
                currentMode = mode;
                AdvancedUtils.setTabatasLabel(rootView, mode);
                restoreSelection();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /** OkCancelListener callback: resets the rounds and switches to mode 0 after the discard prompt was confirmed. */
    @Override
    public void onConfirmed(boolean ok) {
        if (ok) {
            try {
                // This runs only after the user confirms discarding. It resets the rounds, forces
                // mode 0 and reloads the selection for that mode.
                QuarotiaDatabase.resetRounds();
                currentMode = 0;
                setTextString(rootView, R.id.tabatas, getString2(R.string.all));
                AdvancedUtils.clearKeyAndSync(1471005156600L);
                restoreSelection();
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    }

    /** Deletes the currently selected profile (legacy or modern) and resets UI. */
    @Override
    public void accept(LongKeyMap map) {
        try {
            if (map.getKey() == 1533177138935L) {
                if (QuarotiaDatabase.legacyMode) {
                    // In legacy mode, deletion needs a resolved database id; -1 means no profile
                    // was found, so nothing is deleted.
                    if (profileId != -1) {
                        QuarotiaDatabase.deleteSet(profileId);
                        resetProfile();
                        profileId = -1;
                        fillProfileList(profiles);
                        profileSpinner.setSelection(0);
                    }
                } else {
                    // Index 0 is the placeholder, so there is never a profile to delete there.
                    if (selectedIndex > 0) {
                        String profile = profiles.get(selectedIndex);
                        File file = new File(ActionStorage.getActionsDirectory(), profile);
                        // listFiles returns null when the directory is missing; that case falls
                        // through to the outer catch and skips the remaining cleanup.
                        for(File f : file.listFiles()) {
                            f.delete();
                        }
                        file.delete();
                        file = new File(BaseScreen.getDirectory("hint_profiles"), profiles.get(selectedIndex));
                        file.delete();
                        cache.deleteProfile(profile);
                        resetProfile();

                        // The list entry is removed only after its files are deleted, because
                        // selectedIndex still points at it until this line. The selection is then
                        // reset to the placeholder.
                        profiles.remove(selectedIndex);
                        profileAdapter.notifyDataSetChanged();
                        selectedIndex = 0;
                        profileSpinner.setSelection(0);
                        try {
                            for (ActionRow row : rows) {
                                if (row != null)
                                    row.clearEditor();
                            }
                        } catch(Exception e) {
                            ErrorLogger.log(e);
                        }
                    }
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /** Shows a dialog for actions related to the clicked row. */
    public final void showRowMenu(View v, ActionRow row) {
        try {
            // The row menu reads both the plain tag and the position tag from the clicked view. A
            // view missing either tag throws, and the exception is logged instead of opening the
            // menu.
            new RowMenuDialog(cache, row, profileName, row.cycleNumber, v.getTag().toString(), Integer.valueOf(v.getTag(R.id.position).toString()), profileId).onClose();
        } catch(Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public final void onClose() {
        rootView = showLayout(R.layout.dialog_action);
        if (rootView != null) {
            setBackgroundById(rootView, R.id.apply_to_quarotia_layout, new ShadowDrawableBuilder(1, "757575", 6.0F).addLayer(6.0F, -1).build());

            editButton = rootView.findViewById(R.id.spinner_edit);
            editButton.setOnClickListener(new ProfileEditClickListener(this));
            setClickListenerIds(rootView, this, R.id.delete, com.google.android.gms.base.R.id.none, R.id.add, R.id.ok, R.id.tabatas, R.id.text_to_speach);
            profileSpinner = (Spinner) rootView.findViewById(R.id.spinner);
            profileSpinner.setOnItemSelectedListener(this);
            rowContainer = (ViewGroup) rootView.findViewById(R.id.row_container);
            // One row per cycle; every tabata has tabata 1's count until onNumberPicked rebuilds
            // the rows with the chosen tabata's cycle count.
            rows = new ActionRow[AdvancedUtils.getCycleCount(1)];
            for (int i = 0; i < rows.length; i++) {
                rows[i] = new ActionRow(i);
            }
            refreshSpinner();
            View v = activity.findViewById(R.id.question);  // How-To info
            if (v != null) {
                v.setVisibility(View.VISIBLE);
                v.setOnClickListener(this);
            }

            int mode;
            if (QuarotiaDatabase.legacyMode) {
                // In legacy mode the starting mode comes from whether the cycles differ. Otherwise
                // it comes from the stored flag 1471020717603, which the ok and spinner handlers
                // keep up to date.
                mode = hasSavedProfiles() ? 1 : 0;
            } else {
                boolean hidden = QuarotiaSettings.isAbsent(1471020717603L);
                mode = hidden ? 0 : 1;
            }
            lastMode = mode;
            currentMode = mode;
            AdvancedUtils.setTabatasLabel(rootView, currentMode);

            setBackgroundById(rootView, R.id.cardview, new ShadowDrawableBuilder(1, "757575", 6.0F).addLayer(6.0F, -1).build());
            setHeader(rootView, R.string.my_exercise, 0xff43a047);
            setTextAndDrawable(rootView, R.id.text_to_speach, -1, (QuarotiaDatabase.isSoundSetting(profileName) ? R.drawable.tts_on : R.drawable.tts_off), 1);
            if (TextSpeaker.isTtsDataMissing()) {
                applyVisibilityIds(View.GONE, rootView, R.id.text_to_speach);
            }
            PermissionUtil.requestStoragePermissions(screenTag);
        }
    }

    /** Adds image thumbnails into a container and wires click handling. */
    public final void addImageThumbnails(LinearLayout removeAll, View.OnClickListener clickListener, String... paths) {
        if (removeAll != null) {
            removeAll.removeAllViews();
            if (paths != null && paths.length > 0) {
                LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // One LayoutParams instance is shared by all the thumbnails in this strip.
                ll.leftMargin = 12;

                for (int i = 0; i < paths.length; i++) {
                    String path = paths[i];
                    if (path != null) {
                        try {
                            File file = new File(path);
                            if (file.exists()) {
                                ImageView img = new ImageView(activity);
                                img.setLayoutParams(ll);
                                img.setTag(path);
                                // The position tag is the index into paths, not the row index, so
                                // a path that is skipped still advances the position.
                                img.setTag(R.id.position, i);
                                img.setBackgroundResource(R.drawable.menu_state_new);
                                img.setOnClickListener(clickListener);
                                removeAll.addView(img);
                                // Thumbnails are added even without storage permission; only the
                                // bitmap loading waits, and a permission request is made instead.
                                if (PermissionUtil.hasStoragePermissions())
                                    loadScaledImageAsync(img, path, 96, 96);
                                else
                                    PermissionUtil.requestStorage(0);
                            }
                        } catch (Exception e) {
                            ErrorLogger.log(e);
                        }
                    }
                }
            }
        }
    }

    public final void refreshRows() {
        try {
            for (ActionRow row : rows)  {
                row.refreshView();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /** Swaps two rows up/down and persists the change (legacy swaps in the database, modern swaps voice settings and images). */
    public final void moveRow(int index, boolean up) {
        int idx2 = up ? index - 1 : index + 1;
        // A move past either end of the list is silently ignored. For example, row 0 moving up
        // gives idx2 = -1.
        if (idx2 >= 0 && idx2 < rows.length) {
            try {
                ActionRow r1 = rows[index];
                ActionRow r2 = rows[idx2];
                if (QuarotiaDatabase.legacyMode) {
                    // In legacy mode the swap happens in the database first, and both descriptions
                    // are read back afterwards. This makes the row text reflect the stored order
                    // rather than the in-memory one.
                    QuarotiaDatabase.swapOrder(profileId, r1.cycleNumber, r2.cycleNumber);
                    String t = QuarotiaDatabase.getNameOfSet(profileId, r1.cycleNumber);
                    r1.description = t;
                    t = QuarotiaDatabase.getNameOfSet(profileId, r2.cycleNumber);
                    r2.description = t;

                    r1.refreshView();
                    r2.refreshView();
                } else {
                    // Voice settings and images are swapped first under the two cycle numbers,
                    // so the marks that setValues redraws follow their text. The second row's
                    // values are saved before it is overwritten, so the swap needs no third row.
                    VoiceStore.swapSettings(profileName, r1.cycleNumber, r2.cycleNumber);
                    cache.swapRows(profileName, r1.cycleNumber, r2.cycleNumber);

                    String t = r2.description;
                    String n = r2.note;
                    r2.setValues(r1.description, r1.note);
                    r1.setValues(t, n);
                }
                // Both rows rebuild their image strips after either backend swap, because images
                // are looked up by cycle number and that cycle's content just changed.
                r1.refreshImages();
                r2.refreshImages();
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    }

    // Main dialog click handler.
    @Override
    public void onClick(View v) {
        if (screenId != -1) {
            int id = v.getId();
            if (id == R.id.add) {
                addHandler.addEntry();
            } else if (id == R.id.ok) {
                // Rows are saved only when a real profile is selected; the placeholder at index 0
                // has nothing to store.
                if (selectedIndex != 0) {
                    store.saveRows(currentMode, profileName, rows, profileId);
                }
                QuarotiaSettings.recordFlag(1471020717603L, AdvancedUtils.differsFromSaved(false, true, false));
                onClose();
            } else if (id == com.google.android.gms.base.R.id.none) {
                currentMode = 0;
                resetProfile();
                onClose();
            } else if (id == R.id.delete) {
                new ConfirmDeletionDialog(this).onClose();
            } else if (id == R.id.question) {
                new HowToFragment(R.drawable.exercise_howto).onClose();
            } else if (id == R.id.tabatas) {
                new QuarotiaPickerDialog(this, currentMode, true, 2).onClose();
            } else if (id == R.id.text_to_speach) {
                //Forces TTS setup
                String result = QuarotiaDatabase.getNameOrDefault(3, null);
                // If there is no stored TTS value, the TTS settings open before the sound setting
                // is toggled.
                if (result == null) {
                    new TtsSettingsFragment(this).onClose();
                }
                QuarotiaDatabase.setTimerEnabled(profileName, !QuarotiaDatabase.isSoundSetting(profileName));
                setTextAndDrawable(rootView, R.id.text_to_speach, -1, (QuarotiaDatabase.isSoundSetting(profileName) ? R.drawable.tts_on : R.drawable.tts_off), 1);
            }
        }
    }

    /** Opens the hint editor for the tapped entry. */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        if (profileName != null) {
            new ActionEditorDialog2(this, pos, profileName).onClose();
        }
    }

    /** Switches the active profile and refreshes rows. */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        selectedIndex = pos;
        // Choosing the placeholder clears the hint for the current mode. Note that resetProfile
        // clears the profile name only in mode 0.
        if (pos == 0) {
            resetProfile(); // Clears the profile name and hint in mode 0
            loadRows(null);
            editButton.setVisibility(View.GONE);
            if (QuarotiaDatabase.legacyMode) {
                profileId = -1;
                QuarotiaDatabase.setAllSets(currentMode, -1);
            }
            AdvancedUtils.setHint(currentMode, null);
            QuarotiaSettings.recordFlag(1471020717603L, AdvancedUtils.differsFromSaved(false, true, false));
        } else {
            profileName = profiles.get(pos);
            // selectedIndex equals pos here, so this loads the same name that was just stored in
            // profileName.
            loadRows(profiles.get(selectedIndex));
            editButton.setVisibility(View.VISIBLE);
            // Selecting a profile saves the rows right away with the current mode, so the choice
            // persists even without pressing ok.
            store.saveRows(currentMode, profileName, rows, profileId);
            QuarotiaSettings.recordFlag(1471020717603L, AdvancedUtils.differsFromSaved(false, true, false));

            if (QuarotiaDatabase.legacyMode) {
                setTextAndDrawable(rootView, R.id.text_to_speach, -1, (QuarotiaDatabase.isSoundSetting(profileName) ? R.drawable.tts_on : R.drawable.tts_off), 1);
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {}
}
