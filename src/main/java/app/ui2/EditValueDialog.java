/*
 * Shows a text input with OK, cancel and an optional reset button and reports the chosen value to
 * an EventListener. onClose fills the field with initialText and shows reset only when a reset
 * value exists; onClick sends the trimmed text on OK, resetValue on reset, then hides the keyboard
 * and calls onClose for any button.
 */
package app.ui2;

import android.view.View;
import android.widget.EditText;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;

public class EditValueDialog extends BaseScreen {

    private final String initialText;
    private final String resetValue;
    private EventListener callback;
    private EditText textField;

    public EditValueDialog(EventListener callback, String initialText, String resetValue) {
        this.initialText = initialText;
        this.callback = callback;
        this.resetValue = resetValue;
    }

    @Override
    public void onClose() {
        int visibility;
        rootView = showLayout(R.layout.layout_text_input);
        if (rootView == null)
            return;
        textField = (EditText) rootView.findViewById(R.id.edit);
        textField.clearFocus();
        textField.requestFocus();
        if (initialText != null)
            textField.setText(initialText);
        visibility = this.resetValue != null ? View.VISIBLE : View.GONE;
        applyVisibilityIds(visibility, rootView,  R.id.reset);
        showKeyboard(textField);
        setCardTouch(rootView);
        setClickListeners(R.id.ok, R.id.cancel, R.id.reset);
    }

    @Override
    public void onClick(View view) {
        if (screenId == -1) return;
        try {
            int id = view.getId();
            // Cancel skips this block but still reaches the keyboard and onClose calls below.
            if (id == R.id.ok || id == R.id.reset) {
                if (callback != null) {

                    if (id == R.id.reset) {

                        callback.onEvent(36046968, resetValue);

                    } else {

                        String res = textField.getText().toString().trim();
                        // Example: input of two spaces trims to empty, so the callback gets
                        // resetValue, or an empty string when there is none.
                        if (res.length() > 0) {

                            callback.onEvent(36046968, res);

                        } else {

                            callback.onEvent(36046968, resetValue != null ? resetValue : "");
                        }
                    }
                }
            }
            hideKeyboard(textField);
            onClose();
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }
}
