/*
 * Lists playlists as checkable rows in one of two modes: playlist mode, where the selection is a
 * stored list of titles, and track mode, where it is the set of playlists holding musicKey.
 * Subclasses supply the row objects, the optional all-media row and the extra views.
 * refreshPlaylists rebuilds the list: the all row when unlocked, then the selected titles in their
 * order, then every other stored title. Renaming or deleting a row updates PlaylistDatabase,
 * MusicPlaylistDatabase and selectedTitles together. A text field with a done button creates new
 * playlists.
 */
package app.music2;

import android.database.Cursor;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.QuarotiaActivity;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;
import com.zenmelin.workout.quarotia.QuarotiaSettings;

import app.tts.events.DatabaseHelper;
import app.ui2.ErrorLogger;
import app.ui2.TextInputFragment;

import java.util.ArrayList;
import java.util.List;

public abstract class PlaylistPickerFragment extends BaseScreen implements TextWatcher, CompoundButton.OnCheckedChangeListener {


    /**
     * One row per playlist. It is its own click, checkbox and text input listener, so rename and
     * delete arrive here with this row's name.
     */
    public abstract class PlaylistRow implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, TextInputFragment.InputListener {

        ViewGroup rowView;
        String name;
        /**
         * True only for rows built with a name, and false for the built-in row.
         */
        boolean custom = false;
        boolean checked = false;

        public PlaylistRow(String name) {
            custom = true;
            this.name = name;
        }

        public PlaylistRow() {
            this.name = BaseScreen.getString2(R.string.built_in);
        }

        public final void setChecked2(boolean value) {
            try {
                // Changing the box fires the row's own onCheckedChanged, as for a user tap.
                BaseScreen.findCheckBox(this.rowView, R.id.playlist_checkbox).setChecked(value);
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }

        protected void bindExtra(ViewGroup view) {
        }

        @Override
        public void onTextEntered(String title) {
            try {
                // Both a non-empty title and a true result from PlaylistDatabase are required
                // before the music rows are renamed to follow.
                if (title != null && title.length() > 0 && PlaylistPickerFragment.this.playlistDatabase.renamePlaylist(this.name, title)) {
                    PlaylistPickerFragment.this.musicDatabase.renamePlaylist(this.name, title);
                    BaseScreen.setTextString(this.rowView, R.id.playlist_row_title, title);
                    if (PlaylistPickerFragment.this.selectedTitles != null) {
                        try {
                            for (int i = 0; i < PlaylistPickerFragment.this.selectedTitles.size(); i++) {
                                // Keeps selected titles pointing at the new name so a later
                                // refresh still shows the row checked, and Done stores it.
                                if (PlaylistPickerFragment.this.selectedTitles.get(i).equals(this.name)) {
                                    PlaylistPickerFragment.this.selectedTitles.set(i, title);
                                    PlaylistPickerFragment.this.changed = true;
                                }
                            }
                        } catch (Exception e) {
                            ErrorLogger.logException(e);
                        }
                    }
                    // The name is replaced last, so the loop above still compares against the old
                    // name. Renaming "Run" to "Jog" turns ["Run", "Yoga"] into ["Jog", "Yoga"] and
                    // sets changed.
                    this.name = title;
                }
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }

        public final PlaylistRow addTo(ViewGroup parent, LinearLayout.LayoutParams textViewLayoutParams) {
            // Inflated against parent for its layout params but not attached. The view is added
            // once at the end.
            this.rowView = (ViewGroup) PlaylistPickerFragment.this.layoutInflater.inflate(R.layout.layout_music_playlist_row, parent, false);
            BaseScreen.setTextString(this.rowView, R.id.playlist_row_title, this.name)
                    .setOnClickListener(this);

            // In playlist mode a row is checked when its title is selected or it was already
            // checked. In track mode the music database is asked on every build.
            this.checked = PlaylistPickerFragment.this.forPlaylistMode ?
                    PlaylistPickerFragment.this.selectedTitles.contains(this.name) || this.checked :
                    PlaylistPickerFragment.this.musicDatabase.isInPlaylist(PlaylistPickerFragment.this.musicKey, this.name);

            BaseScreen.setInvisibleIds(rowView, PlaylistPickerFragment.this.forPlaylistMode, R.id.dummy_divider);
            BaseScreen.setCheckBoxWithListener(rowView, R.id.playlist_checkbox, this.checked, this);
            // Checked rows take highlightColor, unchecked rows black.
            BaseScreen.setTextColorChoice(rowView, R.id.playlist_row_title, this.checked, highlightColor, Color.BLACK);
            this.rowView.setLayoutParams(textViewLayoutParams);
            parent.addView(this.rowView);

            return this;
        }

        @Override
        public void onDeleted() {
            try {
                // Removes the title from both databases and the selection, then rebuilds the whole
                // list, which drops this row's view.
                PlaylistPickerFragment.this.playlistDatabase.removePlaylist(this.name);
                PlaylistPickerFragment.this.musicDatabase.removePlaylist(this.name);
                PlaylistPickerFragment.this.selectedTitles.remove(this.name);
                PlaylistPickerFragment.this.changed = true;
                PlaylistPickerFragment.this.refreshPlaylists();
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }

        @Override
        public void onClick(View v) {
            // Only the edit button opens the text input, prefilled with the current name. Other
            // clicks, such as on the title, do nothing.
            if (v.getId() == R.id.playlist_edit) {
                TextInputFragment poput = new TextInputFragment(this, this.name, true);
                poput.onClose();
            }

        }
    }

    /**
     * Rebuilt from scratch on every refresh.
     */
    List<PlaylistRow> rows = new ArrayList<PlaylistRow>();
    /**
     * Loaded once in the constructor and then kept in step by rename and delete.
     */
    final List<String> selectedTitles = new ArrayList<String>();
    /**
     * Opaque ARGB blue used for checked row titles.
     */
    final int highlightColor = 0xFF1976D2;
    /**
     * Set when rename or delete alters selectedTitles.
     */
    boolean changed;
    private LayoutInflater layoutInflater = BaseScreen.activity.getLayoutInflater();
    boolean forPlaylistMode;
    /**
     * Owned by this screen and closed in onClose when no layout is shown. musicDatabase is the
     * parent panel's instance.
     */
    PlaylistDatabase playlistDatabase = new PlaylistDatabase();
    MusicPlaylistDatabase musicDatabase;
    MusicFragment parentPanel;
    String musicKey;
    private final String playlistTitle;

    public PlaylistPickerFragment(MusicFragment panel, boolean playlistMode, String musicKey, String playlistTitle) {
        this.changed = false;
        this.parentPanel = panel;
        this.musicDatabase = panel.playlistFinder;
        this.forPlaylistMode = playlistMode;
        this.musicKey = musicKey;
        this.playlistTitle = playlistTitle;
        // Playlist mode reads one title per line from the stored record file. Track mode loads the
        // playlists holding musicKey, oldest first.
        if (playlistMode) {
            MusicLoader.readLines(QuarotiaSettings.getRecordFile(1470632960563L), this.selectedTitles);
        } else {
            this.musicDatabase.loadPlaylistsForMusic(musicKey, this.selectedTitles);
        }
        animated = false;
    }

    private void onAllMediaLayout() {

    }

    private void createPlaylistFromInput() {
        try {
            // The trimmed field text is the new title.
            TextView view = BaseScreen.setTextWithDrawable(rootView, R.id.playlist_input, -1, R.drawable.music_create_playlist);
            if (view != null) {
                String text = view.getText().toString().trim();
                if (text != null && text.length() > 0) {
                    // The list is rebuilt only for a new title. A duplicate still clears the field
                    // and hides the done button.
                    if (playlistDatabase.addPlaylist(text)) {
                        this.refreshPlaylists();
                    }
                    BaseScreen.findTextView(rootView, R.id.playlist_input).setText("");
                    // 4 is View.INVISIBLE, so the done button disappears until typing starts
                    // again.
                    BaseScreen.applyVisibilityIds(4, rootView, R.id.playlist_create_done);
                }
                BaseScreen.hideKeyboard(view);
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Returns null instead of throwing when the view is missing or not an EditText.
     */
    private static EditText findEditText(View owner, int id) {
        try {
            return (EditText) owner.findViewById(id);
        } catch (Exception e) {
            return null;
        }
    }

    protected abstract PlaylistPickerFragment.PlaylistRow createAllRow();

    protected abstract PlaylistPickerFragment.PlaylistRow createPlaylistRow(String name, int rowIndex);

    public final void uncheckClearBox() {
        try {
            BaseScreen.findCheckBox(rootView, R.id.clear_from_list).setChecked(false);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    protected final void refreshPlaylists() {
        try {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ViewGroup parent = BaseScreen.findViewGroup(rootView, R.id.playlist_linearlayout);
            // Views and rows are cleared first, so repeated refreshes do not stack duplicates.
            parent.removeAllViews();
            rows.clear();
            PlaylistPickerFragment.PlaylistRow allRow = this.createAllRow();
            int index = 0;
            // The all row is created every time but added only when unlocked. index counts only
            // added rows. Unlocked, with selection ["Run"] and stored [Run, Yoga], the all row is
            // 0, Run 1 and Yoga 2, and Run is skipped from the cursor.
            if (QuarotiaDatabase.isUnlocked(2618969)) {
                rows.add(allRow.addTo(parent, params));
                index++;
            }
            if (this.selectedTitles != null) {
                for (String title : this.selectedTitles) {
                    rows.add(this.createPlaylistRow(title, index).addTo(parent, params));
                    index++;
                }
            }
            Cursor cursor = this.playlistDatabase.getAllPlaylists();
            while (cursor.moveToNext()) {
                String title = cursor.getString(1);
                // Selected titles were added above, so they are skipped here to avoid listing them
                // twice.
                if (this.selectedTitles == null || !this.selectedTitles.contains(title)) {
                    rows.add(this.createPlaylistRow(title, index).addTo(parent, params));
                    index++;
                }
            }
            cursor.close();
            // The all row is passed even when it was not added to the list.
            this.bindSelectedRow(allRow);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    protected void onDoneClicked() {
        // Listeners are removed before the subclass builds its extra views and the screen is shown
        // again.
        BaseScreen.clearClickListeners(rootView, R.id.playlist_create_done,
                R.id.ok, R.id.music_row_play, R.id.all_media_layout);
        this.setupAdditionalViews();
        this.onClose();
    }

    /**
     * Hook for subclasses. It does nothing by default.
     */
    protected void onSelectionReset(List<String> titles, String musicKey) {
    }

    protected abstract void setupPlaylistListing();

    protected abstract void bindSelectedRow(PlaylistRow row);

    protected abstract void setupAdditionalViews();

    @Override
    public void afterTextChanged(Editable s) {
        try {
            // Runs after onTextChanged in the same edit. Emptying the field first shows the done
            // button there, then hides it again here and restores the create icon.
            if (s != null && s.length() <= 0) {
                BaseScreen.applyVisibilityIds(4, rootView, R.id.playlist_create_done);
                BaseScreen.findTextView(rootView, R.id.playlist_input)
                        .setCompoundDrawablesWithIntrinsicBounds(R.drawable.music_create_playlist, 0, 0, 0);
            }
        } catch (Exception ignored) {
        }

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onClose() {
        this.rootView = (ViewGroup) this.showLayout(R.layout.layout_music_playlist);
        if (this.rootView != null) {
            EditText editText = PlaylistPickerFragment.findEditText(rootView, R.id.playlist_input);
            // The fragment is the field's TextWatcher: the field shows the done button while it
            // has text and hides it when emptied.
            editText.addTextChangedListener(PlaylistPickerFragment.this);
            BaseScreen.setBackgroundById(this.rootView, R.id.music_row_play, BaseScreen.makeGradient(0xFF4CAF50, 0));
            BaseScreen.setClickListenerIds(this.rootView, this, R.id.playlist_create_done,
                    R.id.ok, R.id.music_row_play, R.id.all_media_layout, R.id.music_play_mode);
            // Rows must exist before setupPlaylistListing runs.
            this.refreshPlaylists();
            this.setupPlaylistListing();
            // Portrait sizes the card by ratio, while landscape rotates the layout instead.
            if (QuarotiaActivity.portrait) {
                BaseScreen.setCardSizeFromRatio(rootView, R.id.cardview, 8, 8, 10);
            } else {
                BaseScreen.rotateLayout(rootView, true);
            }
            BaseScreen.setCardTouchId(rootView, R.id.cardview);
            editText = (EditText) this.rootView.findViewById(R.id.playlist_input);
            editText.setHint(BaseScreen.getString2(R.string.new_playlist));
        } else {
            // No layout to show, so this screen's playlist database is closed.
            DatabaseHelper.closeAll(this.playlistDatabase);
        }

    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        try {
            int id = button.getId();
            if (id == R.id.all_media_checkbox) {
                // Checking all media clears both stored records, tells the subclass with null
                // titles and rebuilds the screen. Unchecking does nothing.
                if (checked) {
                    QuarotiaSettings.writeRecord(1470631458781L, null);
                    QuarotiaSettings.writeRecord(1470632960563L, null);
                    this.onSelectionReset(null, this.playlistTitle);
                    this.onClose();
                }
            } else if (id == R.id.clear_from_list && checked) {
                for (PlaylistRow row : this.rows) {
                    if (row != null) {
                        row.setChecked2(false);
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored while screenId is -1.
        if (this.screenId != -1) {
            int resId = v.getId();
            if (resId == R.id.playlist_create_done) {
                this.createPlaylistFromInput();
            } else if (resId == R.id.ok) {
                this.onDoneClicked();
            } else if (resId == R.id.all_media_layout) {
                this.onAllMediaLayout();
            }
        }

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Any edit shows the done button, fading it in the first time, and removes the create icon
        // from the field.
        try {
            View view = this.rootView.findViewById(R.id.playlist_create_done);
            if (view != null && view.getVisibility() != View.VISIBLE) {
                view.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.fade_in_600));
                view.setVisibility(View.VISIBLE);
            }
            BaseScreen.findTextView(rootView, R.id.playlist_input)
                    .setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }
}
