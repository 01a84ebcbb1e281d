/*
 * Shows a music list screen that loads music entries from the device media store, filters them by
 * the selected playlists and the saved excluded ids, and orders them by the rows saved for the
 * current program. The list is drawn through a ConcatAdapter of HeaderAdapter, the switch row,
 * SongAdapter and optional rows. The screen also drives a shared ExoPlayer: queued items carry
 * their media id as a tag, and the player callbacks map that tag back to a title and a highlighted
 * row. A reload builds the new list in onBackgroundWork, posts the replacement of songs and
 * songCount to the handler, and then run() rebuilds the adapters. Pressing OK or back writes the
 * current order to the program table in one transaction before the host screen is notified.
 */
package app.playlist;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;

import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;

import app.swipe.CollapsibleViewHolder;
import app.swipe.SwipeCallback;
import app.rows.ActionRowAdapter;
import app.rows.SpaceAdapter;
import app.rows.TitleActionsAdapter;
import app.image.TouchEffects;
import app.ui2.ErrorLogger;
import app.ui2.PermissionUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The screen is its own player listener, the Runnable that rebuilds the list after a reload, and
 * the listener for the switch row; the control buttons, row icons and the excluded row all send
 * their clicks to onClick below.
 */
public class MusicPlaylistScreen extends BaseScreen implements Player.Listener, Runnable, CompoundButton.OnCheckedChangeListener {

    /**
     * Tints for the note icon on the current song's row: the first while the player is playing,
     * the second while it is paused.
     */
    private static final int COLOR_PLAYING = -13318311;
    private static final int COLOR_PAUSED = -5329230;
    /**
     * Stored in screenTag, and passed as the request code for the audio document picker and for
     * the media permission request.
     */
    private static final int MUSIC_SCREEN_TAG = 20171936;

    private final BaseScreen hostActivity;
    private final ExoPlayer player;
    /**
     * Answers playlist membership while songs are filtered, is handed to PlaylistScreen when a row
     * opens, and is closed in the teardown branch of onClose().
     */
    private final PlaylistMusicDb selectionStore;
    private final Drawable playingIcon;
    private final SwipeCallback dragCallback;
    private final ItemTouchHelper itemTouchHelper;
    private final TitleActionsAdapter musicNewRow;
    private final ActionRowAdapter excludedRow;
    private final HeaderAdapter headerAdapter;
    private final SongAdapter songAdapter;
    /**
     * Changed only on the UI thread, in the posted reload. Its order is the display order, the
     * order of the playback queue and the order that saveQueue() writes.
     */
    private final List<SongItem> songs;

    /**
     * Equals songs.size() as of the last posted reload, and is the count SongAdapter reports.
     */
    private int songCount;
    /**
     * Stays -1 until a queued item's tag is read. Each row compares it with its own id to decide
     * whether to show the note icon.
     */
    private long playingSongId;
    private View separatorView;
    /**
     * The drag handle under the finger, kept so its alpha can be restored after a swap event.
     */
    private View draggedView;
    private ImageView playMusicButton;
    private String selectionLabel;
    private boolean isPlaying;
    private boolean isPaused;
    /**
     * While true, playAction builds a new queue on a worker thread instead of acting on the queue
     * already in the player.
     */
    private boolean queueEmpty;
    /**
     * True when the saved excluded-id set has entries; run() then appends the excluded-tracks row.
     */
    private boolean hasSelection;
    /**
     * State of the switch row; while false, the header rows, the song list and the playback
     * controls are hidden.
     */
    private boolean musicNewChecked;
    private boolean sortMode;
    private final int rowOffset;

    public MusicPlaylistScreen(BaseScreen screen) {
        headerAdapter = new HeaderAdapter();
        songAdapter = new SongAdapter();
        songs = new ArrayList<>();
        sortMode = false;
        dragCallback = new SwipeCallback(this);
        itemTouchHelper = new ItemTouchHelper(dragCallback);
        rowOffset = 0;
        selectionStore = new PlaylistMusicDb();
        selectionLabel = null;
        musicNewRow = new TitleActionsAdapter(getString2(R.string.music_new));
        excludedRow = new ActionRowAdapter(getString2(R.string.excluded), 2, 1);
        player = QuarotiaDatabase.getPlayer();
        playingIcon = getIconDrawable(R.drawable.ios_row_music_note);
        playingSongId = -1L;
        hasSelection = false;
        queueEmpty = true;
        screenTag = MUSIC_SCREEN_TAG;
        hostActivity = screen;
        // A player that is not playing is stopped and its queue is cleared, so the screen starts
        // with an empty queue. A player that is already playing keeps its queue, and that queue is
        // reused.
        isPlaying = player.isPlaying();
        isPaused = !isPlaying;
        if (!isPlaying) {
            stopPlayer();
        }
        try {
            // Computed again after stopPlayer() has forced it to true. A playing queue with items
            // leaves it false, so play, next and previous act on that queue.
            queueEmpty = player.getMediaItemCount() == 0;
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        musicNewRow.setActionListener(this);
        musicNewRow.setActions(0, 1);
        // The switch starts from the stored flag, and the same field is written back through
        // setSpeechEnabled on OK or back.
        musicNewChecked = QuarotiaDatabase.isRestEnabled();
        excludedRow.setClickListener(this, R.id.excluded);
        // Links this screen to the calling screen; the teardown branch of onClose() undoes this
        // with clearReturnScreen(hostActivity).
        setPreviousScreen(screen, this);
    }

    /**
     * Runs on the worker thread started by playAction. It collects the ids already queued and
     * builds items for the songs not yet queued, in list order. It then posts the adding of those
     * items and the mode: 0 prepares and plays, 1 skips to the next item, 2 skips to the previous
     * one. Example: the queue holds ids 7 and 9 and the songs are 7, 8 and 9, so only 8 is
     * appended.
     */
    private void startPlayback(final int mode) {
        try {
            // Cleared before the items are added, so a second press that arrives meanwhile acts on
            // the queue instead of building another one.
            queueEmpty = false;
            Set<Long> set = new HashSet<>();
            try {
                int count = player.getMediaItemCount();
                if (count > 0) {
                    for (int i = 0; i < count; i++) {
                        // Every queued item built by this screen stores its media id as a Long in
                        // the tag field, set through setTag(...) below. Items without a tag, or with a
                        // null id, are ignored.
                        MediaItem.LocalConfiguration tag = player.getMediaItemAt(i).localConfiguration;
                        if (tag != null) {
                            Long id = (Long) tag.tag;
                            if (id != null) {
                                set.add(id);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
            List<MediaItem> items = new ArrayList<>();
            for (SongItem song : songs) {
                try {
                    // A song whose id is already queued is skipped, so repeated calls do not add
                    // duplicates.
                    if (!set.contains(song.id)) {
                        MediaItem source = new MediaItem.Builder()
                                .setTag(Long.valueOf(song.id))
                                .setUri(song.path)
                                .build();
                        items.add(source);
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
            // Adding the items, preparing and seeking run in a posted Runnable on the handler
            // rather than on the calling worker thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        player.addMediaItems(items);
                        if (mode == 0) {
                            // The call order is setPlayWhenReady(false), then prepare(), then
                            // play(). play() sets playWhenReady back to true, so playback starts
                            // once the player is prepared.
                            player.setPlayWhenReady(false);
                            player.prepare();
                            player.play();
                        } else if (mode == 1) {
                            player.seekToNextMediaItem();
                        } else if (mode == 2) {
                            player.seekToPreviousMediaItem();
                        }
                        // Refreshes playingSongId and the title row from whatever item is current
                        // after the seek or the start.
                        updatePlayingTitle();
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                }
            });
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Two settings rows followed by a space row. Each bound row gets its position as its view id,
     * and onClick dispatches on that id.
     */
    private class HeaderAdapter extends RecyclerView.Adapter<CollapsibleViewHolder> implements View.OnClickListener {

        private final int labelPosition;
        private final int actionPosition;
        private int itemCount;

        private HeaderAdapter() {
            // This sets labelPosition = 0, actionPosition = 1 and itemCount = 2. getItemCount() adds one more
            // for the trailing space row, so the adapter has 3 rows.
            int id = 0 + 1;
            labelPosition = id - 1;
            actionPosition = id++;
            itemCount = id;
        }

        @Override
        public void onBindViewHolder(CollapsibleViewHolder holder, int position) {
            try {
                View itemView = holder.itemView;
                // While the switch is off, every header row is bound hidden through
                // setShown(false) instead of being removed, so the count stays at three.
                if (musicNewChecked) {
                    holder.setShown(true);
                    itemView.setId(position);
                    if (position == labelPosition) {
                        // Step positions that the label row summarizes. When all five are enabled
                        // the row shows the "all" string, when none are enabled it shows the
                        // "none" string, and otherwise it shows the enabled step names joined by
                        // ", ". Example: only positions 0 and 5 are enabled, so the text is those
                        // two names joined by a comma.
                        int[] indices = {0, 1, 2, 5, 6};
                        StringBuilder builder = new StringBuilder();
                        int enabledCount = 0;
                        for (int idx = 0; idx < indices.length; idx++) {
                            int pos = indices[idx];
                            if (QuarotiaDatabase.isEnabledTrue(pos)) {
                                if (enabledCount > 0) {
                                    builder.append(", ").append(QuarotiaDatabase.getStepName(pos));
                                } else {
                                    builder.append(QuarotiaDatabase.getStepName(pos));
                                }
                                enabledCount++;
                            }
                        }
                        String summary = enabledCount == 5 ? getString2(R.string.all) : enabledCount == 0 ? getString2(R.string.none) : builder.toString();
                        setLabelTextVisible(itemView, R.string.apply_to, summary, true);
                    } else if (position == actionPosition) {
                        // selectionLabel comes from loadSelectionLabel(), or from the "all songs"
                        // string when no specific playlist is selected.
                        setLabelTextVisible(itemView, R.string.playlist, selectionLabel, true);
                    }
                } else {
                    holder.setShown(false);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

        @Override
        public CollapsibleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflateClickable(viewType, parent, this);
            // The space row gets neither corners nor touch feedback. Only the top row makes its
            // separator visible.
            if (viewType != R.layout.ios_row_space) {
                setRowCornersAuto(view, viewType);
                if (viewType == R.layout.ios_row_label_text_action_corner_top) {
                    applyVisibilityOf(0, view, R.id.separator);
                }
                setTouchFeedbackAll(view);
            }
            return new CollapsibleViewHolder(view);
        }

        @Override
        public int getItemCount() {
            // The extra 1 is the trailing space row, which getItemViewType() returns for any
            // position other than the two header rows.
            return itemCount + 1;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == labelPosition) {
                return R.layout.ios_row_label_text_action_corner_top;
            }
            if (position == actionPosition) {
                return R.layout.ios_row_label_text_action_bottom;
            }
            return R.layout.ios_row_space;
        }

        /**
         * The view id is the position set during binding. Each target screen is opened by
         * constructing it and calling its onClose().
         */
        @Override
        public void onClick(View view) {
            try {
                int id = view.getId();
                if (id == labelPosition) {
                    new ApplySettingsScreen(MusicPlaylistScreen.this).onClose();
                } else if (id == actionPosition) {
                    new PlaylistEditor(MusicPlaylistScreen.this).onClose();
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    }

    /**
     * The song rows. In sort mode, the action icon becomes a drag handle and the rows do not take
     * clicks. Otherwise, a click opens the song's PlaylistScreen.
     */
    private class SongAdapter extends RecyclerView.Adapter<CollapsibleViewHolder> implements View.OnClickListener, View.OnTouchListener {
        private final Drawable reorderIcon = getDrawable2(R.drawable.ios_row_reorder);
        private final Drawable nextIcon = getDrawable2(R.drawable.ios_action_next);
        private final View.OnTouchListener touchListener = TouchEffects.getSharedListener();
        private int bottomIndex;

        @Override
        @SuppressLint("ClickableViewAccessibility")
        public void onBindViewHolder(CollapsibleViewHolder holder, int position) {
            try {
                View itemView = holder.itemView;
                SongItem song = songs.get(position);
                // onClick uses the row's position, stored as its view id, to index into songs.
                itemView.setId(position);
                setTextString(itemView, R.id.label, song.title);
                ImageView actionIcon = (ImageView) itemView.findViewById(R.id.action);
                if (sortMode) {
                    // Removing the row's click and touch listeners in sort mode leaves only the
                    // handle, which starts drags.
                    itemView.setOnClickListener(null);
                    itemView.setOnTouchListener(null);
                    actionIcon.setTag(holder);
                    actionIcon.setImageDrawable(reorderIcon);
                } else {
                    itemView.setOnClickListener(this);
                    itemView.setOnTouchListener(touchListener);
                    actionIcon.setImageDrawable(nextIcon);
                }
                ImageView playIcon = (ImageView) itemView.findViewById(R.id.row_icon);
                // Only the row whose id matches playingSongId shows the note icon. Its tint
                // depends on the isPlaying field, not on a query to the player.
                if (playingSongId == song.id) {
                    playIcon.setImageDrawable(playingIcon);
                    playIcon.setColorFilter(isPlaying ? COLOR_PLAYING : COLOR_PAUSED);
                    playIcon.setVisibility(View.VISIBLE);
                } else {
                    playIcon.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

        @Override
        public CollapsibleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The bottom-row layout gets corner style 3, matching the rounded end of the list.
            View view = inflateClickable(viewType, parent, this);
            if (viewType == R.layout.ios_row_icon_label_action_bottom) {
                setRowCorners(view, 3);
            }
            View iconView = view.findViewById(R.id.row_icon);
            if (iconView != null) {
                // A click on the row icon goes to the outer onClick, which toggles play and pause.
                iconView.setOnClickListener(MusicPlaylistScreen.this);
            }
            View actionView = view.findViewById(R.id.action);
            if (actionView != null) {
                // Only the action icon gets this adapter's onTouch, so drags start only from the
                // handle.
                actionView.setOnTouchListener(this);
            }
            return new CollapsibleViewHolder(view);
        }

        @Override
        public int getItemCount() {
            // bottomIndex is recomputed whenever the count is queried, so the last row always gets
            // the bottom layout. Example: with songCount 3, bottomIndex is 2, so rows 0 and 1 are
            // plain and row 2 is the bottom row. With a single song, that row is the bottom row.
            bottomIndex = songCount - 1;
            return songCount;
        }

        @Override
        public int getItemViewType(int position) {
            return position < bottomIndex ? R.layout.ios_row_icon_label_action : R.layout.ios_row_icon_label_action_bottom;
        }

        @Override
        public void onClick(View view) {
            try {
                int index = view.getId();
                // The id can be older than the current list after a reload, so the index is
                // checked against the list size first.
                if (index >= 0 && index < songs.size()) {
                    SongItem song = songs.get(index);
                    // The player is stopped and its queue cleared before the song's screen opens,
                    // so the next play here builds a fresh queue.
                    stopPlayer();
                    new PlaylistScreen(MusicPlaylistScreen.this, song.title, song.id, selectionStore).onClose();
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            try {
                // The codes are the MotionEvent constants: 0 is ACTION_DOWN, 1 is ACTION_UP and 3
                // is ACTION_CANCEL. The handle is dimmed while pressed.
                int action = event.getActionMasked();
                if (action == 0) {
                    view.setAlpha(0.5f);
                    if (sortMode) {
                        draggedView = view;
                        // The handle's tag holds the row's holder, set in onBindViewHolder() only while sortMode
                        // is on; outside sort mode no drag starts, so a stale tag is never read.
                        itemTouchHelper.startDrag((RecyclerView.ViewHolder) view.getTag());
                    }
                } else if (action == 1 || action == 3) {
                    view.setAlpha(1.0f);
                    draggedView = null;
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
            // Returning false leaves the event unconsumed, so the view's other handling still
            // runs.
            return false;
        }
    }

    /**
     * One media store entry. The selected flag marks that the song already matched a selected
     * playlist, and visible is cleared once the song has been placed by program order.
     */
    private class SongItem {
        long id;
        String title;
        String path;
        boolean selected;
        boolean visible = true;

        public SongItem(long songId, String songTitle, String songPath) {
            id = songId;
            title = songTitle;
            path = songPath;
        }

        /**
         * Swaps contents instead of list positions, so the list keeps the same objects and only
         * the two affected rows need rebinding.
         */
        public final void swapWith(SongItem other) {
            String tempTitle = other.title;
            long tempId = other.id;
            String tempPath = other.path;
            boolean tempSelected = other.selected;
            other.title = title;
            other.id = id;
            other.path = path;
            other.selected = selected;
            title = tempTitle;
            id = tempId;
            path = tempPath;
            selected = tempSelected;
        }
    }


    /**
     * Returns the active ids unchanged. As a side effect, it sets selectionLabel to the selected
     * playlist titles joined by ", ", or to an empty string when none are selected.
     */
    private List<Integer> loadSelectionLabel() {
        List<Integer> allIds = QuarotiaDatabase.getActiveIds();
        try {
            List<PlaylistItem> items = new ArrayList<>();
            PlaylistItem.fillPlaylistItems(items, allIds, false);
            selectionLabel = "";
            StringBuilder names = null;
            for (PlaylistItem item : items) {
                if (item.selected) {
                    if (names == null) {
                        names = new StringBuilder(item.title);
                    } else {
                        names.append(", ").append(item.title);
                    }
                }
            }
            if (names != null) {
                selectionLabel = names.toString();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return allIds;
    }

    /**
     * Reads the media id tag of the current item and updates playingSongId and the title text. If
     * there is no item, no tag or no id, both stay as they were.
     */
    private void updatePlayingTitle() {
        try {
            MediaItem item = player.getCurrentMediaItem();
            if (item != null) {
                MediaItem.LocalConfiguration tag = item.localConfiguration;
                if (tag != null) {
                    Long id = (Long) tag.tag;
                    if (id != null) {
                        playingSongId = id;
                        setTextString(rootView, R.id.playing_title, findTitle(id));
                    }
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Linear search of the current list. It returns an empty string when the id is not in that
     * list, for example after a reload has filtered the song out.
     */
    private String findTitle(long id) {
        for (SongItem song : songs) {
            if (song.id == id) {
                return song.title;
            }
        }
        return "";
    }

    /**
     * Stops playback through QuarotiaDatabase and empties the queue. It also resets the flags, so
     * the next play rebuilds the queue from songs and the button shows the play icon.
     */
    private void stopPlayer() {
        try {
            QuarotiaDatabase.stopPlayer();
            isPlaying = false;
            isPaused = true;
            player.clearMediaItems();
            queueEmpty = true;
            if (playMusicButton != null) {
                playMusicButton.setImageResource(R.drawable.ios_row_music_play);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Replaces the saved order for the current index with the current songs list, one row per song
     * with its id, path and title, in list order.
     */
    private void saveQueue() {
        try {
            SQLiteOpenHelper db = new ProgramMusicDb();
            SQLiteDatabase sqLiteDatabase = db.getWritableDatabase();
            int nameId = QuarotiaDatabase.getCurrentIndex();
            sqLiteDatabase.beginTransaction();
            try {
                // Only the rows for this index with c equal to 0 are deleted; rows with other c
                // values are kept.
                sqLiteDatabase.delete("t", "i=" + nameId + " and c=0", null);
                SQLiteStatement sqLiteStatement = sqLiteDatabase.compileStatement("INSERT INTO t (i, m, p, t, c) VALUES (?, ?, ?, ?, ?)");
                // The delete and all inserts share one transaction. If any insert fails,
                // endTransaction rolls back the whole save and the old rows stay.
                sqLiteStatement.bindLong(1, nameId);
                // Columns 1 and 5 are the same for every row, so they are bound once.
                // SQLiteStatement keeps its bindings across executeInsert calls until they are
                // cleared.
                sqLiteStatement.bindLong(5, 0L);
                for (SongItem song : songs) {
                    sqLiteStatement.bindLong(2, song.id);
                    sqLiteStatement.bindString(3, song.path);
                    sqLiteStatement.bindString(4, song.title);
                    sqLiteStatement.executeInsert();
                }
                sqLiteStatement.close();
                sqLiteDatabase.setTransactionSuccessful();
            } catch (Exception e) {
                ErrorLogger.log(e);
            } finally {
                sqLiteDatabase.endTransaction();
            }
            db.close();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * After clearRound(), it walks every set returned by querySets() and calls setPageRest for
     * each round id in that set.
     */
    private void removeStaleEntries() {
        try {
            QuarotiaDatabase.clearRound();
            Cursor cursor = QuarotiaDatabase.querySets();
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int setId = cursor.getInt(0);
                    Set<Integer> roundIds = QuarotiaDatabase.getSetIds(setId);
                    for (Integer roundId : roundIds) {
                        int id = roundId.intValue();
                        QuarotiaDatabase.setPageRest(id, setId);
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Queries the external audio store for music only. Entries with zero or negative duration and
     * ids in the saved excluded set are skipped. hasSelection records whether that set has any
     * entries.
     */
    private List<SongItem> queryMusicFiles() {
        Set<Long> excludedIds = QuarotiaDatabase.getSavedIds();
        hasSelection = excludedIds.size() > 0;
        List<SongItem> songList = new ArrayList<>();
        try {
            String[] projection = {"_id", "artist", "title", "_data", "_display_name", "duration"};
            Cursor cursor = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, "is_music != 0", null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    long duration = cursor.getLong(5);
                    if (duration > 0) {
                        long songId = cursor.getLong(0);
                        if (!excludedIds.contains(songId)) {
                            // Projection indices: 0 is the id, 2 is the title and 3 is the file
                            // path. The id is also the tag later stored on each queued item.
                            SongItem song = new SongItem(songId, cursor.getString(2), cursor.getString(3));
                            songList.add(song);
                        }
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return songList;
    }

    private void addControlRows() {
        try {
            ViewGroup container = rootView.findViewById(R.id.top_container);
            inflateAndAdd(R.layout.ios_row_space, container);
            View switchRow = inflateAndAdd(R.layout.ios_row_switch, container);
            setSwitchRowListener(switchRow, getString2(R.string.music_new), musicNewChecked, this);
            // Corner style 2 is used when the control row follows the switch, and style 1 when the
            // switch stands alone. onCheckedChanged applies the same rule later.
            setRowCorners(switchRow, musicNewChecked ? 2 : 1);
            separatorView = inflateAndAdd(R.layout.ios_row_separator, container);
            View controlRow = inflateAndAdd(R.layout.ios_music_control, container);
            setRowCorners(controlRow, 3);
            inflateAndAdd(R.layout.ios_row_space, container);
            // When the switch is off, the control row is removed from the layout but the separator
            // keeps its space.
            if (!musicNewChecked) {
                controlRow.setVisibility(View.GONE);
                separatorView.setVisibility(View.INVISIBLE);
            }
            playMusicButton = rootView.findViewById(R.id.play_music);
            // The button icon starts from isPlaying, which the constructor read from the player.
            playMusicButton.setImageResource(isPlaying ? R.drawable.ios_row_music_pause : R.drawable.ios_row_music_play);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * When showLayout returns a root view, the screen is built: title, controls, list, a reload,
     * click listeners and the player listener. When it returns null, the method tears down
     * instead: it clears a non-playing queue, unlinks the host screen and closes the playlist
     * store.
     */
    @Override
    public void onClose() {
        rootView = showLayout(R.layout.ios_generic_layout_container_top);
        if (rootView != null) {
            setNavigationTitleBack(this, getString2(R.string.music), QuarotiaDatabase.getNameSetting());
            setCenterBarColor(rootView, QuarotiaDatabase.getCurrentIndex());
            applyVisibilityOf(musicNewChecked ? 0 : 4, rootView, R.id.edit);
            addControlRows();
            setupRecyclerList(true);
            // Asks for a background reload; the list shows its contents once the posted
            // replacement runs run().
            runInBackground();
            setClickListenerIds(rootView, this, R.id.play_music, R.id.play_next, R.id.play_previous);
            player.addListener(this);
        } else {
            try {
                if (!player.isPlaying()) {
                    player.clearMediaItems();
                    player.setPlayWhenReady(false);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
            clearReturnScreen(hostActivity);
            try {
                selectionStore.close();
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    }

    /**
     * Dispatches on event ids. Ids not listed here do nothing.
     */
    @Override
    public void onEvent(int eventId, Object... args) {
        try {
            if (eventId == 12428988) {
                // This event stops the player and resets the program table before reloading, so
                // the list is rebuilt without the saved order.
                stopPlayer();
                ProgramMusicDb.resetProgram();
                runInBackground();
                return;
            }
            if (eventId == 30450455 || eventId == 20235976 || eventId == 30276372 || eventId == 30345912) {
                runInBackground();
                return;
            }
            if (eventId == 12336034) {
                // Swap two songs after a drag in sort mode
                int from = ((Integer) args[0]).intValue();
                int to = ((Integer) args[1]).intValue();
                try {
                    int size = songs.size();
                    // Both indices must be in range; otherwise nothing is swapped. Notifying with
                    // a payload rebinds only the two changed rows.
                    if (from >= 0 && to >= 0 && from < size && to < size) {
                        SongItem songFrom = songs.get(from);
                        SongItem songTo = songs.get(to);
                        songFrom.swapWith(songTo);
                        songAdapter.notifyItemChanged(from, "");
                        songAdapter.notifyItemChanged(to, "");
                    }
                    // Restores the handle that was dimmed on touch-down, since the drag may end
                    // without an up event reaching the handle.
                    if (draggedView != null) {
                        draggedView.setAlpha(1.0f);
                    }
                    return;
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    return;
                }
            }
            if (eventId == 27852087) {
                // Rebinds only the label row, so the apply-to summary is read again.
                headerAdapter.notifyItemChanged(headerAdapter.labelPosition, "");
                return;
            }
            if (eventId == 10343473) {
                // A picked audio file without a media id: have "raw:" paths scanned, then reload
                Uri uri = (Uri) args[0];
                // Stays -1 when parseId throws.
                long mediaId = -1L;
                try {
                    mediaId = ContentUris.parseId(uri);
                } catch (Exception ignored) {}
                if (mediaId == -1L) {
                    String path = uri.getLastPathSegment();
                    if (path == null) {
                        return;
                    }
                    // When the last segment starts with "raw:", the text after its last colon is
                    // treated as a file path. If that file exists, a media scan broadcast is sent
                    // for it and a reload is scheduled 1000 ms later.
                    int colonIndex = path.lastIndexOf(":");
                    if (colonIndex != -1) {
                        if (path.startsWith("raw:")) {
                            File file = new File(path.substring(colonIndex + 1));
                            if (file.exists()) {
                                Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                                intent.setData(Uri.fromFile(file));
                                activity.sendBroadcast(intent);
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        runInBackground();
                                    }
                                }, 1000L);
                            }
                            return;
                        }
                        path.startsWith("msf:");
                    }
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Builds the list in three steps. First it picks songs: all of them when there is no selection
     * or the first id is Integer.MAX_VALUE, otherwise the songs in any selected playlist. Next it
     * places songs found in the program table first, in that table's row order. Then it appends
     * the remaining matched songs in media store order. Example: matched songs 5, 6 and 7 with
     * program rows 7 and 5 give the order 7, 5, 6.
     */
    @Override
    public void onBackgroundWork() {
        try {
            System.currentTimeMillis();
            List<SongItem> newSongs = new ArrayList<>();
            List<Integer> selectedIds = loadSelectionLabel();
            List<SongItem> matchedSongs = new ArrayList<>();
            List<SongItem> queriedSongs = queryMusicFiles();
            if (selectedIds.size() == 0 || selectedIds.get(0).intValue() == Integer.MAX_VALUE) {
                matchedSongs.addAll(queriedSongs);
                selectionLabel = getStringFormat(R.string.all_x, R.string.songs);
            } else {
                for (Integer selectionId : selectedIds) {
                    long sId = selectionId.intValue();
                    for (SongItem song : queriedSongs) {
                        // Checking selected first means a song in several selected playlists is
                        // matched and added only once.
                        if (!song.selected) {
                            song.selected = selectionStore.isInPlaylist(sId, song.id);
                            if (song.selected) {
                                matchedSongs.add(song);
                            }
                        }
                    }
                }
            }
            ProgramMusicDb programDb = new ProgramMusicDb();
            Cursor programCursor = programDb.getProgramRows();
            if (programCursor != null) {
                while (programCursor.moveToNext()) {
                    long programSongId = programCursor.getLong(0);
                    for (SongItem song : matchedSongs) {
                        if (programSongId == song.id) {
                            // Cleared so the final pass below does not append the song a second
                            // time.
                            song.visible = false;
                            newSongs.add(song);
                            break;
                        }
                    }
                }
                programCursor.close();
            }
            for (SongItem song : matchedSongs) {
                if (song.visible) {
                    newSongs.add(song);
                }
            }
            programDb.close();
            // songs and songCount are replaced together on the UI thread once the new list is fully
            // built, and SongAdapter.getItemCount() reads songCount rather than songs.size().
            // List rebuilding and view changes are posted to the handler, because this method runs
            // off the UI thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    songs.clear();
                    songs.addAll(newSongs);
                    songCount = songs.size();
                    MusicPlaylistScreen.this.run();
                }
            });
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Rebuilds the ConcatAdapter from scratch on each call: header, switch row and songs, then an
     * empty-state row when there are no songs and the excluded row when hasSelection is set, then
     * a closing space row.
     */
    @Override
    public void run() {
        try {
            listAdapter = new ConcatAdapter();
            if (musicNewChecked) {
                addRow(headerAdapter);
                addRow(musicNewRow);
                addRow(songAdapter);
                if (songCount == 0) {
                    ActionRowAdapter emptyRow = new ActionRowAdapter(R.string.no_data, 2);
                    emptyRow.setShowAction(true).withStyle(3);
                    addRow(emptyRow);
                    // 8 is View.GONE and 0 is View.VISIBLE: the edit control is hidden when there
                    // are no songs.
                    applyVisibilityOf(8, rootView, R.id.edit);
                } else {
                    applyVisibilityOf(0, rootView, R.id.edit);
                }
                if (hasSelection) {
                    addRow(null);
                    addRow(excludedRow);
                }
            }
            addRow(new SpaceAdapter(2));
            refreshAdapter();
            // While nothing plays, the title shows the first song, which is where a freshly built
            // queue begins.
            if (!isPlaying && songs.size() > 0) {
                setTextString(rootView, R.id.playing_title, songs.get(0).title);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void onClick(View view) {
        try {
            int viewId = view.getId();
            // On OK or back, the switch state, the song order and the set pages are all saved
            // before the host screen gets its event and this screen closes.
            if (viewId == R.id.ok || viewId == R.id.navigation_bar_title_back) {
                QuarotiaDatabase.setSpeechEnabled(musicNewChecked);
                saveQueue();
                removeStaleEntries();
                hostActivity.onEvent(30450388);
                onClose();
            } else {
                if (viewId == R.id.sort) {
                    // Switching sort mode rebinds every song row so the handle or the next icon
                    // and the matching listeners are swapped.
                    sortMode = toggleSelectedStyle(view, sortMode);
                    songAdapter.notifyItemRangeChanged(0, songs.size(), "");
                    if (sortMode) {
                        // The drag helper is attached only in sort mode and detached with null
                        // afterwards.
                        itemTouchHelper.attachToRecyclerView(recyclerView);
                    } else {
                        itemTouchHelper.attachToRecyclerView(null);
                    }
                } else if (viewId == R.id.row_icon || viewId == R.id.play_music) {
                    if (musicNewChecked) {
                        ImageView playButton = viewId == R.id.play_music ? (ImageView) view : (ImageView) rootView.findViewById(R.id.play_music);
                        // The player's own isPlaying() decides the toggle; the field is only
                        // updated to match it for row tinting.
                        if (player.isPlaying()) {
                            player.pause();
                            playButton.setImageResource(R.drawable.ios_row_music_play);
                            isPlaying = false;
                        } else {
                            playAction(0);
                            playButton.setImageResource(R.drawable.ios_row_music_pause);
                            isPlaying = true;
                        }
                        // Rebinds all rows so the note icon on the current row takes the new tint.
                        songAdapter.notifyDataSetChanged();
                    }
                } else if (viewId == R.id.play_next) {
                    playAction(1);
                } else if (viewId == R.id.play_previous) {
                    playAction(2);
                } else if (viewId == R.id.add) {
                    // Picks an audio document using screenTag as the request code; a picked uri
                    // without a media id comes back through the uri event in onEvent.
                    openDocumentPicker("audio/*", screenTag);
                } else if (viewId == R.id.excluded) {
                    new ExcludedTracksScreen(this).onClose();
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        try {
            musicNewChecked = checked;
            // 0 is View.VISIBLE and 4 is View.INVISIBLE for the edit control.
            applyVisibilityOf(checked ? 0 : 4, rootView, R.id.edit);
            View parentView = (View) button.getParent();
            if (musicNewChecked) {
                // When the switch is turned on, the list is attached only if all media permissions
                // are granted; otherwise they are requested with the screen tag. The adapters are
                // set directly, without a reload.
                if (PermissionUtil.hasAllMediaPermissions()) {
                    ConcatAdapter adapter = new ConcatAdapter();
                    adapter.addAdapter(headerAdapter);
                    adapter.addAdapter(musicNewRow);
                    adapter.addAdapter(songAdapter);
                    recyclerView.setAdapter(adapter);
                } else {
                    PermissionUtil.requestMediaPermissions(MUSIC_SCREEN_TAG);
                }
                applyVisibilityOf(0, rootView, R.id.play_controll_layout);
                setRowCorners(parentView, 2);
                // 0 shows the separator below the switch, and 8 (View.GONE) hides it in the off
                // branch.
                separatorView.setVisibility(0);
            } else {
                applyVisibilityOf(8, rootView, R.id.play_controll_layout);
                applyVisibilityOf(4, rootView);
                recyclerView.setAdapter(new ConcatAdapter());
                setRowCorners(parentView, 1);
                separatorView.setVisibility(8);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * With an empty queue, a worker thread builds the queue and then applies the action in
     * startPlayback. Otherwise 0 plays, 1 skips to the next item and 2 skips to the previous one
     * on the existing queue.
     */
    private void playAction(int action) {
        try {
            if (queueEmpty) {
                new Thread() {
                    @Override
                    public void run() {
                        startPlayback(action);
                    }
                }.start();
            } else if (action == 0) {
                player.play();
            } else if (action == 1) {
                player.seekToNextMediaItem();
            } else if (action == 2) {
                player.seekToPreviousMediaItem();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void onMediaItemTransition(MediaItem item, int reason) {
        // Follows the player's current item: its id tag updates the title and moves the note icon.
        // Items without a tag, and calls made after rootView is gone, leave the screen unchanged.
        if (item != null) {
            try {
                MediaItem.LocalConfiguration tag = item.localConfiguration;
                if (tag != null) {
                    Long mediaId = (Long) tag.tag;
                    if (mediaId != null && rootView != null) {
                        setTextString(rootView, R.id.playing_title, findTitle(mediaId));
                        playingSongId = mediaId;
                        songAdapter.notifyDataSetChanged();
                    }
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    }

}
