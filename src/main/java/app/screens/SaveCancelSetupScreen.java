/*
 * Lets the user choose one of four layouts for the navigation bar's ok/cancel buttons: text or
 * icons, each with ok first or cancel first. The choice is a global int under keys 32233735 and
 * 10, read in the constructor and written when a row is tapped. OptionsAdapter shows the options
 * as rows with a check icon, and the four preview buttons at the top show the current choice via
 * bindButtons and updateOptionViews.
 */
package app.screens;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;

import app.rows.SpaceAdapter;
import app.swipe.CollapsibleViewHolder;
import app.ui2.ErrorLogger;

import java.util.ArrayList;
import java.util.List;

public class SaveCancelSetupScreen extends BaseScreen {

    private final OptionsAdapter optionsAdapter = new OptionsAdapter();

    private final Drawable checkedIcon = getIconDrawable(13834110);
    private final Drawable uncheckedIcon = getIconDrawable(13834123);

    /**
     * Each option's list index equals its optionId (0 to 3) because the constructor adds them in
     * id order, and updateOptionViews relies on this when it calls get(i).
     */
    private final List<ButtonOption> options = new ArrayList<>();

    /**
     * Option id from 0 to 3, with 0 as the default when nothing is stored.
     */
    private int selectedOption;

    private TextView leftLabel;
    private TextView rightLabel;
    private ImageView leftImage;
    private ImageView rightImage;

    /**
     * Ids: text with ok first is 0, text with cancel first is 1, icons with check first is 2, and
     * icons with cancel first is 3. The second constructor argument puts ok first when true, and
     * firstLabel and secondLabel hold string ids when hasText is true and drawable ids otherwise.
     */
    private class ButtonOption {
        boolean hasText;
        int optionId;
        int firstLabel;
        int secondLabel;

        public ButtonOption(final boolean hasLabel, final boolean text) {
            this.hasText = hasLabel;
            int id;
            if (hasLabel) {
                if (text) {
                    firstLabel = android.R.string.ok;
                    secondLabel = android.R.string.cancel;
                    id = 0;
                } else {
                    firstLabel = android.R.string.cancel;
                    secondLabel = android.R.string.ok;
                    id = 1;
                }
            } else {
                if (text) {
                    firstLabel = R.drawable.ios_navigation_check;
                    secondLabel = R.drawable.ios_navigation_cancel;
                    id = 2;
                } else {
                    firstLabel = R.drawable.ios_navigation_cancel;
                    secondLabel = R.drawable.ios_navigation_check;
                    id = 3;
                }
            }
            optionId = id;
        }
    }

    private class OptionsAdapter extends RecyclerView.Adapter<CollapsibleViewHolder> implements View.OnClickListener {

        @Override
        public void onBindViewHolder(final CollapsibleViewHolder holder, final int position) {
            try {
                final View itemView = holder.itemView;
                // Row colors come from the static color fields of QuarotiaDatabase.
                itemView.setBackgroundColor(QuarotiaDatabase.firstColor);
                final ButtonOption option = options.get(position);
                // The view id is set to optionId so that onClick can recover the option from the
                // tapped row.
                itemView.setId(option.optionId);
                setImageById(itemView, R.id.action, option.optionId == selectedOption ? checkedIcon : uncheckedIcon);

                if (option.hasText) {
                    final TextView first = (TextView) itemView.findViewById(R.id.left);
                    first.setText(option.firstLabel);
                    first.setTextColor(QuarotiaDatabase.secondColor);

                    final TextView second = (TextView) itemView.findViewById(R.id.right);
                    second.setText(option.secondLabel);
                    second.setTextColor(QuarotiaDatabase.secondColor);

                    // Text and icon variants share one layout, so the unused pair is hidden.
                    showIdsIf(true, itemView, R.id.left, R.id.right);
                    showIdsIf(false, itemView, R.id.left_image, R.id.right_image);
                } else {
                    final ImageView first = (ImageView) itemView.findViewById(R.id.left_image);
                    first.setImageResource(option.firstLabel);

                    final ImageView second = (ImageView) itemView.findViewById(R.id.right_image);
                    second.setImageResource(option.secondLabel);

                    showIdsIf(false, itemView, R.id.left, R.id.right);
                    showIdsIf(true, itemView, R.id.left_image, R.id.right_image);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

        @Override
        public CollapsibleViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            // viewType is a layout resource id from getItemViewType, and this adapter is
            // registered as each row's click listener.
            return new CollapsibleViewHolder(inflateClickable(viewType, parent, this));
        }

        @Override
        public int getItemCount() {
            return options.size();
        }

        @Override
        public int getItemViewType(final int position) {
            return R.layout.ios_row_preference_save_cancel;
        }

        @Override
        public void onClick(final View view) {
            try {
                // Stores the choice, updates the preview buttons, then rebinds all rows so the
                // check icon moves.
                selectedOption = view.getId();
                QuarotiaDatabase.saveGlobalInt(32233735, 10, selectedOption);
                updateOptionViews();
                notifyDataSetChanged();
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    }

    private void updateOptionViews() {
        try {
            // Ids 0 and 1 use text; any other value is shown with icons, and a value other than 2
            // falls back to option 3. Example: a stored 7 previews option 3, but no row is
            // checked.
            if (selectedOption == 0 || selectedOption == 1) {
                int i;
                if (selectedOption == 0) i = 0;
                else i = 1;
                final ButtonOption option = options.get(i);
                leftLabel.setText(option.firstLabel);
                rightLabel.setText(option.secondLabel);

                leftLabel.setVisibility(View.VISIBLE);
                rightLabel.setVisibility(View.VISIBLE);
                // INVISIBLE rather than GONE keeps the hidden buttons' space in the layout.
                leftImage.setVisibility(View.INVISIBLE);
                rightImage.setVisibility(View.INVISIBLE);
            } else {
                int i;
                if (selectedOption == 2) i = 2;
                else i = 3;
                final ButtonOption option = options.get(i);
                leftImage.setImageResource(option.firstLabel);
                rightImage.setImageResource(option.secondLabel);

                leftLabel.setVisibility(View.INVISIBLE);
                rightLabel.setVisibility(View.INVISIBLE);
                leftImage.setVisibility(View.VISIBLE);
                rightImage.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    private void bindButtons() {
        try {
            leftLabel = (TextView) rootView.findViewById(R.id.left);
            // All four preview buttons go to the screen's onClick, which rebuilds the screen.
            leftLabel.setOnClickListener(SaveCancelSetupScreen.this);

            rightLabel = (TextView) rootView.findViewById(R.id.right);
            rightLabel.setOnClickListener(SaveCancelSetupScreen.this);

            leftImage = (ImageView) rootView.findViewById(R.id.left_image);
            leftImage.setOnClickListener(SaveCancelSetupScreen.this);

            rightImage = (ImageView) rootView.findViewById(R.id.right_image);
            rightImage.setOnClickListener(SaveCancelSetupScreen.this);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }


    public SaveCancelSetupScreen() {
        // Read before the options exist; the list order below must match the ids from
        // ButtonOption.
        selectedOption = QuarotiaDatabase.getTableInt(32233735, 10, 0);

        options.add(new ButtonOption(true, true));
        options.add(new ButtonOption(true, false));

        options.add(new ButtonOption(false, true));
        options.add(new ButtonOption(false, false));
    }

    @Override
    public void onClose() {

        // onClose builds the screen each time it is called.
        rootView = showLayout(R.layout.ios_generic_layout);

        if (rootView != null) {
            // bindButtons and updateOptionViews run after this, since updateOptionViews uses the
            // four views that bindButtons looks up in rootView.
            setupNavigationTitle(this, R.layout.ios_navigation_ok_cancel_setup, "");

            bindButtons();

            updateOptionViews();

            final RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);

            recyclerView.setLayoutManager(new LinearLayoutManager(activity));

            // A spacer row comes first; ConcatAdapter passes positions local to optionsAdapter, so
            // options.get(position) stays valid.
            recyclerView.setAdapter(new ConcatAdapter(
                    new SpaceAdapter(1),
                    optionsAdapter));
        }
    }

    @Override
    public void onClick(final View view) {
        try {
            // A click on any preview button simply rebuilds the screen.
            onClose();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
}
