/*
 * Builds the More tab as a stack of row adapters: an interface-version row, settings rows, backup
 * rows and color rows, with each group separated by a SpaceAdapter. Each adapter stores a row's
 * position as its view id when binding and compares view.getId() with its row indices on click,
 * then opens another screen, an email app or the document picker. The picked zip reaches onEvent
 * as event 48, which creates a BackupManager and restores from the returned Uri. The arrow icon is
 * loaded once in the constructor and shared by the settings rows.
 */
package app.screens;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;

import app.dialogs.BackupRestoreOldScreen;
import app.dialogs.BackupRestoreScreen;
import app.rows.SpaceAdapter;
import app.swipe.CollapsibleViewHolder;
import app.ui2.ErrorLogger;

public class MoreScreen extends BaseScreen {

    private final VersionRow appRowAdapter = new VersionRow();
    private final SettingsRows settingsAdapter = new SettingsRows();
    private final ColorRows colorsAdapter = new ColorRows();
    private final BackupRows backupAdapter = new BackupRows();
    private int rowState;
    private final Drawable arrowIcon;

    public MoreScreen() {
        screenTag = 20171816;
        // Loaded once and reused by every settings row except the email row.
        arrowIcon = getIconDrawable(13834151);
        slideIn = false;
    }

    /**
     * Called from the BackupRows initializer, which runs while this screen's backupAdapter field
     * is being set up.
     */
    private void resetState() {
        rowState = 0;
    }

    public static void applyStyle(View rootView, BaseScreen screen) {
        boolean newVersion = QuarotiaDatabase.featureUnlocked;
    }

    @Override
    public void onEvent(int id, Object... obj) {
        try {
            if(id == 20157329) {
                applyNavigationColors(rootView);
            }else if(id == 48) {
                // Result of the backup file picker
                BackupManager backupManager = new BackupManager();
                // obj[0] must be the picked Uri; a missing or different value throws and is
                // logged.
                backupManager.restore((Uri)obj[0]);
            }
        }catch(Exception e){ErrorLogger.log(e);}
    }

    @Override
    public void onClose() {
        // When no root view is returned nothing is added and the tabs are not set up.
        rootView = showLayoutAppend(R.layout.ios_tab_more);
        if(rootView != null) {
            setNavigationTitleOnly(this, getString2(R.string.more));
            // INVISIBLE hides the ok button while keeping its space in the layout.
            applyVisibilityOf(View.INVISIBLE, rootView, R.id.ok);
            ((RecyclerView)rootView.findViewById(R.id.recyclerView)).setLayoutManager(new LinearLayoutManager(activity));
            addBlankRow();
            addRow(appRowAdapter);
            addRow(new SpaceAdapter(1));
            addRow(settingsAdapter);
            addRow(new SpaceAdapter(1));
            addRow(backupAdapter);
            addRow(new SpaceAdapter(1));
            addRow(colorsAdapter);
            reloadList(true);
            setupTabs(this, 3);
        }
    }


    /**
     * A single row at position 0 that shows which interface is saved; tapping it opens
     * AppVersionScreen with this screen as parent.
     */
    private class VersionRow extends RecyclerView.Adapter<CollapsibleViewHolder> implements View.OnClickListener {
        private final int rowId = 0;

        @Override
        public void onBindViewHolder(@NonNull CollapsibleViewHolder holder, int position) {
            try {
                View row = holder.itemView;
                if (position == rowId) {
                    // The flag is read from the database on each bind, so the label follows the
                    // stored choice whenever the row is bound again.
                    boolean newVersion = QuarotiaDatabase.loadNewUiFlag();
                    setLabelTextVisible(row, R.string.app, getString2((newVersion) ?
                            R.string.new_version : R.string.classic), true);
                    row.setId(position);
                }
            } catch(Exception e) { ErrorLogger.log(e); }
        }

        @NonNull
        @Override
        public CollapsibleViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int layoutId) {
            // Inflated with this adapter as its click listener, and corner style 1 is applied once
            // at creation.
            View view = inflateRowWithTouch(layoutId, viewGroup, this, true);
            setRowCornersAuto(view, 1);
            return new CollapsibleViewHolder(view);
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
        public void onClick(View view) {
            try {
                int rowId = view.getId();
                if (rowId == this.rowId) {
                    AppVersionScreen screen = new AppVersionScreen(MoreScreen.this);
                    screen.onClose();
                }
            }catch(Exception e){ErrorLogger.log(e);}
        }
    }

    /**
     * Three rows: about 0, privacy 1, email 2. labelIds is indexed by position, so its order must
     * stay aligned with these indices; labelCount and lastIndex follow from its length, giving 3
     * and 2.
     */
    private class SettingsRows extends RecyclerView.Adapter<CollapsibleViewHolder> implements View.OnClickListener {

        private final int aboutRow;
        private final int emailRow;
        private final int privacyRow;
        private int rowCount;
        private final int labelCount;
        private final int lastIndex;
        private final int[] labelIds = new int[]{
                R.string.about, R.string.privacy_policy, R.string.email
        };

        {
            rowCount = 0;
            aboutRow = rowCount ++;
            privacyRow = rowCount ++;
            emailRow = rowCount ++;
            labelCount = labelIds.length;
            lastIndex = labelCount - 1;
        }

        @Override
        public void onBindViewHolder(@NonNull CollapsibleViewHolder holder, int position) {
            View row = holder.itemView;
            // This id is what onClick compares with the row indices.
            row.setId(position);
            setLabelAndAction(row, labelIds[position]);
            try {
                ImageView action = row.findViewById(R.id.action);
                if (position == emailRow) {
                    action.setImageResource(R.drawable.ios_row_email);
                    // The email row gets its own icon with an opaque blue tint (ARGB 0xFF1976D2);
                    // the other rows get the shared arrow.
                    action.setColorFilter(0xFF1976D2);
                } else {
                    action.setImageDrawable(arrowIcon);
                }
            }catch(Exception e){ErrorLogger.log(e);}
        }

        @NonNull
        @Override
        public CollapsibleViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int layoutId) {
            View view = inflateRowWithTouch(layoutId, viewGroup, this, true);
            // Within this adapter each of these layouts serves a single position, so its header
            // text or corners are set once at inflation rather than on every bind.
            if(layoutId == R.layout.ios_row_desc_label_action) {
                setDescText(view, R.string.info, null);
            }else if(layoutId == R.layout.ios_row_label_action_bottom) {
                setRowCorners(view, 3);
            }
            return new CollapsibleViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return rowCount;
        }

        @Override
        public int getItemViewType(int position) {
            // Position 0 gets the layout with a description line, the last position (2, email) the
            // bottom layout, and privacy the plain one.
            if(position == aboutRow) {
                return R.layout.ios_row_desc_label_action;
            }else if(position == rowCount - 1) {
                return R.layout.ios_row_label_action_bottom;
            }else{
                return R.layout.ios_row_label_action;
            }
        }

        /**
         * Opens an email draft to the support address with the app version in the subject; the
         * version is wrapped as " (name) " so it sits between the app name and the word Feedback.
         */
        private void sendFeedback() {
            // If the package lookup fails, the version is left empty and the subject still reads
            // "Quarotia Timer Feedback".
            String versionName = "";
            try {
                PackageInfo pInfo = activity.getPackageManager().getPackageInfo(
                        activity.getPackageName(), 0);
                versionName = " (" + pInfo.versionName + ") ";
            } catch (Exception e) { ErrorLogger.log(e); }

            String appName = "Quarotia Timer ";
            try {
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:"));
                intent.putExtra(Intent.EXTRA_EMAIL   , new String[]{"support@mail.example"});
                intent.putExtra(Intent.EXTRA_SUBJECT, appName + versionName + "Feedback");
                intent.putExtra(Intent.EXTRA_TEXT, "Hi:");
                // resolveActivity checks for an app that handles the mailto intent; if none is
                // found, a chooser is shown for a second intent whose mailto URI carries the
                // address itself instead of EXTRA_EMAIL.
                if (intent.resolveActivity(activity.getPackageManager()) != null) {
                    activity.startActivity(intent);
                }else{
                    Intent backupIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                            "mailto","support@mail.example", null));
                    backupIntent.putExtra(Intent.EXTRA_SUBJECT, appName + versionName + "Feedback");
                    backupIntent.putExtra(Intent.EXTRA_TEXT, "Hi:");
                    activity.startActivity(Intent.createChooser(backupIntent, "Send email..."));
                }
            } catch (Exception e) { ErrorLogger.log(e); }
        }

        @Override
        public void onClick(View view) {
            try {
                int id = view.getId();
                if(id == aboutRow) {
                    AboutScreen screen = new AboutScreen(MoreScreen.this);
                    screen.onClose();
                }else if(id == privacyRow) {
                    PrivacyPolicyScreen task = new PrivacyPolicyScreen(MoreScreen.this);
                    task.onClose();
                }else if(id == emailRow) {
                    sendFeedback();
                }
            }catch(Exception e){ErrorLogger.log(e);}
        }
    }

    /**
     * Backup rows: auto backup 0, manual 1, restore from old backup 2. The two initializer blocks
     * run in source order, so rowTotal reads rowCount only after all three increments, giving
     * rowTotal 3 and lastRowIndex 2.
     */
    private class BackupRows extends RecyclerView.Adapter<CollapsibleViewHolder> implements View.OnClickListener {
        private final int autoBackupRow;
        private final int manualRow;
        private int rowCount;
        private final int rowTotal;
        private final int restoreRow;
        private final int lastRowIndex;

        {
            rowCount = 0;
            autoBackupRow = rowCount ++;
            manualRow = rowCount ++;
            restoreRow = rowCount ++;
            resetState();
        }

        {
            rowTotal = rowCount;
            lastRowIndex = rowTotal - 1;
        }

        @Override
        public void onBindViewHolder(@NonNull CollapsibleViewHolder holder, int position) {
            try {
                View row = holder.itemView;
                row.setId(position);
                if (position == autoBackupRow) {
                    setLabelAndAction(row, R.string.auto_backup);
                } else if (position == manualRow) {
                    setLabelAndAction(row, R.string.manually);
                }else if(position == restoreRow) {
                    setLabelAndAction(row, R.string.migration_from_class_backup);
                }
            }catch(Exception e){ErrorLogger.log(e);}
        }

        @NonNull
        @Override
        public CollapsibleViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int layoutId) {
            View view = inflateRowWithTouch(layoutId, viewGroup, this, true);
            // The auto backup row's layout gets corner style 2 and the backup description at
            // creation, and the restore row's bottom layout gets corner style 3.
            if (layoutId == R.layout.ios_row_desc_label_action) {
                setRowCorners(view, 2);
                setTextResource(view, R.id.desc, R.string.back_up_or_restore);
            }else if(layoutId == R.layout.ios_row_label_action_bottom) {
                setRowCorners(view, 3);
            }
            return new CollapsibleViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return rowCount;
        }

        @Override
        public int getItemViewType(int position) {
            // Position 0 gets the description layout, 1 the plain one, and any later position the
            // bottom layout.
            if(position == autoBackupRow) {
                return R.layout.ios_row_desc_label_action;
            }else if(position == manualRow){
                return R.layout.ios_row_label_action;
            }else {
                return R.layout.ios_row_label_action_bottom;
            }
        }

        private void openBackupFile() {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // CATEGORY_OPENABLE limits the picker to documents that can be opened as streams, and
            // the type filters it to zip files, which BackupManager reads through the content
            // resolver.
            intent.setType("application/zip");
            // The result comes back to onEvent with the same request code
            activity.startActivityForResult(intent, 48);
        }

        @Override
        public void onClick(View view) {
            try {
                int id = view.getId();
                // Manual opens the older backup screen, which takes no parent, auto backup opens
                // the newer one with this screen as parent, and restore starts the document
                // picker.
                if (id == manualRow) {
                    BackupRestoreOldScreen backupRestoreScreen = new BackupRestoreOldScreen();
                    backupRestoreScreen.onClose();
                } else if (id == autoBackupRow) {
                    BackupRestoreScreen backupRestoreScreen = new BackupRestoreScreen(MoreScreen.this);
                    backupRestoreScreen.onClose();
                }else if(id == restoreRow) {
                    openBackupFile();
                }
            }catch(Exception e){ErrorLogger.log(e);}
        }
    }

    /**
     * Two color rows: title bar 0 and buttons 1. As in BackupRows, the second initializer runs
     * after the first, giving rowTotal 2 and lastRowIndex 1.
     */
    private class ColorRows extends RecyclerView.Adapter<CollapsibleViewHolder> implements View.OnClickListener {
        private int rowCount;
        private final int rowTotal;
        private final int lastRowIndex;
        private final int titleRow;
        private final int buttonsRow;

        {
            rowCount = 0;
            titleRow = rowCount ++;
            buttonsRow = rowCount ++;
        }

        {
            rowTotal = rowCount;
            lastRowIndex = rowTotal - 1;
        }

        @Override
        public void onBindViewHolder(@NonNull CollapsibleViewHolder holder, int position) {
            try {
                View row = holder.itemView;
                row.setId(position);
                if (position == titleRow) {
                    setLabelAndAction(row, R.string.title_bar);
                }else if(position == buttonsRow) {
                    // The buttons row's description joins the platform's OK and Cancel strings
                    // with a slash.
                    setLabelAndDesc(row, getString2(android.R.string.ok) + " / "
                            + getString2(android.R.string.cancel));
                }
            }catch(Exception e){ErrorLogger.log(e);}
        }

        @NonNull
        @Override
        public CollapsibleViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int layoutId) {
            View view = inflateRowWithTouch(layoutId, viewGroup, this, true);
            if (layoutId == R.layout.ios_row_desc_label_action) {
                setDescText(view, R.string.colors, null);
            }else if(layoutId == R.layout.ios_row_label_action_bottom) {
                setRowCorners(view, 3);
            }
            return new CollapsibleViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return rowCount;
        }

        @Override
        public int getItemViewType(int position) {
            if(position == titleRow) {
                // Position 0 takes the description layout and the buttons row, being last
                // (rowCount - 1 = 1), takes the bottom layout, so the plain layout is reached only
                // if more rows are added.
                return R.layout.ios_row_desc_label_action;
            }else if(position == rowCount - 1){
                return R.layout.ios_row_label_action_bottom;
            }else {
                return R.layout.ios_row_label_action;
            }
        }

        @Override
        public void onClick(View view) {
            try {
                int id = view.getId();
                // The title row opens the color example screen with this screen as parent, and the
                // buttons row opens the save/cancel setup screen, which takes no parent.
                if (id == titleRow) {
                    ColorExampleScreen colorExampleScreen = new ColorExampleScreen(MoreScreen.this);
                    colorExampleScreen.onClose();
                }else if(id == buttonsRow) {
                    SaveCancelSetupScreen buttonColorScreen = new SaveCancelSetupScreen();
                    buttonColorScreen.onClose();
                }
            }catch(Exception e){ErrorLogger.log(e);}
        }
    }

}
