/*
 * Builds the about page as a list of row adapters: three developer rows (developer text, app
 * version, privacy policy), then a credits header and one row per credit string. The constructor
 * records the parent as the screen to go back to, and onClose lays out the rows; if no root view
 * comes back, the parent's return screen is cleared instead. Both inner adapters share one link
 * movement method so links inside their text respond to taps, and row clicks are told apart by
 * comparing the clicked view's id with the row index that binding stored on it.
 */
package app.screens;

import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;

import app.rows.ActionRowAdapter;
import app.swipe.CollapsibleViewHolder;
import app.ui2.ErrorLogger;

public class AboutScreen extends BaseScreen {

    private final BaseScreen parent;
    private final DeveloperRows developerAdapter = new DeveloperRows();
    private final ActionRowAdapter creditsHeader = new ActionRowAdapter(R.string.credits, 3);
    private final CreditsAdapter creditsAdapter = new CreditsAdapter();
    private final MovementMethod linkMovement = LinkMovementMethod.getInstance();

    public AboutScreen(BaseScreen parent) {
        screenTag = 19767807;
        this.parent = parent;
        setPreviousScreen(parent, this);
    }

    @Override
    public void onClose() {
        // showLayout can return null, in which case no rows are added and the else branch clears
        // the parent's return screen.
        rootView = showLayout(R.layout.ios_generic_layout);
        if(rootView != null) {
            setNavigationTitleOnly(this, getString2(R.string.about));
            addBlankRow();
            addRow(developerAdapter);
            addRow(null);
            addRow(creditsHeader);
            addRow(creditsAdapter);
            reloadList(true);
        }else{
            clearReturnScreen(parent);
        }
    }

    @Override
    public void onClick(View view) {
        try {
            int id = view.getId();
            // Only the ok button is handled; it runs onClose, the same method that lays the rows
            // out. Any exception is logged rather than thrown.
            if(id == R.id.ok) { onClose(); }
        }catch(Exception e){ErrorLogger.log(e);}
    }


    /**
     * Three fixed rows whose positions come from counting up in the initializer: developer 0,
     * version 1, privacy 2, leaving rowCount at 3.
     */
    private class DeveloperRows extends RecyclerView.Adapter<CollapsibleViewHolder> implements View.OnClickListener {
        private int lastIndex;
        private int rowCount;
        private final int privacyRow;
        private final int developerRow;
        private final int versionRow;

        {
            rowCount = 0;
            developerRow = rowCount ++;
            versionRow = rowCount ++;
            privacyRow = rowCount ++;
        }

        @Override
        public void onBindViewHolder(@NonNull CollapsibleViewHolder holder, int position) {
            try {
                View row = holder.itemView;
                // The developer row hides its action view, shows a separator and uses corner style
                // 2.
                if(position == developerRow) {
                    setTextResource(row, R.id.label, R.string.developer_label);
                    TextView text = row.findViewById(com.google.android.gms.auth.api.R.id.text);
                    text.setText(R.string.simple_vision);
                    text.setMovementMethod(linkMovement);
                    setTouchFeedback(text);
                    applyVisibilityOf(View.GONE, row, R.id.action);
                    showSeparator(row);
                    setRowCorners(row, 2);
                }else if(position == versionRow) {
                    // The version row shows whatever getAppVersionName returns, with corner style
                    // -1.
                    setLabelTextVisible(row, R.string.version, getAppVersionName(), false);
                    showSeparator(row);
                    setRowCorners(row, -1);
                }else{
                    // The privacy row keeps its touch listener
                    if(position == privacyRow) {
                        setLabelAndVisible(row, R.string.privacy_policy, true);
                        row.setOnClickListener(this);
                        // Storing the position as the view id is what lets onClick recognise the
                        // privacy row.
                        row.setId(position);
                        setRowCorners(row, 3);
                        setTouchFeedback(row);
                    }
                    // Returning here skips the setOnTouchListener(null) call below, so the touch
                    // feedback set just above stays on the privacy row; any position outside the
                    // three rows also lands in this branch and is left as it is.
                    return;
                }
                // All three rows share one view type, so a recycled view may still carry the
                // privacy row's touch listener; the developer and version rows clear it here.
                row.setOnTouchListener(null);
            }catch(Exception e){ErrorLogger.log(e);}
        }

        @NonNull
        @Override
        public CollapsibleViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int layoutId) {
            View view = inflateOnly(layoutId, viewGroup);
            return new CollapsibleViewHolder(view);
        }

        @Override
        public int getItemCount() {
            lastIndex = rowCount - 1;
            return rowCount;
        }

        @Override
        public int getItemViewType(int position) {
            // One layout for every position; its resource id doubles as the view type that
            // onCreateViewHolder inflates.
            return R.layout.ios_row_label_text_action;
        }

        @Override
        public void onClick(View view) {
            try {
                int id = view.getId();
                if(id == privacyRow) {
                    PrivacyPolicyScreen task = new PrivacyPolicyScreen(AboutScreen.this);
                    task.onClose();
                }
            }catch(Exception e){ErrorLogger.log(e);}
        }
    }

    private class CreditsAdapter extends RecyclerView.Adapter<CollapsibleViewHolder> implements View.OnClickListener {
        /**
         * Credit string resources, shown one per row in this order; the array length is the item
         * count.
         */
        private final int[] creditStrings = new int[]{
                R.string.music_credits_maoudamashii, R.string.music_credits_vfr,
                R.string.icon_credits_flaticon, R.string.icon_credits_font_awesome,
                R.string.icon_credits_smashicons,
        };
        private int lastIndex;

        @Override
        public void onBindViewHolder(@NonNull CollapsibleViewHolder holder, int position) {
            try {
                View row = holder.itemView;
                TextView textView = row.findViewById(R.id.label);
                textView.setText(creditStrings[position]);
                textView.setMovementMethod(linkMovement);
                // lastIndex is refreshed in getItemCount, which the list calls before binding;
                // with five strings it is 4, so rows 0 to 3 show a separator and the last row
                // hides it.
                setSeparatorVisible(row, position < lastIndex);
            }catch(Exception e){ErrorLogger.log(e);}
        }

        @NonNull
        @Override
        public CollapsibleViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int layoutId) {
            View view = inflateOnly(layoutId, viewGroup);
            return new CollapsibleViewHolder(view);
        }

        @Override
        public int getItemCount() {
            lastIndex = creditStrings.length - 1;
            return creditStrings.length;
        }

        @Override
        public int getItemViewType(int position) {
            return R.layout.ios_row_label_linkcliable;
        }

        @Override
        public void onClick(View view) {

        }
    }
}
