/*
 * Edits an existing playlist. It shows the playlist's name, a remove action guarded by a confirm
 * sheet, an entry that opens a new-playlist editor, and a checkable list of the playlist's tracks.
 * onClose shows the layout and calls runInBackground. onBackgroundWork loads ids from
 * PlaylistMusicDb into a fresh list, then posts to the handler to swap it into tracks, set
 * itemCount and call run() to add the rows. PlaylistAdapter draws the fixed rows placed by
 * allocateRow, and TrackSelectAdapter draws one row per track; both read the shared tracks list
 * and itemCount. Leaving through ok or back writes tracks back with saveMusicPlaylists and
 * notifies the parent, while confirming removal calls saveRowId with this playlist's id.
 */
package app.playlist;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.swipe.CollapsibleViewHolder;
import app.ui2.ErrorLogger;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;

import java.util.ArrayList;
import java.util.List;

public class PlaylistScreen extends BaseScreen implements Runnable {

    private final BaseScreen parent;

    private final String name;
    private final long playlistId;
    private final PlaylistMusicDb library;

    private final PlaylistAdapter adapter = new PlaylistAdapter();
    private final TrackSelectAdapter trackAdapter = new TrackSelectAdapter();
    private final List<PlaylistItem> tracks = new ArrayList<>();
    private final Drawable icon = getIconDrawable(6376843);

    /**
     * Set only inside the posted block, right after tracks is replaced. Both adapters count rows
     * from it.
     */
    private int itemCount;

    public PlaylistScreen(BaseScreen parent, String playlistName, long playlistId, PlaylistMusicDb library) {
        screenTag = 20171957;
        this.parent = parent;
        this.name = playlistName;
        this.playlistId = playlistId;
        this.library = library;
        setPreviousScreen(parent, this);
    }

    private void removeTracks() {
        try{

            // Hands over the whole tracks list, checked or not. Each PlaylistItem carries its own
            // selected state.
            library.saveMusicPlaylists(playlistId, tracks);

        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    // This runs on a background thread
    @Override
    public void onBackgroundWork() {
        try {

            // A new ConcatAdapter per load, so the run() posted below appends rows to an empty
            // adapter.
            listAdapter = new androidx.recyclerview.widget.ConcatAdapter();

            List<Integer> ids = library.getPlaylistIds(playlistId);
            // Tracks are filled into a new list from the library's id list; the shared list and
            // itemCount are replaced on the UI thread.
            final List<PlaylistItem> filled = new ArrayList<>();
            PlaylistItem.fillPlaylistItems(filled, ids, true);

            handler.post(() -> {
                tracks.clear();
                tracks.addAll(filled);
                itemCount = tracks.size();
                // Calling run() inside the posted block builds the rows only after the count has
                // changed.
                run();
            });
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void onEvent(int reason, Object... args) {
        switch (reason) {
            case 12258960:
                try{
                    // Only args[1] is read, and it must be a Long; an id of -1 is ignored.
                    // Otherwise that id is passed first and this playlistId goes in as a
                    // one-element list, after which the tracks reload.
                    long id = (Long)args[1];
                    if(id != -1) {
                        List<Long> playlistIds = new ArrayList<>();
                        playlistIds.add(playlistId);
                        library.saveEntries(id, playlistIds, true);
                        runInBackground();
                    }
                } catch (Exception e){
                    ErrorLogger.log(e);
                }
                break;
        }
    }

    @Override
    public void onClose() {
        rootView = showLayout(R.layout.ios_generic_layout);
        if (rootView != null) {
            setNavigationTitleOnly(this, getString2(R.string.edit));
            RecyclerView rv = rootView.findViewById(R.id.recyclerView);
            rv.setLayoutManager(new LinearLayoutManager(activity));
            setupRecyclerList(false);
            runInBackground();
        } else {
            clearReturnScreen(parent);
        }
    }

    @Override
    public void onClick(View view) {
        try {
            int id = view.getId();
            if(id == R.id.ok || id == R.id.navigation_bar_title_back)
            {
                // Tracks are saved before the parent event and the redisplay.
                removeTracks();
                parent.onEvent(30276372);
                onClose();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void run() {
        try {
            addBlankRow();
            addRow(adapter);
            addRow(trackAdapter);
            reloadList(true);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    private class PlaylistAdapter extends RecyclerView.Adapter<CollapsibleViewHolder> implements View.OnClickListener {
        private final String removeLabel = getString2(R.string.remove_from_library);
        /**
         * Grows as the row fields below call allocateRow in declaration order.
         */
        private int rowCount;
        /**
         * The fields get positions 0, 1, 3, 4, 6 and 7. Positions 2 and 5 are left as gaps, and
         * rowCount ends at 8.
         */
        private final int
                musicHeaderRow = allocateRow(0),
                nameRow = allocateRow(0),
                removeRow = allocateRow(1),
                removeNoteRow = allocateRow(0),
                addHeaderRow = allocateRow(1),
                newPlaylistRow = allocateRow(0);

        private final RemoveConfirmListener confirmListener = new RemoveConfirmListener();

        /**
         * y is the number of positions skipped before the new row. For removeRow, rowCount is 2
         * and y is 1, so it returns 3 and sets rowCount to 4.
         */
        private int allocateRow(int y){
            int r = rowCount + y;
            // increment
            rowCount = r + 1;
            return r;
        }

        @Override
        public void onBindViewHolder(@NonNull CollapsibleViewHolder h, int y) {
            try {

                View v = h.itemView;
                // The position becomes the view id, which onClick compares with the row fields.
                // Track rows use a separate listener, so their matching ids do not clash.
                v.setId(y);
                if(y == musicHeaderRow)
                {
                    setLabelText(v, R.string.music);
                }
                else if(y == nameRow)
                {
                    setRowLabelAction(v, name,false);
                }
                else if(y == removeRow)
                {
                    setLabelAndDesc(v, removeLabel);
                    setActionIconTinted(v, icon,-9079435);
                }
                else if(y == removeNoteRow)
                {
                    setLabelAndDesc(v, formatString(R.string.your_x_will_not_be_deleted_from_your_devices, getString2(R.string.music)));
                }
                else if(y == addHeaderRow)
                {
                    setLabelText(v, R.string.add_to_playlist);
                }
                else if(y == newPlaylistRow)
                {
                    setLabelAndDesc(v, formatString(R.string.new_playlist,getString2(R.string.playlist)));
                }

            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
        @NonNull
        @Override
        public CollapsibleViewHolder onCreateViewHolder(@NonNull ViewGroup p, int vt) {
            View v = inflateClickable(vt, p, this);

            if (vt == R.layout.ios_row_desc_small_corner_top ||
                    vt == R.layout.ios_row_label_text_action_bottom ||
                    vt == R.layout.ios_row_label_text_action_corner_top ||
                    vt == R.layout.ios_row_desc_small_corner_bottom) {
                setRowCornersAuto(v, vt);
            }

            if (vt == R.layout.ios_row_label_text_action_corner_top) {
                // Only the remove row gets touch feedback.
                setTouchFeedbackAll(v);
            }

            return new CollapsibleViewHolder(v);
        }
        @Override
        public int getItemCount()
        {
            // With any tracks loaded, the last position (newPlaylistRow at 7) is dropped, giving 7
            // rows. With none, all 8 rows show.
            return itemCount > 0 ? rowCount - 1 : rowCount;
        }
        @Override
        public int getItemViewType(int p) {
            if(p == musicHeaderRow || p == addHeaderRow)
            {
                return R.layout.ios_row_desc_small_corner_top;
            }
            else if(p == nameRow)
            {
                return R.layout.ios_row_label_text_action_bottom;
            }
            else if(p == removeRow)
            {
                return R.layout.ios_row_label_text_action_corner_top;
            }
            else if(p == removeNoteRow)
            {
                return R.layout.ios_row_desc_small_corner_bottom;
            }
            else if(p == newPlaylistRow)
            {
                return R.layout.ios_row_label_text_action_bottom;
            }
            else
            {
                // The gap positions 2 and 5 fall through to the spacer layout.
                return R.layout.ios_row_space;
            }
        }
        @Override
        public void onClick(View v) {
            try {
                int id = v.getId();
                if(id == removeRow)
                {
                    showOkSheet(rootView, getString2(R.string.note_notice),removeLabel + " ?", confirmListener);
                }
                else if(id == newPlaylistRow)
                {
                    // An empty name and -1 open the editor for a new playlist, with this screen as
                    // its parent.
                    new PlaylistEditScreen(PlaylistScreen.this, "", -1).onClose();
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

        private class RemoveConfirmListener implements View.OnClickListener{
            @Override
            public void onClick(View view) {
                try {
                    int id = view.getId();
                    // Only action_ok acts; any other button on the sheet does nothing here.
                    if (id == R.id.action_ok) {
                        QuarotiaDatabase.saveRowId(playlistId);
                        parent.onEvent(30276372);
                        onClose();
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        }
    }

    private class TrackSelectAdapter extends RecyclerView.Adapter<CollapsibleViewHolder> implements View.OnClickListener {
        private int bottomIndex;
        private final Drawable checkedIcon = getDrawable2(R.drawable.ios_row_check_on);
        private final Drawable uncheckedIcon = getDrawable2(R.drawable.ios_row_check_off);

        @Override
        public void onBindViewHolder(@NonNull CollapsibleViewHolder h, int y) {
            try {

                View v = h.itemView;
                PlaylistItem t = tracks.get(y);
                setCheckRow(v, t.selected ? checkedIcon : uncheckedIcon, t.title);
                v.setId(y);

            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
        @NonNull
        @Override
        public CollapsibleViewHolder onCreateViewHolder(@NonNull ViewGroup p, int vt) {
            View v = inflateClickable(vt, p, this);
            if (vt == R.layout.ios_row_select_label_bottom) {
                setRowCornersAuto(v, vt);
            }
            return new CollapsibleViewHolder(v);
        }
        @Override
        public int getItemCount() {
            // With itemCount 4, bottomIndex is 3: positions 0–2 use the plain layout and 3 the
            // bottom one. With itemCount 0, no rows show.
            bottomIndex = itemCount - 1;
            return itemCount;
        }
        @Override
        public int getItemViewType(int p) {
            return p < bottomIndex ? R.layout.ios_row_select_label : R.layout.ios_row_select_label_bottom;
        }
        @Override
        public void onClick(View v) {
            try {
                int i = v.getId();
                PlaylistItem t = tracks.get(i);
                t.selected = !t.selected;
                ImageView img = v.findViewById(R.id.check);
                // Swaps the icon in place instead of rebinding. The state lives in the
                // PlaylistItem, so a later bind shows the same icon.
                if (img != null) img.setImageDrawable(t.selected ? checkedIcon : uncheckedIcon);
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    }
}
