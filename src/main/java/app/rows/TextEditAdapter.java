/*
 * Shows one text-entry row, optionally with a title, a keyboard button and a delete button, and
 * keeps text in step with typing through afterTextChanged. Layout choice, title, line limits,
 * gravity and buttons are applied when the view is created, and the setters for them do not
 * notify. Later changes travel through pending flags and the pendingDigits code: setters record
 * them and rebind when bound. onBindViewHolder then applies focus and keyboard requests, text,
 * separator and corner updates, icon animation and hiding.
 */
package app.rows;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.swipe.CollapsibleViewHolder;
import app.ui2.ErrorLogger;
import com.google.android.material.textfield.TextInputEditText;
import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;

public class TextEditAdapter extends RecyclerView.Adapter<CollapsibleViewHolder> implements TextWatcher, Runnable, View.OnClickListener {

    private String text, label;
    private View.OnClickListener deleteListener;
    private int minLines, maxLines;
    private boolean bound;
    /**
     * showKeyboard controls the keyboard button. showPrefix gates the focus handling in
     * onBindViewHolder and is also passed to the icon animation.
     */
    private boolean showKeyboard = false, titleVisible = true, editable = true, showPrefix = true, prefixFlag = false, iconsPending = false, clearPending = false;
    private int gravity = Gravity.START | Gravity.TOP;

    private boolean keyboardPending, focusPending, clearFocusPending;
    /**
     * pendingDigits packs updates by decimal place. The ones digit 1 reloads the text. In the
     * hundreds digit, 1 shows the separator and any other nonzero value hides it. The thousands
     * digit sets the corner style, with 9 meaning -1.
     */
    private int pendingDigits;

    public TextEditAdapter(String text, String label) {
        this(text, label, null, -1, -1);
    }

    public TextEditAdapter(String text, String label, int minLines, int maxLines) {
        this(text, label, null, minLines, maxLines);
    }

    public TextEditAdapter(String text, String label, View.OnClickListener deleteListener) {
        this(text, label, deleteListener, -1, -1);
    }

    public TextEditAdapter(String text, String label, View.OnClickListener deleteListener, int minLines, int maxLines) {
        this.text = text;
        this.label = label;
        this.deleteListener = deleteListener;
        this.minLines = minLines;
        this.maxLines = maxLines;
    }

    public final String getText() {
        // Never null: a null text reads as "", and anything else is trimmed.
        return text != null ? text.trim() : "";
    }

    public final void setFocusRequested(boolean focusRequested) {
        // Only a real change resets the keyboard and clear-focus requests, so repeating the same
        // value keeps a pending keyboard request.
        if (this.focusPending != focusRequested) {
            keyboardPending = clearFocusPending = false;
            try {
                this.focusPending = focusRequested;
                if (bound)
                    notifyDataSetChanged();
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    }

    public final void setKeyboardShown(boolean shown) {
        try {
            // Showing the keyboard implies focus. Hiding it queues a focus clear that the next
            // bind turns into hideKeyboardDelayed.
            keyboardPending = shown;
            if (shown) {
                focusPending = true;
                clearFocusPending = false;
            } else {
                clearFocusPending = true;
                notifyDataSetChanged();
            }
            if (bound)
                notifyDataSetChanged();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }

    }

    @Override
    public int getItemCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int i) {
        // A non-editable row uses ios_row_title_edit. Otherwise, minLines -1 selects the
        // single-line edit layout and any other value selects the multiline one.
        if (!editable)
            return R.layout.ios_row_title_edit;
        return minLines == -1 ? R.layout.ios_row_text_edit : R.layout.ios_row_text_edit_multilines;
    }

    private static int digitAt(int input, int x) {
        // Returns the decimal digit at place x. For example, digitAt(1101, 100) is (1101 / 100) %
        // 10 = 1.
        return (input / x) % 10;
    }

    @Override
    public CollapsibleViewHolder onCreateViewHolder(ViewGroup parent, int layoutId) {
        final View rowView = BaseScreen.inflateOnly(layoutId, parent);

        if (titleVisible) {
            BaseScreen.setTextString(rowView, R.id.label, label);
            // With a title, the title and the input get corner styles 2 and 3, and the separator
            // shows only for a non-null label. Without a title, the input alone takes style 1.
            BaseScreen.setRowCorners(rowView.findViewById(R.id.title_layout), 2);
            BaseScreen.setRowCorners(rowView.findViewById(R.id.textInputLayout), 3);
            BaseScreen.showIdsIf(label != null, rowView, R.id.title_layout_separator);
        } else {
            BaseScreen.applyVisibilityOf(View.GONE, rowView, R.id.title_layout);
            BaseScreen.setRowCorners(rowView.findViewById(R.id.textInputLayout), 1);
        }

        TextInputEditText editText = rowView.findViewById(R.id.textInputEditText);
        if (editText != null) {
            editText.setText(text == null ? "" : text);
            // The adapter watches its own field, so typed text lands in text via afterTextChanged.
            editText.addTextChangedListener(this);
            editText.setGravity(gravity);
            // A value of -1 on either limit keeps the layout's own line setting.
            if (maxLines != -1) {
                editText.setMaxLines(maxLines);
            }
            if (minLines != -1) {
                editText.setMinLines(minLines);
            }
        }

        final View keyboardView = rowView.findViewById(R.id.keyboard_layout);
        if (keyboardView != null) {
            // The keyboard button sends clicks to this adapter's onClick, which hides the
            // keyboard.
            if (showKeyboard) {
                BaseScreen.setImageColorClick(keyboardView, R.id.keyboard, QuarotiaDatabase.accentColor, this);
            } else {
                keyboardView.setVisibility(View.GONE);
            }
        }

        if (label != null) {
            BaseScreen.setTextString(rowView, R.id.label, label);
        }

        // Without a delete listener the delete icon is removed from the layout.
        if (deleteListener != null) {
            BaseScreen.setImageColorClick(rowView, R.id.delete, -9079435, deleteListener);
        } else {
            BaseScreen.applyVisibilityOf(View.GONE, rowView, R.id.delete);
        }

        return new CollapsibleViewHolder(rowView);
    }

    public final void setGravity(int gravity) {
        this.gravity = gravity;
    }

    public final void setEndAligned(boolean endAligned) {
        // Replaces any gravity from setGravity. The value is read only in onCreateViewHolder.
        this.gravity = endAligned ? Gravity.END | Gravity.CENTER_VERTICAL : Gravity.START | Gravity.CENTER_VERTICAL;
    }

    public final void setKeyboardEnabled(boolean showKeyboard) {
        this.showKeyboard = showKeyboard;
    }

    public final void requestDeleteRefresh() {
        try {
            clearPending = true;
            if (bound)
                notifyDataSetChanged();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    public final void setLineLimits(int minLines, int maxLines) {
        this.minLines = minLines;
        this.maxLines = maxLines;
    }

    public final void setText(String text) {
        this.text = text;
        pendingDigits = 0;
        // Resets the pending updates to a single text reload (ones digit 1) and rebinds if bound,
        // so the field shows the new text.
        addDigitsWithMode(true, true, 1);
    }

    public final void setEditable(boolean editable) {
        this.editable = editable;
    }

    public final void addDigits(int x, boolean fromNotify, final int ... digits) {
        // x is the multiplier for each digit, and -1 becomes 9. Example: x of 100 with digit 1
        // adds 100, which shows the separator on the next bind.
        if (x == -1)
            x = 9;
        try {
            for (int d : digits)
                pendingDigits += d * x;
            if (fromNotify)
                refreshIfBound();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    public final void addDigitsWithMode(boolean regular, boolean fromNotify, final int ... digits) {
        // Regular mode multiplies each digit by 1, and any other mode by 9. For example, digits 1
        // and 1 in regular mode add 2.
        int x = regular ? 1 : 9;
        try {
            for (int d : digits)
                pendingDigits += d * x;
            if (fromNotify)
                refreshIfBound();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    public final void setShowPrefix(boolean showPrefix, boolean prefixFlag) {
        try {
            this.showPrefix = showPrefix;
            // iconsPending makes the next bind animate the holder with showPrefix and prefixFlag.
            this.iconsPending = true;
            this.prefixFlag = prefixFlag;
            notifyDataSetChanged();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    private void refreshIfBound() {
        try {
            if (bound)
                notifyDataSetChanged();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void onBindViewHolder(final CollapsibleViewHolder viewHolder, int i) {
        try {
            bound = true;
            final View view = viewHolder.itemView;

            ////////show prefix///////////////
            TextInputEditText editText = view.findViewById(R.id.textInputEditText);
            if (showPrefix) {
                // Focus is requested only while the field lacks it. A pending keyboard request
                // goes through showKeyboardDelayed instead of plain requestFocus, and is used only
                // once.
                if (focusPending && !editText.hasFocus()) {
                    if (keyboardPending) {
                        keyboardPending = false;
                        BaseScreen.showKeyboardDelayed(editText);
                    } else {
                        editText.requestFocus();
                    }
                }

                // Clearing also ends the focus request, so later binds stop refocusing.
                if (clearFocusPending) {
                    clearFocusPending = false;
                    focusPending = false;
                    BaseScreen.hideKeyboardDelayed(editText);
                }
            }
            ////////show prefix//end/////////////

            // each decimal digit of pendingDigits selects one pending update
            if (pendingDigits != 0) {
                // Example: pendingDigits 1101 reloads the text, shows the separator and sets
                // corner style 1.
                int digit = digitAt(pendingDigits, 1);
                if (digit == 1)//text
                    editText.setText(text);

                digit = digitAt(pendingDigits, 100);
                if (digit != 0)//separator
                    BaseScreen.showIdsIf(digit == 1, view, R.id.separator);

                digit = digitAt(pendingDigits, 1000);
                if (digit != 0)//background
                    BaseScreen.setRowCorners(view, digit == 9 ? -1 : digit);

                // Zeroed so that each queued update is applied only once.
                pendingDigits = 0;
            }

            if (iconsPending) {
                iconsPending = false;
                viewHolder.setShownAnimated(showPrefix, prefixFlag);
            }

            // Raised by requestDeleteRefresh. The holder is set to INVISIBLE without animation.
            if (clearPending) {
                clearPending = false;
                viewHolder.setVisibilityInternal(View.INVISIBLE, false);
            }


        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void run() {

    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Keeps text equal to the field's contents, so getText reflects typing without a bind.
        if (editable != null) {
            try {
                this.text = editable.toString();
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    }

    @Override
    public void onClick(View v) {
        try {
            if (v.getId() == R.id.keyboard) {
                setKeyboardShown(false);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

}
