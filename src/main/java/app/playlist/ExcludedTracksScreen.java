/*
 * Lists stored track entries whose media still resolves to a titled audio item, shows each as a
 * checkbox row, and deletes from QuarotiaDatabase every row the user unchecks before leaving.
 * onClose shows the layout and calls runInBackground. onBackgroundWork walks the pairs cursor,
 * looks up each title through the MediaStore content resolver, then posts run() to the handler to
 * build the list. The tracks list and trackCount are shared between that load and
 * ExcludedTracksAdapter, which finds rows by position.
 */
package app.playlist;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.swipe.CollapsibleViewHolder;
import app.ui2.ErrorLogger;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;

import java.util.ArrayList;
import java.util.List;

public class ExcludedTracksScreen extends BaseScreen implements Runnable {

    private final BaseScreen parent;

    /**
     * Read by position: a row's view id is its index in this list.
     */
    private final List<Track> tracks = new ArrayList<>();
    private final ExcludedTracksAdapter adapter = new ExcludedTracksAdapter();
    private final Drawable checkedIcon = getIconDrawable(13834110);
    private final Drawable uncheckedIcon = getIconDrawable(13834123);
    
    /**
     * A copy of tracks.size() taken after loading ends. The adapter counts rows from this field,
     * not from tracks.
     */
    private int trackCount;

    private class Track {
        String title;
        long mediaId;
        /**
         * New rows start checked, so only rows the user unchecks are deleted on save.
         */
        boolean selected = true;

        public Track(long id, String title){
            this.title = title;
            mediaId = id;
        }
    }

    public ExcludedTracksScreen(BaseScreen parent) {
        screenTag = 30342690;
        this.parent = parent;
        setPreviousScreen(parent, this);
    }

    @Override
    public final void onBackgroundWork() {
            try {
                // Cleared first so a repeated load does not append duplicates.
                tracks.clear();
                Cursor pairCursor = QuarotiaDatabase.queryPairs();
                if (pairCursor != null) {
                    // Cache columns
                    String[] columns = {MediaStore.Audio.Media.TITLE};
                    // One array is reused for every lookup; only its single element changes per
                    // pair.
                    String[] whereArgs = new String[1];
                    ContentResolver cr = activity.getContentResolver();
                    
                    while (pairCursor.moveToNext()) {
                        // Column 0 is matched against MediaStore _ID. Column 1 is the row id kept
                        // in the Track and later passed to deleteRowId.
                        String mediaId = pairCursor.getString(0);
                        long mediaRowId = pairCursor.getLong(1);
                        
                        whereArgs[0] = mediaId;

                        Cursor mediaCursor = cr.query(
                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            columns,
                            MediaStore.Audio.Media._ID + "=?",
                            whereArgs,
                            null
                        );

                        if (mediaCursor != null) {
                            // Only the first match is read. A pair whose media is gone or whose
                            // title is null gets no row.
                            if (mediaCursor.moveToNext()) {
                                String title = mediaCursor.getString(0);
                                if (title != null) {
                                    tracks.add(new Track(mediaRowId, title));
                                }
                            }
                            mediaCursor.close();
                        }
                    }
                    pairCursor.close();
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
            // Runs even after a caught exception, so the list shows whatever was collected before
            // the failure.
            trackCount = tracks.size();
            handler.post(this);
    }

    @Override
    public void onClose() {
        if ((rootView = showLayout(R.layout.ios_generic_layout)) != null) {
            setNavigationTitleOnly(this, getString2(R.string.excluded));
            setupRecyclerList(true);
            runInBackground();
        } else {
            clearReturnScreen(parent);
        }
    }

    private class ExcludedTracksAdapter extends RecyclerView.Adapter<CollapsibleViewHolder> implements View.OnClickListener {
        private int last;
        @Override
        public void onBindViewHolder(@NonNull CollapsibleViewHolder h, int y) {
            try {
                View v = h.itemView;
                // The position becomes the view id so onClick can find its Track.
                v.setId(y);
                
                Track t = tracks.get(y);
                setCheckRow(v, t.selected ? checkedIcon : uncheckedIcon, t.title);

            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
        @NonNull
        @Override
        public CollapsibleViewHolder onCreateViewHolder(@NonNull ViewGroup p, int vt) {
            View v = inflateClickable(vt, p, this);
            if (vt == R.layout.ios_row_select_label_bottom) {
                // When there is only one row, that row is both top and bottom. It therefore gets a
                // fully rounded background rather than the automatic corners.
                if(trackCount > 1) setRowCornersAuto(v, vt);
                else setRoundedBackground(v, QuarotiaDatabase.defaultColor, 1);
            }
            return new CollapsibleViewHolder(v);
        }
        @Override
        public int getItemCount() {
            // last is recomputed on every count query, and getItemViewType uses it. With
            // trackCount 3, last is 2: positions 0 and 1 use ios_row_select_label and position 2
            // uses the bottom layout.
            last = trackCount - 1;
            return trackCount;
        }
        @Override
        public int getItemViewType(int p) {
            return p < last ? R.layout.ios_row_select_label : R.layout.ios_row_select_label_bottom;
        }
        @Override
        public void onClick(View v) {
            try {
                int i = v.getId();
                Track t = tracks.get(i);
                t.selected = !t.selected;
                // Rebinds just this row, which swaps its icon to match the new state.
                notifyItemChanged(i, "");
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    }

    @Override
    public void onClick(View view) {
        try {
            int id = view.getId();
            if (id == R.id.ok || id == R.id.navigation_bar_title_back) {
                // Deletions run before onClose redisplays the screen.
                saveExclusions();
                onClose();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    private void saveExclusions() {
        try {
            boolean saveNeeded = false;
            // Remove any entries with unchecked checkboxes
            for (Track t : tracks) {
                if (!t.selected) {
                    QuarotiaDatabase.deleteRowId(t.mediaId);
                    saveNeeded = true;
                }
            }
            // The parent is told only when at least one row was deleted. For example, if all three
            // rows stay checked, no event is sent.
            if(saveNeeded) {
                parent.onEvent(30345912);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void run() {
        try {
            // A fresh ConcatAdapter per load, so rows from an earlier load are not added twice.
            listAdapter = new androidx.recyclerview.widget.ConcatAdapter();
            addBlankRow();
            addRow(adapter);
            reloadList(true);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
}
