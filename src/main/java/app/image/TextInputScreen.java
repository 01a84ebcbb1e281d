/*
 * Edits one text value in a list row and reports the result to the calling screen as an event
 * carrying the new text, or null for deletion, plus the caller's tag. KeyboardHelper watches the
 * soft keyboard and sends an event that setEditing turns into button visibility. Leaving through a
 * button or onLayerHidden goes through dismiss2, which hides the keyboard and unregisters the
 * helper before onClose.
 */
package app.image;

import android.view.View;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;

import app.rows.TextEditAdapter;
import app.ui2.ErrorLogger;

public class TextInputScreen extends BaseScreen {

    private final KeyboardHelper keypad = new KeyboardHelper(this);
    private final boolean allowEmpty;
    private final TextEditAdapter editor;
    private final BaseScreen listener;
    private final String originalText;
    private final Object callbackTag;
    private final int titleRes;

    public TextInputScreen(BaseScreen listener, int title, String hint, String initValue, Object tag, boolean canDeleteContent) {
        screenTag = 20171492;
        this.allowEmpty = canDeleteContent;
        this.titleRes = title;
        this.editor = new TextEditAdapter(initValue, hint);
        this.editor.setKeyboardShown(true);
        this.listener = listener;
        // Kept as a non-null string so the comparison in onClick works when initValue is null.
        this.originalText = nullToEmpty(initValue);
        this.callbackTag = tag;
        setPreviousScreen(listener, this);
    }

    private void dismiss2() {
        try {
            hideKeyboard(rootView);
            keypad.unregister();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        onClose();
    }
    /**
     * Argument true means the keyboard is hidden: OK is visible and the right delete button is
     * turned off. When shown, the keyboard button reappears.
     */
    private void setEditing(boolean yes) {
        boolean no = !yes;
        try {
            editor.setFocusRequested(no);
            setRightButton(this, no, R.id.delete);
            if (no) {
                applyVisibilityOf(View.VISIBLE, rootView, R.id.keyboard);
            } else {
                // When the keyboard is hidden the delete button shows only if the caller allowed
                // clearing the content.
                showIdsIf(allowEmpty, rootView, R.id.delete);
            }
            showIdsIf(yes, rootView, R.id.ok);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }

    }

    @Override
    public final void onLayerHidden() {
        dismiss2();
    }

    @Override
    public void onEvent(int eventName, Object... args) {
        if (eventName == 30748983) {
            setEditing(keypad.isKeyboardHidden());
        }
    }

    @Override
    public void onClose() {
        // OK and delete start hidden until the keyboard event calls setEditing; the list holds a
        // blank row then the editor. If no layout is shown, the caller's return screen is cleared.
        rootView = showLayout(R.layout.ios_generic_layout);
        if (rootView != null) {
            keypad.register(rootView);
            setNavigationTitleAction(this, null, R.id.delete);
            setCenterBarColor(rootView, titleRes);
            showIdsIf(false, rootView, R.id.ok, R.id.delete);
            setupRecyclerList(true);
            addBlankRow();
            addRow(editor);
            reloadList(true);
        } else {
            clearReturnScreen(listener);
        }
    }

    @Override
    public void onClick(View view) {
        try {
            boolean close = true;
            int id = view.getId();
            if (id == R.id.ok || id == R.id.navigation_bar_title_back) {
                String edited = editor.getText();
                // Unchanged text sends nothing, so OK or back with the starting text only closes
                // the screen.
                if (!originalText.equals(edited)) {
                    listener.onEvent(12750344, edited, callbackTag);
                }
            } else if (id == R.id.action_delete) {
                listener.onEvent(12750344, null, callbackTag);
            } else if (id == R.id.keyboard) {
                editor.setKeyboardShown(false);
                close = false;
            } else if (id == R.id.delete) {
                showDeleteSheetForScreen(this);
                close = false;
            }
            if (close) {
                dismiss2();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
}
