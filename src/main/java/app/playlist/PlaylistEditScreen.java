/*
 * Creates or edits a named playlist with a name field, a header row and a multi-select list of
 * every MediaStore music file, where the playlist's current tracks come checked. Tracks load in
 * onBackgroundWork only once a name exists, and run() on the handler then sets the header check
 * and redraws the list. Keyboard changes arrive through onEvent, which calls setEditing to toggle
 * the delete button, the ok button and the list count. Leaving through ok or back saves the name
 * with QuarotiaDatabase.saveOrCreate and the checked ids through PlaylistMusicDb, then tells the
 * parent. The delete action instead calls saveOrCreate with a null name.
 */
package app.playlist;

import android.database.Cursor;
import android.provider.MediaStore;
import android.view.View;

import app.rows.ActionRowAdapter;
import app.rows.ChoiceAdapter;
import app.rows.Slot;
import app.rows.TextEditAdapter;
import app.image.KeyboardHelper;
import app.ui2.ErrorLogger;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class PlaylistEditScreen  extends BaseScreen implements Runnable {

    private final BaseScreen parent;

    /**
     * -1 marks a new playlist, which makes the title read create instead of edit. savePlaylist
     * replaces it with the id that saveOrCreate returns.
     */
    private int playlistId;

    private String playlistName;
    /**
     * loading is set when a load starts and is not reset in this class. Once it is set, setEditing
     * does not start another load, although onClose still may.
     */
    private boolean hasName, loading = false;

    private final TextEditAdapter nameInput;
    private final ActionRowAdapter headerRow = new ActionRowAdapter(R.string.add_to_playlist, 3);
    private final ChoiceAdapter<Long> trackList = new ChoiceAdapter<>(this,null,null,false);

    private final KeyboardHelper footer = new KeyboardHelper(this);

    public PlaylistEditScreen(BaseScreen parent, String playlistName, int playlistId) {
        screenTag = 20171982;
        this.parent = parent;
        // nullToEmpty makes hasName false for both null and an empty name.
        String name = nullToEmpty(playlistName);
        this.playlistName = name;
        this.playlistId = playlistId;

        hasName = !name.isEmpty();
        // The header is checked when a title is present.
        headerRow.setChecked(hasName);

        nameInput = new TextEditAdapter(playlistName, getString2(R.string.playlist));
        // With no name yet, the keyboard opens at once so one can be typed.
        if(!hasName) nameInput.setKeyboardShown(true);

        trackList.disableSingleSelect();

        setPreviousScreen(parent, this);
    }

    private void closeEditor() {
        try {
            nameInput.setKeyboardShown(false);
            // The footer is unregistered before onClose, which registers it again on the new
            // rootView.
            footer.unregister();
            onClose();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public final void onLayerHidden() {
        footer.unregister();
        onClose();
    }

    @Override
    public void onBackgroundWork() {
        loading = true;
        try
        {
            String[] projection = {
                    MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.DATA,
                    MediaStore.Audio.Media.DISPLAY_NAME,
                    MediaStore.Audio.Media.DURATION,
            };

            String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0";

            Cursor cursor = activity.getContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    projection,
                    selection,
                    null,
                    null
            );

            trackList.clearItems();
            // Tracks already in the playlist are added directly and checked. The rest go through
            // the pending queue, which flushPending empties after the cursor is read.
            trackList.startPending();

            if(cursor != null)
            {
                Set<Long> playlistMediaIds = PlaylistMusicDb.loadMusicIds(playlistId);

                while(cursor.moveToNext())
                {
                    // Column 2 is TITLE and column 0 is _ID, following the projection order.
                    String name = cursor.getString(2);
                    long mediaId = cursor.getLong(0);

                    if (playlistMediaIds.contains(mediaId)) {
                        trackList.addItem(name,true,mediaId);
                    } else {
                        trackList.addPending(name,false,mediaId);
                    }
                }
                cursor.close();
                trackList.flushPending();
            }

            // Runs even when the cursor is null, so run() is still posted and the header reflects
            // an empty list.
            trackList.updateRange();
            handler.post(this);

        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void onEvent(int reason, Object... args) {
        switch (reason) {
            case 30748983:
                try {
                    // A hidden keyboard turns editing on; a shown keyboard turns it off.
                    setEditing(footer.isKeyboardHidden());
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
                break;
        }
    }

    @Override
    public void onClose() {
        rootView = showLayout(R.layout.ios_generic_layout);
        if (rootView != null) {
            footer.register(rootView);
            setNavigationTitleAction(this, getString2(playlistId != -1 ? R.string.edit : R.string.create), R.id.delete);
            setupRecyclerList(false);
            buildLayout();
            // For a new playlist the track list stays empty until a name is entered and setEditing
            // starts the load.
            if(hasName) runInBackground();
        } else {
            clearReturnScreen(parent);
        }
    }

    /**
     * True while the footer finds the keyboard hidden; when editing with a non-empty name, tracks
     * load if no load has started.
     */
    private void setEditing(boolean enabled) {
        try {
            hasName      = enabled;
            boolean disabled    = !enabled;
            boolean notEmpty    = true;
            setRightButton(this, !enabled, R.id.delete);
            nameInput.setFocusRequested(disabled);
            showIdsIf(enabled, rootView, R.id.ok);
            // Keyboard hidden with a non-empty name starts one load. Keyboard hidden with an empty
            // name leaves notEmpty false, so the header is unchecked and the list count is hidden.
            if (enabled && !nameInput.getText().isEmpty()) {
                if (!loading) runInBackground();
            } else {
                notEmpty = false;
            }
            headerRow.updateChecked(notEmpty,false);
            trackList.setCountVisible(notEmpty);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    private void buildLayout() {
        try {
            listAdapter = new androidx.recyclerview.widget.ConcatAdapter();
            addBlankRow();
            addRow(nameInput);
            addRow(null);
            addRow(headerRow);
            addRow(trackList);
            // The header starts unchecked here; run() or setEditing update it later.
            headerRow.updateChecked(false,false);
            refreshAdapter();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    private void savePlaylist() {
        try {
            playlistName = nullToEmpty(nameInput.getText());
            // An empty name saves nothing, neither the record nor any tracks.
            if (!playlistName.isEmpty()) {

                // Create or update the playlist record
                playlistId = QuarotiaDatabase.saveOrCreate(playlistName, playlistId);

                // Persist only the selected tracks
                // from the currently displayed list
                List<Long> selectedMusicIds = new ArrayList<>();

                // If the list was never loaded, getItems is empty and saveEntries receives no ids.
                // For example, with 2 of 5 slots checked, only those two ids are passed.
                for (Slot<Long> s : trackList.getItems()) {
                    if(s.flag) selectedMusicIds.add(s.getValue());
                }

                PlaylistMusicDb db = new PlaylistMusicDb();
                db.saveEntries(playlistId, selectedMusicIds, true);
                // The helper is opened for this one save and closed straight after.
                db.close();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void onClick(View view) {
        boolean close = false;
        int id = view.getId();
        if (id == R.id.ok || id == R.id.navigation_bar_title_back) {
            savePlaylist();
            // The parent is notified after the save and before the screen closes.
            parent.onEvent(30450455);
            close = true;
        } else if(id == R.id.delete) {
            showDeleteSheetForScreen(this);
        } else if (id == R.id.action_delete) {
            // A null name with the current id is the delete path.
            QuarotiaDatabase.saveOrCreate(null, playlistId);
            parent.onEvent(30450455);
            close = true;
        } else if(id == R.id.keyboard) {
            nameInput.setKeyboardShown(false);
        } else {
            // Any other clicked id closes the screen without saving.
            close = true;
        }
        if(close) closeEditor();
    }

    @Override
    public void run() {
        try {
            // The header is checked when at least one track row exists.
            headerRow.updateChecked(trackList.getSize() > 0, false);
            trackList.notifyDataSetChanged();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
}
