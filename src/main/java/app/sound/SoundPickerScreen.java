/*
 * Lets the user pick one sound for a category and variant, then save it and notify the parent
 * screen. onBackgroundWork rebuilds the sound list in a fixed order: files already in the
 * ringtones folder, then sixteen bundled asset sounds, then, when online, a fixed set of remote
 * URLs whose file names are not already in that folder. It ends by posting this runnable so that
 * run() can rebuild the list adapters. selectedPath is the state shared by the row adapter, the
 * row click handler and the delete listener, and saveSelection stores it. In edit mode, rows that
 * are not bundled offer a delete action. Outside edit mode, each row offers an ExoPlayer preview.
 */
package app.sound;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.image.ClickAction;
import app.rows.TitleActionsAdapter;
import app.swipe.CollapsibleViewHolder;
import app.ui2.ErrorLogger;
import app.ui2.PermissionUtil;

public class SoundPickerScreen extends BaseScreen implements Runnable {

    private final TitleActionsAdapter titleSection;

    private final BaseScreen parent;

    private final int category;

    private final int variant;

    /**
     * Count of rows, copied from sounds only after the whole list is built; getItemCount reports
     * this value rather than sounds.size().
     */
    private int soundCount;

    private final SoundAdapter adapter;

    private final Drawable selectedIcon = getIconDrawable(13834110);

    private final List<SoundItem> sounds = new ArrayList<>();

    private final Drawable unselectedIcon = getIconDrawable(13834123);

    /**
     * Passed unchanged to every QuarotiaDatabase sound lookup and to the stored label, together
     * with category and variant.
     */
    private final boolean useDefault;

    private final Drawable secondaryIcon = getIconDrawable(17762008);

    private final Drawable deleteIcon = getIconDrawable(17762133);

    private boolean editMode;

    /**
     * True when the sound folder held at least one file on the last load; run() uses it to show or
     * hide the edit button.
     */
    private boolean hasUserSounds;

    /**
     * Compared by plain string equality with each SoundItem.path, so the stored value must match
     * the listed path exactly for its row to show as selected.
     */
    private String selectedPath;

    /**
     * Adapter position of the selected row, or -1 while no bound or clicked row has matched
     * selectedPath yet.
     */
    private int selectedPosition = -1;

    /**
     * Stays null if building the player throws; every later use sits inside a try block that logs
     * the failure.
     */
    private ExoPlayer player;

    private final ClickAction deleteImageListener = new ClickAction();

    private final DeleteClickListener rowDeleteListener = new DeleteClickListener();

    private final File soundDir;

    private final PlayClickListener playClickListener = new PlayClickListener();

    private boolean hasSoundDir() {
        return soundDir != null && soundDir.exists();
    }

    public SoundPickerScreen(BaseScreen parent, int category, int variant, boolean useDefault, String title) {
        this.parent = parent;
        this.category = category;
        this.variant = variant;
        this.adapter = new SoundAdapter();
        this.useDefault = useDefault;
        this.editMode = false;
        this.screenTag = 17732728;
        // The final false argument selects the stored sound; DeleteClickListener calls the same
        // lookup with true to get the fallback sound.
        this.selectedPath = QuarotiaDatabase.getSoundPath(category, variant, useDefault, false);
        this.soundDir = getRingtonesDir();
        this.titleSection = new TitleActionsAdapter(title);
        this.titleSection.setText(getString2(R.string.sound));

        try {
            DefaultHttpDataSource.Factory httpClientOptions = new DefaultHttpDataSource
                    .Factory()
                    .setAllowCrossProtocolRedirects(true);

            DefaultDataSource.Factory httpSourceFactory = new DefaultDataSource
                    .Factory(activity, httpClientOptions);

            this.player = new ExoPlayer
                    .Builder(activity)
                    .setMediaSourceFactory(
                            new ProgressiveMediaSource.Factory(httpSourceFactory))
                    .build();

        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * A remote selection is queued for download before the label is stored. A failure to enqueue
     * is only logged, and the path is still saved and the parent still notified.
     */
    private void saveSelection() {
        try {
            if (selectedPath.startsWith("http")) {
                FileLoader.enqueue(selectedPath);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }

        QuarotiaDatabase.setLabel(
                this.category,
                this.variant,
                this.useDefault,
                this.selectedPath);
        parent.onEvent(17739066);
    }

    /**
     * Rebuilds the list on each load. For example, with two user files, positions 0–1 hold those
     * files, 2–17 the bundled sounds, and any remote sounds start at 18. hasUserSounds is read
     * before the bundled entries are added.
     */
    @Override
    public final void onBackgroundWork() {
        try {
            // Clearing is needed because loading runs again after an import or a delete; otherwise
            // entries would pile up.
            sounds.clear();

            Set<String> fileNameSet = new HashSet<>();

            if (hasSoundDir()) {
                File[] files = soundDir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        String fileName = file.getName();
                        // Folder file names are kept here so that remote URLs resolving to the
                        // same file name are skipped below.
                        fileNameSet.add(fileName);
                        sounds.add(new SoundItem(
                                file.getAbsolutePath(),
                                false));
                    }
                }
            }

            hasUserSounds = sounds.size() > 0;

            for (int soundIndex = 1; soundIndex <= 16; soundIndex++) {
                sounds.add(new SoundItem("asset:///sound/Sound " + soundIndex + ".mp3", true));
            }

            if (isOnline(false)) {
                String[] extraSounds = new String[]{
                        "https://otologic.jp/sounds/se/pre/Phrase05-1.mp3",
                        "https://otologic.jp/sounds/se/pre/Phrase03-1.mp3",
                        "https://otologic.jp/sounds/se/pre/Phrase02-1.mp3",
                        "https://otologic.jp/sounds/se/pre/Phrase01-1.mp3",
                        "https://otologic.jp/sounds/se/pre/Shortbridge20-1.mp3",
                        "https://otologic.jp/sounds/se/pre/Shortbridge18-1.mp3",
                        "https://otologic.jp/sounds/se/pre/Shortbridge17-1.mp3",
                        "https://otologic.jp/sounds/se/pre/Shortbridge15-1.mp3",
                        "https://otologic.jp/sounds/se/pre/Shortbridge14-1.mp3",
                        "https://otologic.jp/sounds/se/pre/Shortbridge10-1.mp3",
                        "https://otologic.jp/sounds/se/pre/Shortbridge01-1.mp3",
                        "https://otologic.jp/sounds/se/pre/Accent07-1.mp3",
                        "https://otologic.jp/sounds/se/pre/Accent01-1.mp3",
                        "https://otologic.jp/sounds/se/pre/Quiz-Correct_Answer02-1.mp3",
                        "https://otologic.jp/sounds/se/pre/Quiz-Question02-1.mp3",
                        "https://otologic.jp/sounds/se/pre/Quiz-Results01-1.mp3",
                        "https://otologic.jp/sounds/se/pre/Countdown05-1.mp3",
                        "https://otologic.jp/sounds/se/pre/Onmtp-Ding02-1.mp3",
                        "https://otologic.jp/sounds/se/pre/Onmtp-Ding01-1.mp3",
                        "https://otologic.jp/sounds/se/pre/Onmtp-Surprise01-1.mp3",
                        "https://otologic.jp/sounds/se/pre/Onmtp-Impact02-1.mp3",
                        "https://otologic.jp/sounds/se/pre/Onmtp-Impact01-1.mp3",
                        "https://otologic.jp/sounds/se/pre/Onmtp-Inspiration02-1.mp3",
                        "https://otologic.jp/sounds/se/pre/Onmtp-Pop03-1.mp3",
                        "https://otologic.jp/sounds/se/pre/Motion-Pop11-1.mp3",
                        "https://otologic.jp/sounds/se/pre/Doorbell-Melody01-1.mp3",
                        "https://otologic.jp/sounds/se/pre/Cell_Phone-Ringtone02-1L.mp3",
                        "https://otologic.jp/sounds/se/pre/Cell_Phone-Vibrate01-1L.mp3",
                        "https://otologic.jp/sounds/se/pre/Telephone-Ringtone01-1L.mp3",
                        "https://otologic.jp/sounds/se/pre/Clock-Alarm%20Dig01-1L.mp3",
                        "https://otologic.jp/sounds/se/pre/Clock-Second_Hand01-1L.mp3",
                        "https://otologic.jp/sounds/se/pre/Bicycle_Horn01-1.mp3",
                        "https://otologic.jp/sounds/se/pre/Hurooke01-1.mp3",
                        "https://otologic.jp/sounds/se/pre/Sys_Set03-click.mp3",
                };
                for(int i = 0; i < extraSounds.length; i++) {
                    String path =  extraSounds[i];
                    // A URL whose file name is null is dropped rather than listed.
                    String fileName = QuarotiaDatabase.getFileName(path);
                    // remote sounds whose file already sits in the sound folder are listed only once
                    if(fileName != null && !fileNameSet.contains(fileName)) {
                        sounds.add(new SoundItem(path,false));
                    }
                }
            }

            // Set only after every source has been added, so the adapter never reports a
            // part-built count.
            soundCount = sounds.size();

            // Hands control to run(), on the handler's thread, to rebuild the adapters.
            handler.post(this);
        }
        catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * One code carries a picked Uri: the file is copied into the sound folder, selected, and the
     * list is reloaded. The other code opens the audio document picker.
     */
    @Override
    public void onEvent(int code, Object... args) {
        try {
            if(code == 10343473) {
                Uri uri = (Uri)args[0];
                File destFile = copyUriToFile(uri, soundDir);
                // Selecting the copied file here makes its row show as selected once the reload
                // binds it.
                selectedPath = destFile.getAbsolutePath();

                this.runInBackground();
            }
            else if(code == 20235976) {
                openDocumentPicker("audio/*", screenTag);
            }
        }
        catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Does two jobs. When showLayout returns a root view, it builds the screen and starts loading.
     * Otherwise it stops any playing preview and releases the player.
     */
    @Override
    public void onClose() {
        if((rootView = showLayout(R.layout.ios_generic_layout)) != null) {
            setupNavigationBar(this, R.layout.ios_navigation_back_edit_add, getString2(R.string.sound), null);
            setClickListenerIds(rootView, this, R.id.add, R.id.edit);
            // The edit button starts hidden until run() knows whether any user sounds exist.
            applyVisibilityIds(View.INVISIBLE, rootView, R.id.edit);
            setupRecyclerList(false);
            recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
            recyclerView.setLayoutManager(new LinearLayoutManager(activity));

            this.runInBackground();
        }
        else {
            try {
                if(player.isPlaying()) {
                    player.stop();
                }
                player.release();
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    }

    /**
     * Binds one row per SoundItem; row clicks come back to this adapter's onClick because it is
     * passed to inflateClickable.
     */
    private class SoundAdapter extends RecyclerView.Adapter<CollapsibleViewHolder> implements View.OnClickListener {

        /**
         * Index of the last row, refreshed in getItemCount and read by getItemViewType to give
         * that row the corner layout.
         */
        private int lastIndex;

        @Override
        public CollapsibleViewHolder onCreateViewHolder(ViewGroup parent, int layoutId) {
            View view = inflateClickable(layoutId, parent, this);
            // The corner container is an empty shell, so the same delete, select and play row
            // content is filled into it.
            if(layoutId == R.layout.ios_row_corner_container) {
                fillRow(view, R.layout.ios_row_delete_select_play, 3);
            }
            setupDeleteButtons(view, R.id.delete_image_layout, deleteImageListener, rowDeleteListener);

            View playLayout = view.findViewById(R.id.play);
            // One shared listener serves every row's play control; it reads the sound path from
            // the view's tag.
            playLayout.setOnClickListener(playClickListener);
            setTouchFeedbackAll(playLayout);

            return new CollapsibleViewHolder(view);
        }

        @Override
        public void onBindViewHolder(CollapsibleViewHolder collapsibleViewHolder, int position) {
            try
            {
                View row = collapsibleViewHolder.itemView;
                SoundItem item = sounds.get(position);
                // The row's view id is its position, which onClick uses to look up sounds.get(id).
                row.setId(position);

                ImageView first = row.findViewById(R.id.first_delete);
                View play = row.findViewById(R.id.play);

                if (first.getVisibility() != View.VISIBLE) {
                    first.setVisibility(View.VISIBLE);
                }

                // In edit mode, bundled rows are dimmed and get no delete icon. Every other row,
                // remote URLs included, gets the delete icon, with the row tagged on it and the
                // SoundItem tagged on second_delete for DeleteClickListener.
                if (editMode) {
                    setRowLabelAction(row, item.title, false);
                    play.setVisibility(View.INVISIBLE);

                    if (item.bundled) {
                        first.setVisibility(View.INVISIBLE);
                        row.setAlpha(0.5f);
                    } else {
                        first.setVisibility(View.VISIBLE);
                        first.setImageDrawable(deleteIcon);
                        first.setTag(row);
                        first.setClickable(true);
                        first.setOnClickListener(deleteImageListener);
                        // DeleteClickListener casts the tag of the view it receives to SoundItem,
                        // so this tag must be set before that view can be tapped.
                        row.findViewById(R.id.second_delete)
                                .setTag(item);
                        row.setAlpha(1f);
                    }
                } else {
                    row.setAlpha(1f);
                    play.setVisibility(View.VISIBLE);
                    play.setTag(item.path);
                    // Outside edit mode, the first icon only shows the selection state, so its
                    // listener and clickability are removed.
                    boolean selected = selectedPath.equals(item.path);
                    first.setVisibility(View.VISIBLE);
                    first.setImageDrawable(selected ? selectedIcon : unselectedIcon);
                    first.setOnClickListener(null);
                    first.setClickable(false);
                    applyVisibilityIds(View.GONE, row, R.id.second_delete);

                    if (selected) {
                        // Remembering the bound selected row lets a later click refresh only the
                        // old and new rows.
                        selectedPosition = position;
                    }

                    setLabelAndDesc(row, item.title);
                }
            }
            catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

        @Override
        public int getItemCount() {
            // For example, with 20 sounds lastIndex becomes 19, and only position 19 uses the
            // corner container.
            lastIndex = soundCount - 1;
            return soundCount;
        }

        @Override
        public int getItemViewType(int position) {
            // the last row uses the corner container layout
            return position < lastIndex ? R.layout.ios_row_delete_select_play : R.layout.ios_row_corner_container;
        }

        @Override
        public void onClick(View view) {
            try
            {
                // In edit mode, a row tap hides the second delete control and shows the first
                // again, collapsing a revealed delete.
                if(editMode) {
                    View secondDelete = view.findViewById(R.id.second_delete);
                    if(secondDelete != null) {
                        secondDelete.setVisibility(View.GONE);
                        showIdsIf(true,view,R.id.first_delete);
                    }
                }
                else {
                    // Selects by row id. For example, with row 3 selected, tapping row 7 refreshes
                    // rows 7 and 3 only. With no known selected row, the whole list is refreshed.
                    int id = view.getId();
                    selectedPath = sounds.get(id).path;
                    if (selectedPosition != -1) {
                        notifyItemChanged(id, "");
                        notifyItemChanged(selectedPosition, "");
                    } else {
                        notifyDataSetChanged();
                    }
                    selectedPosition = id;
                }
            }
            catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    }

    /**
     * One list entry. The title is the file name derived from the path, and bundled marks the
     * asset sounds that cannot be deleted.
     */
    private class SoundItem {
        private final String path;
        private final String title;
        private final boolean bundled;

        public SoundItem(String path, boolean bundled) {
            this.path = path;
            this.title = QuarotiaDatabase.getFileName(path);
            this.bundled = bundled;
        }
    }

    /**
     * ok saves the selection and then calls onClose. add opens the audio picker when media
     * permissions are granted and requests them otherwise. edit toggles edit mode and rebinds
     * every row.
     */
    @Override
    public void onClick(View view) {
        try
        {
            int id = view.getId();

            if (id == R.id.ok) {
                saveSelection();
                onClose();
            }
            else if (id == R.id.add) {
                if(PermissionUtil.hasAllMediaPermissions()) {
                    openDocumentPicker("audio/*", screenTag);
                }
                else {
                    PermissionUtil.requestMediaPermissions(screenTag);
                }
            }
            else if (id == R.id.edit) {
                editMode = !editMode;
                setEditButton(this,editMode);
                adapter.notifyDataSetChanged();
            }
        }
        catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Builds a new ConcatAdapter of a blank row, the title section and the sound rows, then
     * reloads the list. The edit button is shown only when the folder held user sounds.
     */
    @Override
    public void run()
    {
        try
        {
            applyVisibilityIds(hasUserSounds ? View.VISIBLE : View.INVISIBLE, rootView, R.id.edit);
            listAdapter = new androidx.recyclerview.widget.ConcatAdapter();
            addBlankRow();
            addRow(titleSection);
            addRow(adapter);
            reloadList(true);
        }
        catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Deleting the selected sound first moves the selection to the fallback from getSoundPath(...,
     * true), or to getDefaultSound when that fallback is the sound being deleted. Only a
     * successful file delete leaves edit mode and reloads the list.
     */
    private class DeleteClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            try
            {
                if(editMode) {
                    SoundPickerScreen.SoundItem item = (SoundPickerScreen.SoundItem) view.getTag();
                    if (selectedPath.equals(item.path)) {

                        String defaultSound = QuarotiaDatabase.getSoundPath(category,variant,useDefault,true);

                        if(selectedPath.equals(defaultSound)) {
                            selectedPath = QuarotiaDatabase.getDefaultSound(variant, useDefault);
                        }
                        else {
                            selectedPath = defaultSound;
                        }
                    }
                    File file = new File(item.path);
                    if (file.delete()) {
                        editMode = false;
                        setEditButton(SoundPickerScreen.this, false);
                        runInBackground();
                    }
                }
            }
            catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    }

    /**
     * Plays a preview of the tapped row's path; it does nothing in edit mode.
     */
    private class PlayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            try
            {
                if(!editMode) {
                    String contentUri = (String) view.getTag();
                    MediaItem audioSource = null;

                    // A remote sound that already has a downloaded file is played from that file;
                    // otherwise it streams from the URL.
                    if(contentUri.startsWith("http")) {
                        File file = QuarotiaDatabase.getDownloadedFile(contentUri);
                        if(file != null && file.exists()) {
                            Uri fileUri = Uri.fromFile(file);
                            audioSource = MediaItem.fromUri(fileUri);
                        }
                        else {
                            audioSource = MediaItem.fromUri(contentUri);
                        }
                    }
                    else {
                        Uri uri = Uri.parse(contentUri);
                        audioSource = MediaItem.fromUri(uri);
                    }

                    // Clearing the items before setting the new one replaces any preview already
                    // loaded, so only one sound plays.
                    if(audioSource != null) {
                        player.clearMediaItems();
                        player.setMediaItem(audioSource);
                        player.prepare();
                        player.play();
                    }
                }
            }
            catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    }

}
