/*
 * Shows a number-pad editor for either the set-round count (kind 4) or the count stored for
 * quarotiaIndex (any other kind). The value is read from QuarotiaDatabase and written back only
 * when it has changed. The constructor reads the starting value and loads it into the NumberPad.
 * onClose builds the list from SetNumberAdapter's input rows and, for two of the kind/excluded
 * combinations, a rest row from RestRowAdapter. OK or back saves through saveValue and then
 * notifies the parent with event codes, while cancel skips saving; RestExcludeScreen, opened from
 * the rest row, answers with event 27744337 so the rest row can redraw.
 */
package app.screens2;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import androidx.recyclerview.widget.RecyclerView;

import app.swipe.CollapsibleViewHolder;
import app.image.NumberPad;
import app.ui2.ErrorLogger;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;

public class NumberInputScreen extends BaseScreen {
    /**
     * Holds the digits being typed; its text is what the input row shows, and saveValue reads its
     * value to compare against initialValue.
     */
    private final NumberPad numberPad = new NumberPad(this);
    private final RestRowAdapter restAdapter = new RestRowAdapter();
    private final String title;
    /**
     * Value read from the database at construction; when the typed value equals it, saveValue
     * writes nothing and sends the parent no events.
     */
    private final int initialValue;
    private final int quarotiaIndex;
    private final int kind;
    /**
     * Blinking fade started by tapping the input text, kept here so the next bind of the input row
     * can cancel it.
     */
    private Animation animation;
    private final BaseScreen parent;
    private final boolean excluded;
    private final SetNumberAdapter setAdapter;

    public NumberInputScreen(BaseScreen parent, int kind, int quarotiaIndex, boolean excluded) {
        screenTag = 26876650;
        this.parent = parent;
        this.kind = kind;
        this.quarotiaIndex = quarotiaIndex;
        this.excluded = excluded;
        setAdapter = new SetNumberAdapter(kind, excluded);
        // Kind 4 edits the set-round count; every other kind edits the value stored for
        // quarotiaIndex, and saveValue repeats the same split.
        if (kind == 4) {
            title = getString2(R.string.sets);
            initialValue = QuarotiaDatabase.getSetRounds(excluded);
        } else {
            title = getString2(R.string.reps);
            initialValue = QuarotiaDatabase.getSetsOf(quarotiaIndex, excluded);
        }
        // Preloads the pad so the field opens showing the current value rather than empty.
        numberPad.appendNumber(initialValue);
        setPreviousScreen(parent, this);
    }


    @Override
    public void onClose() {
        // When showLayout yields null, no rows are built and clearReturnScreen is called with the
        // parent instead.
        if ((rootView = showLayout(R.layout.ios_generic_number_pad)) != null) {
            setNavigationTitleOnly(this, title);
            setCenterBarColor(rootView, QuarotiaDatabase.getCurrentIndex());
            setupRecyclerList(true);
            addRow(setAdapter);
            // For example, excluded=true with kind 3, or excluded=false with kind 4, adds a spacer
            // and the rest row, while excluded=true with kind 4 shows only the input rows.
            if (excluded?(kind == 3) : (kind == 4)) {   // set if the set isn't excluded or the reps is excluded
                addRow(null);
                addRow(restAdapter);
            }
            refreshAdapter();
            // Keys are built after the adapters are attached, inside the numbers_pad container of
            // the layout just shown.
            numberPad.buildKeys((ViewGroup) rootView.findViewById(R.id.numbers_pad), false);
        } else {
            clearReturnScreen(parent);
        }
    }

    @Override
    public void onClick(View v) {
        try {
            int id = v.getId();
            // The back arrow saves just like OK; only the cancel button discards the typed value.
            if (id == R.id.ok || id == R.id.navigation_bar_title_back) {
                saveValue();
                onClose();
            } else if (id == R.id.cancel) {
                onClose();
            }
        } catch (Exception ee) {
            ErrorLogger.log(ee);
        }
    }

    private void saveValue() {
        try {
            int value = numberPad.getValue(1);
            if (value != initialValue) {
                // Kind 4 writes through setEnabled and sends two events to the parent; other kinds
                // write through setTimer and send only 32130786.
                if (kind == 4) {
                    QuarotiaDatabase.setEnabled(value, excluded);
                    parent.onEvent(32130762);
                    parent.onEvent(32130786);
                } else {
                    QuarotiaDatabase.setTimer(quarotiaIndex, value, excluded);
                    parent.onEvent(32130786);
                }
            }
        } catch (Exception ee) {
            ErrorLogger.log(ee);
        }
    }

    @Override
    public void onEvent(int event, Object... params) {
        try {
            // Event 25142666 redraws the input row, which also cancels any blink, and 27744337
            // redraws the rest row; any other event returns without action.
            if (event == 25142666) {
                setAdapter.notifyDataSetChanged();
            }  else if (event == 27744337) {
                restAdapter.notifyDataSetChanged();
            } else {
                return;
            }
        } catch (Exception ee) {
            ErrorLogger.log(ee);
        }
    }

    /**
     * Single-row adapter whose text depends on isSoundEnabledFor(-1, quarotiaIndex), showing
     * either the exclude or the include string. Tapping it opens RestExcludeScreen, which changes
     * that flag and then sends 27744337 back here.
     */
    private class RestRowAdapter extends RecyclerView.Adapter<CollapsibleViewHolder> implements View.OnClickListener {

        @Override
        public CollapsibleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflateRowWithTouch(viewType, parent, this, true);
            setTextString(view, R.id.label, formatString(R.string.last_x, getString2(R.string.rest)));
            setRowCorners(view, 1);
            return new CollapsibleViewHolder(view);
        }

        @Override
        public void onBindViewHolder(CollapsibleViewHolder holder, int position) {
            try {
                View row = holder.itemView;
                row.setId(position);
                setTextString(row, com.google.android.gms.auth.api.R.id.text, getString2(QuarotiaDatabase.isSoundEnabledFor(-1, quarotiaIndex) ? R.string.rest_exclude : R.string.rest_include));
            } catch (Exception ee) {
                ErrorLogger.log(ee);
            }
        }

        @Override
        public int getItemCount() {
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            return R.layout.ios_row_label_text_action;
        }

        @Override
        public void onClick(View v) {
            try {
                // Calling onClose on the new screen is what shows its layout; this screen is
                // passed as parent so the change event comes back here.
                new RestExcludeScreen(NumberInputScreen.this, getString2(R.string.set), quarotiaIndex).onClose();
            } catch (Exception ee) {
                ErrorLogger.log(ee);
            }
        }
    }

    /**
     * Lays out a leading spacer, an optional set label and the number input row. With hasExtraRow
     * (excluded and kind 3) the positions are 0 spacer, 1 set label and 2 input. Otherwise they
     * are 0 spacer and 1 input, and setRow is -1 so no position matches it.
     */
    private class SetNumberAdapter extends RecyclerView.Adapter<CollapsibleViewHolder> implements View.OnClickListener {
        private final int setRow, inputRow, rowCount;
        private final boolean hasExtraRow;
        public SetNumberAdapter(int kind, boolean excluded) {
            hasExtraRow = (excluded && (kind == 3));
            if (hasExtraRow) {
                setRow = 1;
                inputRow = 2;
                rowCount = 3;
            } else {
                setRow = -1;
                inputRow = 1;
                rowCount = 2;
            }
        }

        @Override
        public CollapsibleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflateOnly(viewType, parent);
            if (viewType == R.layout.ios_row_label_text_number_pad) {
                final View textLayout = view.findViewById(R.id.text_layout);
                if(textLayout!=null) {
                    textLayout.setOnClickListener(this);
                }
                // Corner style 3 is used when the set label row sits above the input, and 1 when
                // the input row stands alone.
                setRowCorners(view, hasExtraRow? 3: 1);
            } else if (viewType == R.layout.ios_row_desc_small_corner_top) {
                setRowCornersAuto(view, viewType);
            }
            return new CollapsibleViewHolder(view);
        }

        @Override
        public int getItemViewType(int position) {

            if (position == inputRow) {
                return R.layout.ios_row_label_text_number_pad;
            } else if (position == setRow) {
                return R.layout.ios_row_desc_small_corner_top;
            }
            return R.layout.ios_row_space;
        }

        @Override
        public int getItemCount() {
            return rowCount;
        }

        @Override
        public void onBindViewHolder(CollapsibleViewHolder holder, int position) {
            try {
                View view = holder.itemView;
                if (position == setRow) {
                    setLabelString(view, getString2(R.string.set)+" "+quarotiaIndex);
                } else if (position == inputRow) {
                    // Rebinding shows the pad's current text and stops any blink started in
                    // onClick, so refreshing this adapter ends the highlight.
                    setRowLabelTextAction(view, title, numberPad.getText(), false);
                    try {
                        if (animation != null) {
                            animation.cancel();
                            animation = null;
                        }
                    } catch (Exception ee) {
                        ErrorLogger.log(ee);
                    }
                }
            } catch (Exception ee) {
                ErrorLogger.log(ee);
            }
        }

        @Override
        public void onClick(View v) {
            try {
                int id = v.getId();
                if (id == R.id.text_layout) {
                    // Marks the pad as animating and makes the text fade from invisible to visible
                    // over 700 ms, reversing endlessly until a rebind cancels it.
                    numberPad.setAnimating(true);
                    animation = new AlphaAnimation(0.0f, 1.0f);
                    animation.setDuration(700);
                    animation.setRepeatMode(Animation.REVERSE);
                    animation.setRepeatCount(Animation.INFINITE);
                    v.findViewById(com.google.android.gms.auth.api.R.id.text).startAnimation(animation);
                }
            } catch (Exception ee) {
                ErrorLogger.log(ee);
            }
        }
    }
}
