/*
 * Shows a screen listing playlist tracks, where the user can pick, play, clear or confirm the
 * music for one event. The first constructor works out from the tapped view which event key and
 * title apply and which row its tag names. onClose displays the layout and starts a MusicLoader,
 * which calls showTracks to fill the list and preselect the stored track. Tapping a track sets
 * selectedIndex, which confirm, play and delete depend on. confirm writes the choice through
 * saveSelection, then refreshes the parent and calls the listener.
 */
package app.music2;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.MusicPlayerManager;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;
import com.zenmelin.workout.quarotia.QuarotiaSettings;
import com.zenmelin.workout.quarotia.WorkoutTimer;

import advanced.cycle.AdvancedUtils;
import app.swipe.CollapsibleViewHolder;
import app.tts.events.ItemAdapter;
import app.ui2.ErrorLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MusicSelectFragment extends BaseScreen implements ItemAdapter.ItemViewProvider, MusicLoader.Callback, AdapterView.OnItemClickListener
{
    private RecyclerView list;
    /**
     * -1 means no track is chosen; confirm then saves nothing and play does nothing.
     */
    private int selectedIndex = -1;

    private long musicId;
    /**
     * cycle is the selected cycle, where 0 means all cycles, and cycleIndex is the row number from
     * the tapped view's tag.
     */
    private int cycle, cycleIndex;
    private final MusicAdvanceFragment parent;
    private boolean allCycles;
    private int titleRes = -1;
    private List<MusicItem> items;
    private MusicSelectListener listener;
    private MusicPlaylistDatabase loader;


    public interface MusicSelectListener
    {
        /**
         *
         * @param selected the selected value of music or null
         */
        void onSelectionDone(String selected);
    }

    /**
     * Static, so it is shared across instances; provideView reuses slot index mod 12, which means
     * rows 0 and 12 share one view.
     */
    private static View[] rowCache = new View[12];

    public MusicSelectFragment(int pCycle, MusicAdvanceFragment pHost, MusicSelectListener cb, View pView)
    {
        // Parses the tag that addRow set; preparation and cool-down rows carry tag 0.
        cycleIndex = Integer.valueOf(pView.getTag().toString());
        int id = pView.getId();
        cycle  = pCycle;
        listener = cb;

        if (id == R.id.music)
        {
            // Key 0 stands for the combined music icon, and saveSelection expands it to both the
            // workout and rest keys.
            musicId = 0;
            titleRes = -1;
        }
        else if (id == R.id.workout)
        {
            musicId = 1470803248656L;
            titleRes = R.string.workout;
        }
        else if (id == R.id.rest)
        {
            musicId = 1470803327789L;
            titleRes = R.string.rest;
        }
        else if (id == R.id.preparation)
        {
            musicId = 1470815627527L;
            titleRes = R.string.preparation;
        }
        else if (id == R.id.cooldown)
        {
            musicId = 1470815666406L;
            titleRes = R.string.cool_down;
            cycle = 0; // no cycle selection
        }

        parent = pHost;
        loader = new MusicPlaylistDatabase();

        // allCycles becomes true only when the cycle is 0 and the row is not cool-down; in every
        // other case it keeps its default of false.
        if (pCycle == 0)
        {
            if (id == R.id.cooldown)
                allCycles = false;
            else
                allCycles = true;
        }
    }

    /**  just display this music for selection
     */
    public MusicSelectFragment(MusicSelectListener cb, int cycle, int pCycle, long id)
    {
        cycleIndex = pCycle;
        musicId = id;
        parent = null;
        this.cycle = cycle;
        listener = cb;
        loader = new MusicPlaylistDatabase();

        // Only cool-down gets a title resource here; any other id leaves titleRes at -1, so the
        // title shows the row number.
        if (id == 1470815666406L)
            titleRes = R.string.cool_down;
    }

    private final void confirm()
    {
        setClickListenerIds(rootView, null, R.id.ok, R.id.cancel);

        if (selectedIndex != -1)
        {
            MusicItem item = items.get(selectedIndex);
            saveSelection(item.value);

            // Any confirmed choice other than cool-down also turns music on in the timer.
            if (musicId != 1470815666406L)
                WorkoutTimer.setMusicEnabled(true);
        }

        if (parent != null)
            parent.refresh();

        // The listener always gets null from here, so MusicAdvanceFragment's onSelectionDone does
        // not call showMusicEnable on this path.
        if (listener != null)
            listener.onSelectionDone(null);

        MusicPlayerManager.bindView(null);
        MusicPlayerManager.releasePlayer(true);
        onClose();
    }

    /**
     * Writes music, or clears it when null, for each cycle in range and each key. For example,
     * with allCycles, key 0 and getSetsCount returning 4, it records workout and rest for cycles 1
     * to 4, which is eight writes, all at row cycleIndex.
     */
    private final void saveSelection(String music)
    {
        int firstCycle = allCycles ? 1 : cycle;
        int lastCycle = allCycles ? QuarotiaDatabase.getSetsCount() : cycle;
        long musicIds[] = musicId == 0 ? new long[] { 1470803248656L, 1470803327789L }: new long[] { musicId };

        for (int mi = firstCycle; mi <= lastCycle; ++mi)
            for (long eventId : musicIds)
                QuarotiaSettings.recordEvent(eventId, mi, cycleIndex, music);
    }

    @Override
    public final void onClose()
    {
        rootView = showLayout(R.layout.layout_music_advanced_music_select);

        if (rootView != null)
        {
            // Row 0 means the preparation or cool-down row, which shows its title resource alone;
            // workout or rest rows append the row number and name, such as " 3 (Workout)".
            if (titleRes == -1)     // Music for workout or rest
                appendText(rootView, R.id.title, " " + cycleIndex);
            else if (cycleIndex == 0)
                setTextResource(rootView, R.id.title, titleRes);
            else
                appendText(rootView, R.id.title, " " + cycleIndex + " (" + getString2(titleRes) + ")");

            list = (RecyclerView) rootView.findViewById(R.id.recyclerView);
            list.setLayoutManager(new LinearLayoutManager(activity));
            ArrayList<String> allItems = new ArrayList<String>();
            File savedMusicInMusic = QuarotiaSettings.getRecordFile(1470632960563L);
            // If reading the saved playlist file returns null, MusicLoader receives null instead
            // of the list.
            allItems = loader.readPlaylistFile(savedMusicInMusic, allItems) == null ? null : allItems;
            new MusicLoader(this, allItems).execute();
            setClickListenerIds(rootView, this, R.id.ok, R.id.cancel, R.id.delete, R.id.play_music);
            // Set layout size and  touch area.
            setCardSize(rootView, 8, 9);
            setCardTouchId(rootView, R.id.cardview);
            setBackgroundById(rootView, R.id.title, makeDrawable(-2039584, 0.0F, 0,
                    new float[] { 5.0F, 5.0F, 5.0F, 5.0F, 0.0F, 0.0F, 0.0F, 0.0F }));
            setBackgroundById(rootView, R.id.play_music, getBadgeDrawable(true));
        }
        else
            loader.close();
    }

    private class MusicListAdapter extends RecyclerView.Adapter<CollapsibleViewHolder> implements android.view.View.OnClickListener
    {
        private final List<MusicItem> items;
        private final int count;

        public MusicListAdapter(List<MusicItem> pItems)
        {
            items = pItems;
            // The count is fixed when the adapter is built, so showTracks makes a new adapter for
            // each new list.
            count = items.size();
        }

        @Override
        public void onBindViewHolder(CollapsibleViewHolder holder, int index)
        {
            try
            {
                View v = holder.itemView;
                // The position is stored as the view id, and onClick reads it back as the index
                // into items.
                v.setId(index);
                setTextString(v, R.id.label, items.get(index).title);
            }
            catch(Exception err)
            {
                ErrorLogger.log(err);
            }
        }

        @Override
        public CollapsibleViewHolder onCreateViewHolder(ViewGroup parent, int res)
        {
            View v = inflateClickable(res, parent, this);
            applyVisibilityOf(View.VISIBLE, v, R.id.separator);
            CollapsibleViewHolder holder = new CollapsibleViewHolder(v);
            return holder;
        }

        @Override
        public int getItemCount()
        {
            return count;
        }

        @Override
        public int getItemViewType(int index)
        {
            // The view type is the layout id itself, and onCreateViewHolder inflates it as res.
            return R.layout.ios_classic_music_row;
        }

        @Override
        public void onClick(View v)
        {
            try
            {
                int index = v.getId();
                MusicPlayerManager.releasePlayer(false);
                selectedIndex = index;
                setTextString(rootView, R.id.selected, MusicFragment.fileNameWithoutExtension(items.get(index).value));
                applyVisibilityIds(View.VISIBLE, rootView, R.id.delete, R.id.play_music);
            }
            catch(Exception err)
            {
                ErrorLogger.log(err);
            }
        }
    }

    @Override
    public final void onClick(View v)
    {
        // Clicks are ignored while screenId is -1.
        if (screenId == -1)
            return;

        int id = v.getId();

        if (id == R.id.ok)
            confirm();
        else if (id == R.id.cancel)
        {
            setClickListenerIds(rootView, null, R.id.ok, R.id.cancel);
            MusicPlayerManager.bindView(null);
            MusicPlayerManager.releasePlayer(true);
            onClose();
        }
        else if (id == R.id.delete)
        {
            // Saving null clears the same cycles and keys that confirm would write, then hides the
            // delete and play buttons and drops the selection.
            saveSelection(null);
            setTextString(rootView, R.id.selected, " ");
            v.setVisibility(View.INVISIBLE);
            selectedIndex = -1;
            applyVisibilityIds(View.INVISIBLE, rootView, R.id.play_music);
        }
        else if (id == R.id.play_music)
        {
            if (selectedIndex != -1)
            {
                try
                {
                    // If a player has started, this only toggles it; otherwise it binds this
                    // screen, loads the selected track's value and starts playback.
                    if (MusicPlayerManager.isStarted())
                        MusicPlayerManager.togglePlayPause();
                    else
                    {
                        MusicPlayerManager.bindView(rootView);
                        MusicPlayerManager.ensurePlayer();
                        MusicItem item = items.get(selectedIndex);
                        MusicPlayerManager.loadTrack(item.value);
                        MusicPlayerManager.resume();
                    }
                }
                catch(Exception err)
                {
                    ErrorLogger.log(err);
                }
            }
        }
    }

    @Override
    public View provideView(int index, View oldView, ViewGroup list)
    {
        // Rows are reused from the shared cache instead of being inflated again, and only the
        // title is rebound.
        int vIndex = index % rowCache.length;
        MusicItem node = items.get(index);
        View v = rowCache[vIndex];

        if (v == null)
        {
            v = inflater.inflate(R.layout.layout_music_row, list, false);
            rowCache[vIndex] = v;
        }

        setTextString(v, R.id.row_title, node.title);

        return v;
    }

    @Override
    public void setScanning(boolean mode)
    {

    }

    @Override
    public void showTracks(List<MusicItem> items)
    {
        this.items = items;
        MusicListAdapter adapter = new MusicListAdapter(items);
        list.setAdapter(adapter);
        String selectedMusic;

        // For key 0, a track counts as selected only when workout and rest hold the same value,
        // which matches the single note that refresh shows. Cycle 0 reads cycle 1, as refresh
        // does.
        if (musicId == 0)
        {
            String workout = AdvancedUtils.getStringForIndexes(1470803248656L, this.cycle == 0 ? 1 : this.cycle, cycleIndex);
            String rest = AdvancedUtils.getStringForIndexes(1470803327789L, this.cycle == 0 ? 1 : this.cycle, cycleIndex);
            selectedMusic = workout != null && rest != null && workout.equals(rest) ? workout : null;
        }
        else if (musicId == 1470815666406L)
            selectedMusic = AdvancedUtils.getString(1470815666406L);
        else
            selectedMusic = AdvancedUtils.getStringForIndexes(musicId, this.cycle == 0 ? 1 : this.cycle, cycleIndex);

        // If the stored value is not in the list, its name still shows but selectedIndex stays -1;
        // with no stored music, the delete button is hidden.
        if (selectedMusic != null)
        {
            setTextString(rootView, R.id.selected, MusicFragment.fileNameWithoutExtension(selectedMusic));

            for(int si = 0; si < items.size(); ++si)
                if (selectedMusic.equals(items.get(si).value))
                {
                    selectedIndex = si;
                    break;
                }
        }
        else
            applyVisibilityIds(View.INVISIBLE, rootView, R.id.delete);
    }

    @Override
    public void onItemClick(AdapterView<?> lv, View v, int index, long id)
    {
        try
        {
            // Handles taps the same way as the adapter's onClick: it stops any preview, records
            // the index and shows the delete and play buttons.
            MusicPlayerManager.releasePlayer(false);
            selectedIndex = index;
            setTextString(rootView, R.id.selected, MusicFragment.fileNameWithoutExtension(items.get(index).value));
            applyVisibilityIds(View.VISIBLE, rootView, R.id.delete, R.id.play_music);
        }
        catch(Exception err)
        {
            ErrorLogger.log(err);
        }
    }
}
