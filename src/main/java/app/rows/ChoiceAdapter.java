/*
 * Shows a RecyclerView list of selectable text rows, each backed by a Slot that holds text, a
 * checked flag, a value and its list index, below an optional title header at adapter position 0.
 * Rows are filled through addItem, appendSlot, the pending list or the cursor loaders, and
 * updateRange must run afterwards, because getItemCount returns the cached itemCount and not the
 * list size. Row taps go through onClick, which moves or toggles the check and reports the index
 * to the host, while taps on a row's action view go through ItemClickListener. The SortListener
 * built by bindRecycler switches on a drag mode in which ItemTouchHelper calls onMove.
 */
package app.rows;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.image.TouchEffects;
import app.swipe.CollapsibleViewHolder;
import app.swipe.SwipeCallback;
import app.ui2.ErrorLogger;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ChoiceAdapter<T> extends BaseRowAdapter implements SwipeCallback.OnMoveListener {

    /**
     * Created by bindRecycler and null until then, yet both the header actions and the sort-mode
     * rows are handed it.
     */
    private ChoiceAdapter<T>.SortListener sortListener;

    /**
     * Adapter position of the last row, which gets the bottom layout in getItemViewType; set by
     * updateRange.
     */
    private int bottomIndex;
    /**
     * Next index handed out by appendSlot and appendAll; it is reset to 0 wherever items is
     * cleared.
     */
    private int counter = 0;

    private final BaseScreen host;
    private final List<Slot<T>> items;
    private final String title;
    private final String subtitle;
    private final ChoiceAdapter<T>.ItemClickListener clickListener;

    /**
     * A non-zero value picks the median title layout, but only while setFlags has not been called.
     */
    private int medianStyle = 0;
    /**
     * Set by setActionsVisible and consumed by the next bind of position 0, which applies
     * actionsVisible to the actions layout.
     */
    private  boolean pendingActions = false;

    private boolean dragEnabled;
    private boolean singleSelect = true;

    /**
     * When limited is set, only rows whose index is above this show the action view; the action
     * event also fires only above it, and -1 admits every row.
     */
    private int limit = -1;
    private boolean limited = false;

    private boolean flagsSet;
    private boolean topFlag;
    private boolean bottomFlag;

    /**
     * Staging list created by startPending; its rows join items only when flushPending or
     * updateRange runs.
     */
    private List<Slot<T>> pending;

    private final Drawable uncheckedIcon = BaseScreen.getIconDrawable(13834123);
    private final Drawable checkedIcon = BaseScreen.getIconDrawable(13834110);

    private boolean sortMode;
    private Drawable actionIcon;
    private Drawable sortIcon;

    private Slot<T> lastClicked;
    /**
     * Returned by getItemCount; it is 0 until updateRange or setCountVisible sets it, so adding
     * items alone does not show them.
     */
    private int itemCount;
    /**
     * 1 when a title exists, else 0; added to a slot index to get its adapter position.
     */
    private final int headerCount;
    private final boolean clickable;

    private View.OnTouchListener touchListener = null;
    private boolean actionsVisible = true;

    /**
     * When subtitle is true, the subtitle text is built from the title by
     * BaseScreen.formatChooseMessage; otherwise no subtitle is shown.
     */
    public ChoiceAdapter(BaseScreen host, String title, boolean subtitle, boolean clickable){
        this(host, title, subtitle? BaseScreen.formatChooseMessage(title):null, clickable);
    }

    public ChoiceAdapter(BaseScreen host, boolean clickable){
        this(host, null, null, clickable);
    }

    public ChoiceAdapter(BaseScreen host, String title, String subtitle, boolean clickable){
        this.host = host;
        this.title = title;
        this.subtitle = subtitle;
        this.items = new ArrayList<>();
        this.clickable = clickable;
        this.headerCount = title == null? 0: 1;
        // Only clickable adapters get an action-view listener, and dragEnabled starts from the
        // same flag.
        clickListener = clickable? new ItemClickListener(): null;
        dragEnabled = clickable;
    }

    /**
     * Handles taps on a row's action view: the slot is found from the parent row's id, the host
     * sees the click, and rows whose index is past limit also raise an event carrying the index
     * and the slot.
     */
    private class ItemClickListener implements View.OnClickListener{

        @Override
        public void onClick(View view) {
            try {
                lastClicked = getItemForView(view);
                host.onClick(view);

                if(lastClicked.index > limit){
                    host.onEvent(31842635, lastClicked.index, lastClicked);
                }
            }
            catch (Exception ignored) {
                ErrorLogger.log(ignored);
            }
        }
    }

    /**
     * The cast to T is unchecked, so a wrong value type is not caught here; failures are logged
     * rather than thrown.
     */
    private void appendItem(String text, boolean checked, Object value){
        try {
            //noinspection unchecked
            appendSlot(new Slot<T>(text, checked, (T) value));
        }
        catch (Exception error){
            ErrorLogger.log(error);
        }
    }

    /**
     * Same as appendItem but into pending, which must already exist from startPending.
     */
    private void addPendingItem(String text, boolean checked, Object value){
        try {
            //noinspection unchecked
            Slot<T> item = new Slot<>(text, checked, (T) value);
            pending.add(item);
        }
        catch (Exception error){
            ErrorLogger.log(error);
        }
    }

    /**
     * Builds the SortListener around the container's recyclerView; the header actions and the drag
     * handles receive null if this has not run before they are bound.
     */
    public final void bindRecycler(View container) {
        try {
            ChoiceAdapter<T>.SortListener listener = new SortListener(container.findViewById(R.id.recyclerView));
            sortListener = listener;
        }catch (Exception error){
            ErrorLogger.log(error);
        }
    }

    /** Returns true when no item has the trimmed text, false when one has it or the text is null. */
    public final boolean isNewItem(String item) {
        if(item != null) {
            String key = item.trim();
            for (Slot<T> slot : items) {
                if (key.equals(slot.text)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Flushes any staged rows, then caches the row count and the last position: with a title and 3
     * items, itemCount is 4 and bottomIndex is 3.
     */
    public final void updateRange(){
        if(pending != null){
            if(pending.size() > 0) flushPending();
        }

        itemCount = headerCount + items.size();
        bottomIndex = itemCount - 1;
    }

    /**
     * Creates the staging list on first use and empties it on later calls, dropping any rows not
     * yet flushed.
     */
    public void startPending(){
        if(pending == null){
            pending = new ArrayList<>();
        }
        pending.clear();
    }

    /** Adds to pending list only. Needs to be flushed before updating UI. */
    public void addPending(String title, boolean checked, T id){
        // Throws a NullPointerException if startPending has not run, since pending is still null.
        pending.add(new Slot<T>(title, checked, id));
    }

    /**
     * Appends the staged rows after the existing items with the next indices, then empties the
     * stage; the visible count changes only after updateRange.
     */
    public void flushPending(){
        appendAll(pending);
        pending.clear();
    }

    /**
     * Rebinds one row at slot.index plus the header offset; nothing happens before the first bind,
     * and the right row is hit only while the slot's index matches its list position.
     */
    public final void refreshSlot(Slot<T> slot) {
        try {
            if (bound) {
                int viewId = slot.index + headerCount;
                notifyItemChanged(viewId, "");
            }
        }catch (Exception error){
            ErrorLogger.log(error);
        }
    }

    public final void setActionsVisible(boolean visible){
        try {
            actionsVisible = visible;
            pendingActions = true;

            // The header sits at position 0 when a title exists, so this rebinds the header itself.
            if(bound) notifyItemChanged(0, "");
        }
        catch (Exception ignored){
            ErrorLogger.log(ignored);
        }
    }

    /**
     * Toggles sort mode from the header's sort button and starts drags from a row's handle; the
     * ItemTouchHelper is built on the first toggle and is attached only while sorting.
     */
    private class SortListener implements View.OnClickListener, View.OnTouchListener {

        private final RecyclerView recyclerView;
        private SwipeCallback callback;
        private ItemTouchHelper itemTouchHelper;

        public SortListener(RecyclerView recyclerView){
            this.recyclerView = recyclerView;
        }

        @Override
        public void onClick(View view) {
            try{
                int viewId = view.getId();
                if(viewId == R.id.sort){
                    sortMode = BaseScreen.toggleSelectedStyle(view, sortMode);

                    // Built once, on the first toggle, together with the handle and action icons
                    // that onBindViewHolder uses.
                    if(callback == null){
                        callback = new SwipeCallback(ChoiceAdapter.this);
                        itemTouchHelper = new ItemTouchHelper(callback);
                        sortIcon = BaseScreen.getIconDrawable(26150224);
                        actionIcon = BaseScreen.getIconDrawable(13834151);
                    }
                    if(sortMode){
                        itemTouchHelper.attachToRecyclerView(recyclerView);
                    }
                    else{
                        // Detaching with null stops drag handling when sort mode ends.
                        itemTouchHelper.attachToRecyclerView(null);
                    }
                    // Every row is rebound so that handles and click listeners match the new mode.
                    if(bound) {
                        notifyDataSetChanged();
                    }
                }
            }
            catch (Exception ignored){
                ErrorLogger.log(ignored);
            }
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            try {
                // The handle's tag holds its ViewHolder, set in onBindViewHolder, so a press
                // starts dragging that row at once.
                if (sortMode && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    itemTouchHelper.startDrag((RecyclerView.ViewHolder) v.getTag());
                }
            }
            catch (Exception ignored){
                ErrorLogger.log(ignored);
            }
            // Returning false leaves the touch event to other handlers.
            return false;
        }
    }


    /**
     * Adapter positions arrive counting the header, so one is subtracted to get list indices, and
     * out-of-range moves do nothing. The two slots are passed to Slot.swap and both rows are
     * rebound; the list order itself is not changed here. A move from position 2 to 3 uses slots 1
     * and 2 and rebinds positions 2 and 3.
     */
    @Override
    public void onMove(int fromPosition, int toPosition) {
        int size = 0;
        try {
            size = items.size();
            fromPosition--;
            toPosition--;

            if(fromPosition >= 0 && toPosition >= 0 && fromPosition < size && toPosition < size) {
                Slot<T> moved = items.get(fromPosition);
                Slot<T> replaced = items.get(toPosition);

                moved.swap(replaced);

                notifyItemChanged(fromPosition + 1, "");
                notifyItemChanged(toPosition + 1, "");
            }
        }
        catch (Exception e){
            try {
                ErrorLogger.log(e);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }
    }

    /**
     * Header positions only apply any pending action visibility; row positions render their slot
     * and wire listeners for the current mode.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onBindViewHolder(CollapsibleViewHolder holder, int position) {
        try {
            View itemView = holder.itemView;
            // Marks the adapter as shown, which lets refreshSlot and the other notify calls run.
            bound = true;

            if (position >= headerCount) {
                if(stateSet) holder.setShown(checked);

                final int index = position - headerCount;
                // The row view's id is the slot index; onClick and getItemForView read it back to
                // find the slot.
                itemView.setId(index);
                Slot<T> item = items.get(index);
                BaseScreen.setTextString(itemView, R.id.label, item.text);
                ImageView icon = itemView.findViewById(R.id.check);
                icon.setImageDrawable(item.flag? checkedIcon: uncheckedIcon);

                ImageView actionView = itemView.findViewById(R.id.action);

                // With limit 1, for example, rows 0 and 1 hide the action view and rows 2 and up
                // show it.
                if(limited) {
                    actionView.setVisibility(index > limit ? View.VISIBLE : View.GONE);
                }

                // In sort mode the action view becomes a drag handle and every click listener is
                // removed, so taps cannot change checks during a drag.
                if (sortMode) {
                    actionView.setImageDrawable(sortIcon);
                    actionView.setTag(holder);
                    actionView.setOnTouchListener(sortListener);
                    actionView.setOnClickListener(null);
                    actionView.setClickable(false);
                    itemView.setOnClickListener(null);
                }
                else {
                    // Only when setFlags included 1 does the action view get the action icon and
                    // click handling; multi-select rows with drag enabled also get touch feedback
                    // on it.
                    if (bottomFlag){
                        if(actionIcon != null){
                            actionView.setImageDrawable(actionIcon);
                        }
                        actionView.setOnTouchListener(touchListener);
                        actionView.setOnClickListener(clickListener);

                        if(dragEnabled && !singleSelect){
                            BaseScreen.setTouchFeedbackAll(actionView);
                        }
                    }
                    // Restores the row tap handling that sort mode removed.
                    itemView.setOnClickListener(this);
                }
            }
            else if(pendingActions){
                BaseScreen.showIdsIf(actionsVisible, itemView, R.id.actions_layout);
                pendingActions = false;
            }
        }
        catch (Exception e){
            ErrorLogger.log(e);
        }
    }

    /**
     * Position 0 is the header when a title exists, or a corner-container row otherwise; later
     * positions before bottomIndex use the middle layout and bottomIndex uses the bottom layout.
     * Without a title and with 3 items, bottomIndex is 2: position 0 is the container, 1 is
     * middle, 2 is bottom. The returned layout id is also the id onCreateViewHolder inflates.
     */
    @Override
    public int getItemViewType(int position) {
        if(position > 0) {
            if(position < bottomIndex){
                return R.layout.ios_row_select_label_action;
            }
            else{
                return R.layout.ios_row_select_label_action_bottom;
            }
        }

        if(title != null){
            // Once setFlags has run, the plain title layout is used regardless of medianStyle.
            if(flagsSet){
                return R.layout.ios_row_title_actions;
            }

            return medianStyle != 0? R.layout.ios_row_title_actions_median: R.layout.ios_row_title_actions;
        }

        return R.layout.ios_row_corner_container;
    }

    /**
     * false empties the visible list without touching items; true shows the header and all rows
     * again.
     */
    public final void setCountVisible(boolean visible){
        try {
            if(visible) itemCount = headerCount + items.size();
            else itemCount = 0;

            notifyDataSetChanged();
        }
        catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public CollapsibleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Title layouts get the title, the subtitle or a hidden text view, the actions chosen by
        // setFlags and corner style 2; all other layouts become rows wired to this adapter's
        // onClick.
        View view = BaseScreen.inflateOnly(viewType, parent);


        if(viewType == R.layout.ios_row_title_actions || viewType == R.layout.ios_row_title_actions_median){
            BaseScreen.setTextString(view, R.id.label, title);

            if(subtitle == null) {
                BaseScreen.applyVisibilityOf(View.GONE, view, com.google.android.gms.auth.api.R.id.text);
            }
            else {
                BaseScreen.setTextString(view, com.google.android.gms.auth.api.R.id.text, subtitle);
            }
            if(flagsSet) {
                TitleActionsAdapter.bindActions(view, host, topFlag, bottomFlag, sortListener);
            }
            BaseScreen.setRowCorners(view, 2);
        }
        else {
            if(viewType == R.layout.ios_row_corner_container){
                // The container layout is filled with a row layout, so the first untitled row
                // still binds as an item.
                BaseScreen.fillRow(view, R.layout.ios_row_select_label_action, 2);
            }

            view.setOnClickListener(this);

            View actionView = view.findViewById(R.id.action);
            if(clickable) {
                actionView.setOnClickListener(clickListener);

                if(dragEnabled) {
                    // Single-select rows give touch feedback on the whole row, multi-select rows
                    // only on the action view.
                    if(singleSelect) {
                        BaseScreen.setTouchFeedbackAll(view);
                    }
                    else{
                        BaseScreen.setTouchFeedbackAll(actionView);
                    }
                }
            }
            else{
                // Non-clickable adapters hide the action view when it is created.
                actionView.setVisibility(View.GONE);
            }


            if(viewType == R.layout.ios_row_select_label_action_bottom){
                BaseScreen.setRowCorners(view, 3);
            }
        }

        return new CollapsibleViewHolder(view);
    }

    public final int getSize(){
        return items.size();
    }

    public final void resetItems() {
        counter = 0;
        items.clear();
    }

    /**
     * Gives the slot the next index from counter, so indices follow insertion order; updateRange
     * is still needed before the row shows.
     */
    public final void appendSlot(Slot<T> item){
        item.index = counter;
        items.add(item);
        counter += 1;
    }

    /**
     * Numbers each slot the same way as appendSlot, in list order.
     */
    public final void appendAll(List<Slot<T>> items){
        for(Slot<T> slot: items){
            slot.index = counter;
            this.items.add(slot);
            counter += 1;
        }
    }

    /**
     * Sets one flag without touching the others, so single selection is not enforced here; an
     * out-of-range index is logged.
     */
    public final void setCheckedAt(int index, boolean flag){
        try {
            Slot<T> item = items.get(index);
            item.flag = flag;
            refreshSlot(item);
        }
        catch (Exception error){
            ErrorLogger.log(error);
        }
    }

    /**
     * Like setCheckedAt, but the row is rebound only when notifyClient is true.
     */
    public final void setCheckedNotify(int index, boolean flag, boolean notifyClient){
        try {
            Slot<T> item = items.get(index);
            item.flag = flag;
            if(notifyClient) refreshSlot(item);
        }
        catch (Exception error){
            ErrorLogger.log(error);
        }
    }

    /**
     * Checks every slot whose text equals the trimmed value and unchecks the rest; if none
     * matches, defaultIndex is checked as well. For "Arm " with texts [Leg, Arm], slot 1 is
     * checked; for "Back", both are unchecked and defaultIndex 0 then checks slot 0. An empty
     * value leaves the flags as they were and applies only the default, and null does nothing.
     */
    public final void checkByText(String paramValue, int defaultIndex){
        if(paramValue != null) {

            paramValue = paramValue.trim();
            boolean found = false;
            if(!paramValue.isEmpty()) {
                for (Slot<T> item : this.items) {
                    if (paramValue.equals(item.text)) {
                        item.flag = true;
                        found = true;
                    } else {
                        item.flag = false;
                    }
                }
            }

            if (!found) {
                if (defaultIndex != -1 && defaultIndex < items.size()) {
                    items.get(defaultIndex).flag = true;
                }
            }
            if (bound) notifyDataSetChanged();
        }
    }

    /**
     * Rows bound before this call keep a null touch listener on the action view until they are
     * rebound.
     */
    public final void initTouchListener(){
        touchListener = TouchEffects.getSharedListener();
    }

    /**
     * Finds the slot by the tapped row's id. In single-select mode a tap on an unchecked row
     * unchecks the first checked slot, checks this one, rebinds both and reports the index; a tap
     * on a checked row leaves it checked and, for clickable adapters with an index above limit,
     * raises the action event instead. In multi-select mode the flag flips and the index is
     * reported.
     */
    @Override
    public void onClick(View view) {
        try {
            int toggleIndex = view.getId();

            Slot<T> selectedItem = items.get(toggleIndex);

            lastClicked = selectedItem;

            if (singleSelect) {
                if (!selectedItem.flag) {
                    int indexToUncheck = -1;

                    int index = 0;
                    for (Slot<T> item : items) {
                        if (item.flag) {
                            indexToUncheck = index;
                            item.flag = false;
                            // Only the first checked slot found is cleared.
                            break;
                        }
                        index += 1;
                    }

                    if (indexToUncheck != -1) {
                        index = indexToUncheck + headerCount;
                        notifyItemChanged(index, "");
                    }

                    selectedItem.flag = true;

                    // Adapter positions add headerCount; the event is given the plain index back.
                    toggleIndex += headerCount;
                    notifyItemChanged(toggleIndex, "");

                    host.onEvent(31830894, toggleIndex - headerCount);
                }
                else{
                    if(clickable && toggleIndex > limit) {
                        host.onEvent(31842635, toggleIndex, selectedItem);
                    }
                }
            }
            else {
                selectedItem.flag = !selectedItem.flag;
                toggleIndex += headerCount;
                notifyItemChanged(toggleIndex, "");

                host.onEvent(31830894, toggleIndex - headerCount);
            }

        } catch (Exception error) {
            ErrorLogger.log(error);
        }
    }

    public void addItemRes(int titleResId, boolean checked, T uid){
        addItem(BaseScreen.getString2(titleResId), checked, uid);
    }

    /**
     * Builds the slot with a raw Slot type; updateRange is still needed before the row appears.
     */
    public void addItem(String title, boolean checked, T data){
        appendSlot(new Slot(title, checked, data));
    }

    /**
     * Sets every flag and, once bound, rebinds all rows.
     */
    public final void setAllChecked(boolean flag){
        try {
            for(Slot<T> item: items){
                item.flag = flag;
            }
            if(bound) notifyDataSetChanged();
        }
        catch (Exception error){
            ErrorLogger.log(error);
        }
    }

    public final String joinChecked(String separator){
        return joinItems(separator, false);
    }

    public final String joinAll(String separator){
        return joinItems(separator, true);
    }

    /**
     * Joins slot values, not texts, in list order, taking every slot or only the checked ones;
     * values [3, 5] with "," give "3,5", and no matching slots give an empty string.
     */
    public final String joinItems(String separator, boolean ignoreFlag){
        boolean first = true;

        StringBuilder headers = new StringBuilder();

        for(Slot<T> item: items){
            if(ignoreFlag || item.flag){
                if(first){
                    first = false;
                }
                else{
                    headers.append(separator);
                }
                headers.append(item.value);
            }
        }

        return headers.toString();
    }

    /**
     * 0 sets topFlag and 1 sets bottomFlag, and other numbers are ignored; any call, even with no
     * arguments, sets flagsSet, which forces the plain title layout and makes the header bind its
     * actions.
     */
    public final void setFlags(int ... args){
        flagsSet = true;
        for(int index: args){
            if(index == 0) topFlag = true;
            else if(index == 1) bottomFlag = true;
        }
    }

    @Override
    public int getItemCount() {
        return itemCount;
    }

    public final void setMedianStyle(int style) {
        medianStyle = style;
    }

    public final Slot<T> getLastClicked() {
        return lastClicked;
    }

    /**
     * Also turns on per-row action visibility in onBindViewHolder.
     */
    public final void setLimit(int limit) {
        this.limited = true;
        this.limit = limit;
    }

    /**
     * Collects the values of checked slots in list order into a new list on each call.
     */
    public final List<T> getCheckedValues() {
        List<T> values = new ArrayList<T>();
        for(Slot<T> slot: items){
            if(slot.flag) values.add(slot.value);
        }
        return values;
    }

    public final void setDragEnabled(boolean dragEnabled) {
        this.dragEnabled = dragEnabled;
    }

    /**
     * Makes onClick toggle each row on its own instead of moving a single check; no method here
     * switches it back.
     */
    public final void disableSingleSelect() {
        this.singleSelect = false;
    }

    /**
     * Null text is ignored; once bound, the row is rebound at slot.index plus the header offset.
     */
    public final void updateSlotName(String text, Slot<T> slot){
        if(text != null){

            try {
                slot.text = text;

                if (bound) {
                    int index = slot.index + headerCount;
                    notifyItemChanged(index, "");
                }
            }
            catch (Exception error){
                ErrorLogger.log(error);
            }
        }
    }

    /**
     * Clears bound, so refreshes are skipped until the next bind sets it again.
     */
    public final void suspendRefresh(){
        bound = false;
    }


    /**
     * Rebuilds items from the cursor: rows whose value is in values are appended at once, and the
     * rest are staged and appended by updateRange, so checked rows come first. For values {7} and
     * cursor rows A=3, B=7, C=9 the order is B, A, C with indices 0, 1, 2. With addNone, a leading
     * none row with value -1 is added, checked if values contains -1. defaultIndex is checked only
     * when no cursor row was checked, and the cursor is closed after reading.
     */
    public final void loadCursor(Cursor cursor, int columnName, int columnValue, Set<Integer> values, boolean addNone, int defaultIndex) {
        try {
            startPending();

            items.clear();

            counter = 0;
            if (addNone) {
                appendItem(BaseScreen.getString2(R.string.none), values.contains(-1), -1);
            }

            boolean flag = true;
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String name = cursor.getString(columnName);
                    int value = cursor.getInt(columnValue);

                    if (values.contains(value)) {
                        appendItem(name, true, value);
                        flag = false;
                    } else {
                        addPendingItem(name, false, value);
                    }
                }
                cursor.close();
            }

            updateRange();

            if (flag) {
                if (defaultIndex != -1) {
                    if (defaultIndex < items.size()) {
                        items.get(defaultIndex).flag = true;
                    }
                }
            }
        }
        catch (Exception error){
            ErrorLogger.log(error);
        }
    }

    /**
     * Reads the name from column 0 and the id from column 1 in cursor order, checking the rows
     * whose id equals markedId; the optional none row carries markId and is checked when that
     * equals markedId. defaultIndex is checked only if no row ended up checked.
     */
    public final boolean loadCursorChecked(Cursor cursor, int markedId, boolean addNone, int defaultIndex, int markId) {
        try {

            items.clear();
            counter = 0;
            if (addNone) {
                items.add(new Slot(BaseScreen.getString2(R.string.none), markId == markedId, markId, counter));
                counter += 1;
            }

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String name = cursor.getString(0);
                    int id = cursor.getInt(1);
                    items.add(new Slot(name, id == markedId, id, counter));
                    counter += 1;
                }
                cursor.close();
            }

            updateRange();
        }
        catch (Exception error){
            ErrorLogger.log(error);
        }

        boolean hasChecked = false;
        for(Slot<T> slot: items){
            if(slot.flag){
                hasChecked = true;
                break;
            }
        }

        if (!hasChecked) {
            if (defaultIndex != -1) {
                if (defaultIndex < items.size()) {
                    items.get(defaultIndex).flag = true;
                }
            }
        }
        return false;
    }

    public final void clearItems(){
        items.clear();
        counter = 0;
    }

    public final boolean hasChecked(){
        boolean hasChecked = false;
        for(Slot<T> slot: items){
            if(slot.flag){
                hasChecked = true;
                break;
            }
        }
        return hasChecked;
    }

    /**
     * Takes a view inside a row, normally its action view, and uses the parent's id, the slot
     * index set in onBindViewHolder; if that fails it logs and returns null.
     */
    public final Slot<T> getItemForView(View view) {
        try {

            View parent = (View) view.getParent();
            int viewId = parent.getId();
            return items.get(viewId);
        }
        catch (Exception error){
            ErrorLogger.log(error);
            return null;
        }
    }

    /**
     * Returns the live list itself; changes made through it bypass counter and itemCount.
     */
    public final List<Slot<T>> getItems() {
        return items;
    }

    /**
     * Slots follow idList order; slots whose value is not listed keep their relative order at the
     * end, and slot indices are renumbered to match the new order.
     */
    public final void reorderItems(List<T> idList){
        try {
            List<Slot<T>> tmp = new ArrayList<>(items);
            items.clear();
            int index = 0;
            // For values [a, b, c] and idList [c, a], the result is [c, a, b] with indices 0, 1,
            // 2. Every slot equal to an id is taken, and taken slots are nulled in tmp, so a
            // repeated id cannot add a slot twice.
            for (T id : idList) {
                for (Slot<T> item : tmp) {
                    if (item!= null && item.getValue().equals(id)) {
                        items.add(item);
                        tmp.set(index, null);
                    }
                    // index tracks the position in tmp and restarts at 0 for each id.
                    index += 1;
                }
                index = 0;
            }

            for (Slot<T> item : tmp) {
                if(item != null){
                    items.add(item);
                }
            }
            for (int i = 0; i < items.size(); i++) {
                items.get(i).index = i;
            }
        }
        catch (Exception error){
            ErrorLogger.log(error);
        }
    }
}
