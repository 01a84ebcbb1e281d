package app.music2;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.DefaultRecords;
import com.zenmelin.workout.quarotia.MusicPlayerManager;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.QuarotiaSettings;
import com.zenmelin.workout.quarotia.WorkoutTimer;
import com.zenmelin.workout.quarotia.QuarotiaActivity;

import app.swipe.CollapsibleViewHolder;
import app.tts.events.DatabaseHelper;
import app.tts.events.ItemAdapter;
import app.tts.events.PagedInfoDialog;
import app.tts.events.SwipeTouchListener;
import app.ui2.ErrorLogger;
import app.ui2.PermissionUtil;
import app.ui2.ResultListener;
import app.music.MusicDialog;
import advanced.cycle.AdvancedUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

// Music screen with the playlist, the playback controls and the music settings, in a portrait or a landscape layout.

public class MusicFragment extends BaseScreen implements AdapterView.OnItemClickListener, View.OnTouchListener, ItemAdapter.ItemViewProvider,
        PlayControlFragment.ResultListener,
        CompoundButton.OnCheckedChangeListener, MusicLoader.Callback, ResultListener {

    // Index of the selected track
    static int selectedIndex = -1;
    private static View[] rowViews; // Scrapview array of row views for the playlist

    private static MusicFragment current; // Static reference to the current instance

    List<MusicItem> tracks = new ArrayList<>(); // The list of tracks in the playlist

    private final LayoutInflater inflater2; // Layout inflater for adding rows to the playlist

    // The recyclerview that lists the tracks
    private RecyclerView recyclerView4;
    private BaseAdapter listAdapter2; // The ItemAdapter built from the tracks; notified when a track is added

    final MusicPlaylistDatabase playlistFinder = new MusicPlaylistDatabase(); // Reads the saved playlist file
    boolean playbackEnabled = true;
    private final boolean keepPlaylist; // When false, the playlist is saved when the screen closes
    private boolean pendingCheck = false; // Set when the screen was closed to get the media permissions; they are requested on close
    private boolean advancedMode; // Advanced mode (true or false)
    private MusicAdvanceFragment advancedTask; // The task for the advanced mode playlist

    // Closes the screen on a swipe
    private SwipeTouchListener touchListener;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Consume all touch events
        return true;
    }

    // keepPlaylist2: when false, the playlist is saved when the screen closes
    public MusicFragment(boolean keepPlaylist2) {
        inflater2 = activity.getLayoutInflater(); // Provides the standard LayoutInflater in this activity
        keepPlaylist = keepPlaylist2; // Keep the playlist (or not)

        current = this; // Store a reference of this instance
    }

    // Ask Android to open the music file picker dialog (not an in-app picker)
    private void openFilePicker() {
        try {
            ((QuarotiaActivity) activity).setResultListener(this);
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
            // Request code 63; the result arrives through the listener set on the activity just
            // before.
            activity.startActivityForResult(intent, 63);
        } catch (Exception e) {

        }
    }

    // Clear the stored playlist and the stored playlist file
    public static void trackScreen() {
        trackEvent(QuarotiaSettings.loadCurrentSettingName());
    }
    public static void trackEvent(String settingName) {
        try {
            // Both keys are erased: the stored track paths and the playlist file record. The
            // setting name is not used.
            QuarotiaSettings.writeRecord(1470631458781L, null);
            QuarotiaSettings.writeRecord(1470632960563L, null);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    // Animate the background colour from one colour to another, including transparency (not a user transition)
    private void animateBackground(int startColor, int endColor, long milliseconds, final int toVisibility) {
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), startColor, endColor);
        colorAnimation.setDuration(milliseconds);
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                try {
                    if (rootView != null) {
                        rootView.setBackgroundColor((int) animator.getAnimatedValue());
                    }
                } catch (Exception e) {
                    ErrorLogger.logException(e);
                }
            }
        });
        colorAnimation.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationEnd(Animator arg0) {
                try {
                    // When the animation completes, we set the visibility of the root view
                    if (toVisibility != View.VISIBLE) {
                        rootView.setVisibility(toVisibility);
                        // When hiding, the start colour is restored after the fade. A later
                        // fade-in then starts from the same colour.
                        rootView.setBackgroundColor(startColor);
                    }
                } catch (Exception e) {
                    ErrorLogger.logException(e);
                }
            }

            @Override
            public void onAnimationCancel(Animator arg0) {

            }

            @Override
            public void onAnimationRepeat(Animator arg0) {

            }

            @Override
            public void onAnimationStart(Animator arg0) {

            }
        });
        colorAnimation.start(); // We deferred to the animator class which handles the actual animation.
    }

    // Returns a file path as a string, from provided content type (Intent)
    private static String getPathFromUri(final Context context, final Uri uri) {
        String path = null;
        try {
            String[] proj = { MediaStore.Audio.Media.DATA };

            Cursor cursor = context.getContentResolver().query(uri, proj, null, null, null);
            if (cursor != null) {
                int column_index = cursor.getColumnIndexOrThrow(proj[0]);
                if (cursor.moveToFirst()) {
                    path = cursor.getString(column_index);
                }
                cursor.close();
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }

        return path;
    }

    // Play an adjacent track by either incrementing or decrementing the index.
    private void playAdjacent(boolean next) {
        if (playbackEnabled) {
            try {
                // The player picks the neighbouring index. The title, the saved key and the
                // highlight then follow the player's choice.
                selectedIndex = MusicPlayerManager.adjacentIndex(next);

                setTextString(rootView, R.id.play_music_title, tracks.get(selectedIndex).value);
                saveSelection(selectedIndex);
                highlightRow(rootView, selectedIndex);
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
            showMusicEnable();
        }
    }

    // Turn the card container, give it the swapped screen size and center it (landscape layout)
    private void adjustCardLayout() {
        try {
            View view = rootView.findViewById(R.id.cardview_container);
            view.setRotation(90.0f);
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.width = screenHeight;
            params.height = screenWidth;
            // Width and height are swapped for landscape. The offsets move the swapped box so it
            // is centred in the screen.
            view.setX((params.height - screenHeight) / 2);
            view.setTranslationY((screenHeight - screenWidth) / 2);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    // Return the filename (without the extension)
    public static String fileNameWithoutExtension(String file) {
        // Strips everything up to the last path separator, then the last dot and what follows it.
        // For example "/sdcard/Music/song.live.mp3" becomes "song.live". A name with no dot, or
        // ending in a dot, keeps its text after the separator unchanged.
        return (file == null) ? null : file.substring(file.lastIndexOf(File.separator) + 1, file.length()).replaceFirst("[.][^.]+$", "");
    }

    // Save the selected track under the key of the current play mode and erase the key of the other mode
    private void saveSelection(int index) {
        // An index of -1 means no selection and leaves both keys untouched.
        if (index != -1) {
            try {
                // Save the selected accompaniment track
                long saveRegistryKey = MusicPlayerManager.playMode == 0 ? 1470633602057L : 1470633547185L;
                long eraseRegistryKey = MusicPlayerManager.playMode == 0 ? 1470633547185L : 1470633602057L;
                String fileName = tracks.get(index).value;

                QuarotiaSettings.writeRecord(saveRegistryKey, fileName);

                // The other autoplay track is erased
                QuarotiaSettings.writeRecord(eraseRegistryKey, null);
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }
    }

    // Highlight a row in the playlist
    public static void highlightRow(View view, int index) {
        try {
            if (rowViews != null) {
                int len = rowViews.length;
                for (int j = 0; j < len; j++) {
                    View row = rowViews[j];
                    if (row != null) {
                        row.setBackgroundColor(0xFFFFFFFF);
                    }
                }

                // Set the selected row
                index = index % len;
                View row = rowViews[index];
                if (row != null) {
                    // A selected row gets a translucent light blue
                    row.setBackgroundColor(0x80BBDEFB);
                }
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    // Reload the playlist of the current instance, if there is one
    public static void refreshPlayer() {
        try {
            if (current != null) {
                current.loadPlaylist();
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    // Render a view row in the ScrapView-style array
    @Override
    public View provideView(int position, View convertView, ViewGroup parent) {
        // Positions share the 12 slots of rowViews modulo their length. Positions 3 and 15 both
        // reuse slot 3, and the second call rebinds that row's title and background.
        int rowIndex = position % rowViews.length;
        MusicItem item = tracks.get(position);
        View row = rowViews[rowIndex];
        if (row == null) {
            row = inflater2.inflate(R.layout.layout_music_row, parent, false);
            rowViews[rowIndex] = row;
        }

        setTextString(row, R.id.row_title, item.title);
        if (position == selectedIndex) {
            row.setBackgroundColor(0x80BBDEFB);
        } else {
            row.setBackgroundColor(0xFFFFFFFF);
        }

        return row;
    }

    // Enable or disable playback
    @Override
    public void setScanning(boolean enable) {
        playbackEnabled = enable;
    }

    // Show the advanced view when advanced mode is on; otherwise hide it and reload the playlist
    public final void toggleAdvanced() {
        try {
            if (advancedMode) {
                advancedTask = new MusicAdvanceFragment(this, rootView);
                advancedTask.refresh();
            } else {
                // Leaving advanced mode needs the task created when the mode was entered. It is
                // dropped and the simple playlist is reloaded.
                advancedTask.showSimpleView();
                advancedTask = null;
                loadPlaylist();
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    // Called when the playback settings change
    @Override
    public void onResult(boolean ok) {
        applySelection(selectedIndex);
        showMusicEnable();
    }

    // Save the track paths of the playlist, one per line, or clear them when playback is disabled
    public final void updatePlaylistTitle() {
        try {
            // With playback disabled or an empty list, the stored paths are erased and the title
            // is cleared. This only happens while the view exists.
            if (playbackEnabled && tracks.size() > 0) {
                try {
                    StringBuilder playlistTitle = new StringBuilder();
                    playlistTitle.append(tracks.get(0).value);
                    for (int i = 1; i < tracks.size(); i++) {
                        playlistTitle.append("\n" + tracks.get(i).value);
                    }

                    // Commit the string to the database and pass the stored value to the player
                    File lastPlaylist = QuarotiaSettings.writeRecord(1470631458781L, playlistTitle.toString());
                    MusicPlayerManager.setPlaylist(lastPlaylist);
                } catch (Exception e) {
                    ErrorLogger.logException(e);
                }
            } else if (rootView != null) {
                setTextString(rootView, R.id.play_music_title, "");
                QuarotiaSettings.writeRecord(1470631458781L, null); // null erases the registry value
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    // Show the music enable checkbox
    public final void showMusicEnable() {
        try {
           setCheckBox(rootView, R.id.music_enable, true);
        } catch (Exception e) {

        }
    }

    // Once the playlist is ready to be displayed, create the ItemAdapter and set a new adapter on the recyclerview
    @Override
    public final void showTracks(List<MusicItem> list) {
        try {

            // Update the tracks and the recyclerview
            tracks = list;
            listAdapter2 = new ItemAdapter(list, this);
            // A new PlaylistAdapter reads the tracks field, so the field is replaced before the
            // adapter is set.
            recyclerView4.setAdapter(new PlaylistAdapter());

            updatePlaylistTitle();

            // Update the autoplay state (if any)
            MusicPlayerManager.updateState();

            // Apply a default selection
            applySelection(MusicPlayerManager.isStarted() ? WorkoutTimer.findLineIndex(QuarotiaSettings.getRecordFile(1470631458781L), MusicPlayerManager.currentTrack(), 0) : WorkoutTimer.getMusicIndex());
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    // Define an adapter for the recyclerview handling setting click listeners and swipe gesture handling
    private class PlaylistAdapter extends RecyclerView.Adapter<CollapsibleViewHolder> implements View.OnClickListener {

        @Override
        public void onBindViewHolder(CollapsibleViewHolder holder, int position) {
            try {
                View v = holder.itemView;
                // The view id carries the adapter position, and onClick reads it back as the track
                // index.
                v.setId(position);
                MusicItem item = tracks.get(position);
                setTextString(v, R.id.label, item.title);
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }

        @Override
        public CollapsibleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View result = inflateClickable(viewType, parent, this);
            result.setOnTouchListener(touchListener);

            return new CollapsibleViewHolder(result);
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }

        @Override
        public int getItemViewType (int position) {
            return R.layout.ios_classic_music_row;
        }

        // Row clicking events
        @Override
        public void onClick(View view) {
            try {
                int index = view.getId();
                if (MusicFragment.this.rootView != null) {
                    try {
                        MusicItem item = tracks.get(index);
                        if (item.value != null) {
                            selectedIndex = index;
                            new TrackActionScreen(MusicFragment.this, false, tracks.get(selectedIndex).value, index, item.title).onClose();
                            saveSelection(selectedIndex);
                        }
                    } catch (Exception e) {
                        ErrorLogger.logException(e);
                    }
                }
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }
    }

    @Override
    public final void onClose() {
        // This method both opens and closes the screen. showLayoutAnimated returns null when it
        // closed the layout, and the else branch then tears the screen down.
        selectedIndex = -1;

        // Open the screen; a null view means it was closed
        rootView = showLayoutAnimated(R.id.newstyle_container, QuarotiaActivity.portrait ? R.layout.layout_music : R.layout.layout_music_landscape, android.R.anim.slide_in_left, R.anim.slide_out_left, -1);
        if (rootView != null) {
            // Fresh row slots for this opening; they are dropped to null when the screen closes.
            rowViews = new View[12];

            // Make the background transparent initially, then fade it to translucent black
            animateBackground(0x00000000, 0x80000000, 700, View.VISIBLE);

            setClickListenerIds(rootView, this, R.id.play_music, R.id.music_playlist,
                    R.id.play_next, R.id.play_prev, R.id.version_switch, R.id.add, R.id.setting, R.id.advanced);

            // Set up the playlist recyclerview
            recyclerView4 = rootView.findViewById(R.id.recyclerView);
            if (recyclerView4 != null) {
                recyclerView4.setLayoutManager(new LinearLayoutManager(activity));
                recyclerView4.setAdapter(new ConcatAdapter());
            }

            // Set up the touch listener and add it to the root view
            touchListener = new SwipeTouchListener() {
                @Override
                public void onSwipeLeft() {
                    try {
                        rootView.setBackgroundColor(Color.TRANSPARENT);
                        rootView.setOnTouchListener(null);
                    } catch (Exception e) {
                        ErrorLogger.logException(e);
                    }
                    // Calling onClose on an open screen closes it through the else branch.
                    MusicFragment.this.onClose();
                }
            };

            rootView.setOnTouchListener(touchListener);

            // The scroll view gets the swipe listener too
            View scrollView = rootView.findViewById(R.id.scrollview);
            // The scroll view would otherwise take the horizontal moves before the root view sees
            // them.
            scrollView.setOnTouchListener(touchListener);

            // Set the play mode from whether a track is stored under the first autoplay key
            MusicPlayerManager.setPlayMode(QuarotiaSettings.recordExists(1470633547185L) ? 1 : 0);

            // Load resources
            if (QuarotiaSettings.hasFlag(1471151422431L)) {
                advancedMode = true;
                toggleAdvanced();
            } else {
                loadPlaylist();
            }
            MusicPlayerManager.bindView(rootView);

            // Listen to the music enable checkbox and show the saved state
            CompoundButton checkBoxAdvanced = setCheckBoxListener(rootView, R.id.music_enable, this);
            if (checkBoxAdvanced != null) {
                checkBoxAdvanced.setChecked(WorkoutTimer.isMusicEnabled());
            }

            // Show the music info pages once, if the media permissions are granted
            if (PermissionUtil.hasAllMediaPermissions()) {
                // The key lets the pages show only once. They only show when the permissions are
                // already granted.
                PagedInfoDialog.showOnce(1471794579118L, R.string.enable_music, -1, R.drawable.info_music_enable,
                        R.string.playlist_is, -1, R.drawable.info_music_playlist,
                        R.string.built_in, -1, R.drawable.info_music_builtin,
                        R.string.close, -1, R.drawable.info_music_close);
            }

            // Size the card in portrait; adjust its container in landscape
            if (QuarotiaActivity.portrait) {
                setWidthScaled(rootView, R.id.cardview, 8, 10);
            } else {
                adjustCardLayout();
            }

            setCardTouchId(rootView, R.id.cardview);

            // Set the backgrounds of the playback buttons
            setBackgroundById(rootView, R.id.play_next, makeGradient(0xFF2196F3, 0));
            setBackgroundById(rootView, R.id.play_prev, makeGradient(0xFF2196F3, 0));
            setBackgroundById(rootView, R.id.play_music, getBadgeDrawable(!MusicPlayerManager.isStarted()));

            // Without all media permissions, close the screen (and request them on close) or open the permission screen
            if (!PermissionUtil.hasAllMediaPermissions()) {
                if (PermissionUtil.hasMediaAccess()) {
                    // Media access without all media permissions closes the screen right away. The
                    // flag makes the closing branch request the permissions.
                    pendingCheck = true;
                    onClose();
                } else {
                    PermissionUtil.openPermissionScreen();
                }
            }
        } else
        {
            // The playlist paths are written when the screen closes only if keepPlaylist is false.
            if (!keepPlaylist) {
                updatePlaylistTitle();
            }

            // Close connection to the playlist database
            DatabaseHelper.closeAll(playlistFinder);

            // Detach the view from the player
            MusicPlayerManager.bindView(null);
            rowViews = null;

            // Store a flag when the advanced view was open
            if (advancedTask != null) {
                // This must come before current is cleared and after the playlist is saved.
                recordFlagOnClose();
            }

            // Clearing the static reference turns refreshPlayer into a no-op until the screen
            // opens again.
            current = null;

            // Request the media permissions when the screen was closed for them
            if (pendingCheck) {
                PermissionUtil.requestMediaPermissions(0);
            }
        }
    }

    private static void recordFlagOnClose() {
        QuarotiaSettings.recordFlag(1471151422431L, AdvancedUtils.differsFromSaved(false, false, true));
    }

    // Returns the root view of the screen
    View getRootView() {
        return rootView;
    }
    
    // Load the playlist from the saved playlist file
    public final void loadPlaylist() {
        try {
            // Flag the stored autoplay track when the settings check on it passes
            String fileName = QuarotiaSettings.readLineRecord(1470633547185L);
            // When the check passes, a flag is recorded for the stored mode-1 track.
            if (WorkoutTimer.isRemoteOrMusic(fileName)) {
                QuarotiaSettings.recordFlag(1470626987432L, true);
            }

            // Load the playlist
            ArrayList<String> arrayList = new ArrayList<String>();
            String playlistFile = playlistFinder.readPlaylistFile(QuarotiaSettings.getRecordFile(1470632960563L), arrayList);

            // Without all media permissions, nothing is loaded and the permission container stays.
            if (PermissionUtil.hasAllMediaPermissions()) {
                clearChildren(rootView, R.id.permission_layout_container);
                applyVisibilityIds(View.VISIBLE, rootView, R.id.music_bottom_menu, R.id.divider);

                // A null playlist file passes null instead of the empty list to the loader. The
                // list is only filled when readPlaylistFile found a file.
                new MusicLoader(this, playlistFile == null ? null : arrayList).execute();
                setTextString(rootView, R.id.playlist_value, playlistFile == null ? getString2(R.string.none) : playlistFile);
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    // Play or pause a track based on it's index
    public final void togglePlay(final int index) {
        try {
            if (playbackEnabled) {
                if (MusicPlayerManager.isPlaying()) {
                    MusicPlayerManager.pause();
                } else {
                    MusicPlayerManager.startPlaylist(QuarotiaSettings.getRecordFile(1470631458781L), index, true);
                    MusicPlayerManager.bindView(rootView);
                    MusicPlayerManager.setStarted(true);
                    saveSelection(index);
                }
                showMusicEnable();
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    // Select a track and show the play mode
    public final void applySelection(int index) {
        try {
            MusicPlayerManager.updateState();
            // With playback disabled the selection is forced to -1. Nothing is saved, highlighted
            // or passed to the player, but the play mode is still shown.
            if (!playbackEnabled) {
                index = -1;
            }

            // Show the play mode on the autoplay checkbox
            setTextWithDrawable(rootView, R.id.autoplay_checkbox, MusicPlayerManager.playMode == 0 ? R.string.autoplay : R.string.loop, MusicPlayerManager.playMode == 0
                    ? R.drawable.playmode_auto : R.drawable.playmode_repeat);

            // Set the text of the autoplay checkbox
            setTextResource(rootView, R.id.autoplay_checkbox, MusicPlayerManager.playMode != 0 ? R.string.loop : R.string.autoplay);
            saveSelection(index);

            // Write the selected track
            if (index != -1) {
                selectedIndex = index;
                setTextString(rootView, R.id.play_music_title, fileNameWithoutExtension(tracks.get(index).value));

                // Pass the index to the player and highlight the row
                MusicPlayerManager.setTrackIndex(index);
                highlightRow(rootView, index);
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    // Called after the open file intent returns an URI where the address of the file is provided
    @Override
    public void onResult(final Intent data) {
        if (data != null) {
            try {
                // Reads the DATA column of the first row. The result is null when the cursor is
                // null or empty, or when the query throws.
                final String fileName = getPathFromUri(activity, data.getData());

                if (fileName != null) {
                    boolean ok = false;
                    for (MusicItem item : tracks) {
                        if (fileName.equals(item.value)) {
                            ok = true;
                        }
                    }

                    // The file hasn't been added yet
                    if (!ok) {
                        // A new file goes to the front, so selectedIndex 0 points at it. A file
                        // that is already listed is not added twice, but index 0 is still
                        // selected.
                        tracks.add(0, new MusicItem(fileNameWithoutExtension(fileName), fileName));
                    }

                    selectedIndex = 0;
                    updatePlaylistTitle();

                    // The list shows the recycler's adapter, which reads the tracks field.
                    recyclerView4.getAdapter().notifyDataSetChanged();
                }
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }
    }

    // Called when we check or uncheck the "Music Enable" checkbox
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        try {
            int id = buttonView.getId();
            if (id ==  R.id.music_enable) {
                setSelectedBackground(rootView, R.id.music_enable_layout, isChecked, R.drawable.background_music_enable,
                        R.drawable.background_music_disable);
                setTextColorChoice(rootView, R.id.music_enable, isChecked, 0xFFFFFFFF, 0xFF000000);

                if (isChecked) {
                    // Turning music on clears this default flag, and turning it off leaves the
                    // flag as it is.
                    DefaultRecords.setDefaultFlag(1470578931039L, false);
                }

                // Save the music-on flag that the workout checks (updateMusic)
                WorkoutTimer.setMusicEnabled(isChecked);
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    // Handle the button clicks of the screen
    @Override
    public final void onClick(View view) {
        // Clicks are ignored once the screen has no id or its view is gone.
        if (screenId != -1 && (rootView != null)) {
            try {
                int id = view.getId();
                if (id == R.id.music_playlist) {
                    new PlaylistPickerScreen(this).onClose();
                } else if (id == R.id.play_music) {
                    click(view);
                    togglePlay(selectedIndex);
                } else if (id == R.id.play_next) {
                    click(view);
                    playAdjacent(true);
                } else if (id == R.id.play_prev) {
                    click(view);
                    playAdjacent(false);
                } else if (id == R.id.version_switch) {
                    // Switch to the other music screen version
                    onClose();
                    new MusicDialog().onClose();
                } else if (id == R.id.add) {
                    openFilePicker();
                } else if (id == R.id.setting) {
                    new PlayControlFragment(this, this, selectedIndex).onClose();
                } else if (id == R.id.advanced) {
                    advancedMode = !advancedMode;
                    toggleAdvanced();
                }
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }
    }

    // Track row clicks of an AdapterView
    @Override
    public void onItemClick(AdapterView<?> listView, View v, int index, long id) {
        if (rootView != null) {
            try {
                MusicItem item = tracks.get(index);
                if (item.value != null) {
                    selectedIndex = index;
                    new TrackActionScreen(this, false, tracks.get(index).value, index, item.title).onClose();
                    saveSelection(selectedIndex);
                }
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }
    }
}
