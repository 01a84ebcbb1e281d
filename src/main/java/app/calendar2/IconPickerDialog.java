/*
 * Lets the user pick an icon for a DayRecordDialog from a grid that merges image files in the
 * icons directory with names from the "workout" asset folder. onClose inflates the layout and
 * fills the grid through loadIcons. A grid tap copies the tapped drawable into the preview and
 * records the view's tag in selectedIcon, and ok hands that value to the listener's saveNote. The
 * add button opens an image picker when storage permission is held. onEvent either reloads the
 * grid or imports a given Uri and then selects the imported file. selectedImage must be bound by
 * onClose before a grid tap or an import reaches it.
 */
package app.calendar2;

import android.net.Uri;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.quarotia.dialog.IconAdapter;
import app.quarotia.migrate.WorkoutMigrator;
import app.ui2.ErrorLogger;
import app.ui2.MessageBoxDialog;
import app.ui2.PermissionUtil;

public class IconPickerDialog extends BaseScreen implements AdapterView.OnItemClickListener {
    /**
     * Receives the chosen icon through saveNote when ok is pressed.
     */
    private final DayRecordDialog listener;
    private ImageView selectedImage;
    /**
     * Absolute file path or bare asset name of the chosen icon; it stays null until the user taps
     * a grid item or an import succeeds.
     */
    private String selectedIcon;
    /**
     * Rebuilt on each loadIcons call, so the import branch loads its drawable through the adapter
     * built from the newest list.
     */
    private IconAdapter iconAdapter;

    public IconPickerDialog(DayRecordDialog dayRecordDialog) {
        // Also used as the request code given to openDocumentPicker.
        screenTag = 35741017;
        animated = false;
        listener = dayRecordDialog;
    }

    private void showCcInfo() {
        var layout = inflater.inflate(R.layout.icon_cc, null);
        var tv = (TextView) layout.findViewById(R.id.icon_cc);
        // LinkMovementMethod makes the links in the text tappable.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        new MessageBoxDialog(-1, layout).onClose();
    }

    private List<String> loadIcons() {
        // Directory files are added before asset names, so every absolute path precedes every bare
        // asset name, and the import branch of onEvent depends on that order.
        var list = new ArrayList<String>();

        try {
            var dir = getIconsDirectory();
            if (dir.exists()) {
                // listFiles returns null when the directory can't be read, so that case adds
                // nothing.
                var files = dir.listFiles();
                if (files != null) {
                    for (var f : files)
                        list.add(f.getAbsolutePath());
                }
            }
        } catch (Exception e) {
            // A failure here is only logged, and the asset icons are still loaded below.
            ErrorLogger.log(e);
        }

        try {
            var am = activity.getAssets();
            var assetList = am.list("workout");
            if (assetList != null)
                Collections.addAll(list, assetList);
            // The adapter gets the AssetManager so it can open the bare asset names as well as the
            // file paths.
            iconAdapter = new IconAdapter(am, list);
            ((GridView) rootView.findViewById(R.id.gridview)).setAdapter(iconAdapter);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }

        // The list is returned even when building the adapter fails, so a caller may get entries
        // that the grid doesn't show.
        return list;
    }

    @Override
    public void onEvent(int code, Object... data) {
        try {
            switch (code) {
                // With no break, migration is followed by the reload of the next case.
                case 20235976:
                    WorkoutMigrator.startMigration(this);
                case 465363:
                    loadIcons();
                    break;
                case 10343473:
                    // A null result means nothing was copied, so the grid and the selection stay
                    // unchanged.
                    var file = copyUriToFileAndImport((Uri) data[0], "Icons", getIconsDirectory());
                    if (file != null) {
                        var icons = loadIcons();
                        // The list is walked until the imported file's entry or the first plain
                        // file name, which marks where asset names begin; p ends as the imported
                        // entry, else the last directory entry before the assets. An empty list
                        // throws on get(0) and is only logged.
                        try {
                            // If the first entry is already a plain file name, the loop breaks at
                            // once and p stays that first entry.
                            var p = icons.get(0);
                            for (var icon : icons) {
                                if (isPlainFileName(icon))
                                    break;
                                p = icon;
                                if (icon.equals(file.getAbsolutePath()))
                                    break;
                            }
                            selectedImage.setImageDrawable(iconAdapter.loadIcon(p));
                            selectedIcon = p;
                        } catch (Exception e) {
                            ErrorLogger.log(e);
                        }
                    }
                    break;
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public final void onClose() {
        rootView = showLayout(R.layout.program_edit_dialog);
        if (rootView != null) {
            selectedImage = (ImageView) rootView.findViewById(R.id.selected);
            // The preview starts with a default drawable while selectedIcon is still null.
            selectedImage.setImageResource(R.drawable.calendar_done_large);

            var nameView = (EditText) rootView.findViewById(R.id.edit);
            // TYPE_NULL keeps the soft keyboard from editing the field, and taps on it go to
            // onClick.
            nameView.setInputType(InputType.TYPE_NULL);
            nameView.setOnClickListener(this);

            rootView.findViewById(R.id.header).setVisibility(View.GONE);
            setClickListeners(R.id.ok, R.id.cancel, R.id.cc, R.id.icon_add);
            ((GridView) rootView.findViewById(R.id.gridview)).setOnItemClickListener(this);

            loadIcons();
            PermissionUtil.ensureStorageAccess(this);
            setCardSize(rootView, 8, 10);
            setCardTouchId(rootView, R.id.cardview);
        }
    }

    @Override
    public final void onClick(View view) {
        // Clicks are ignored while screenId is -1.
        if (screenId != -1)
            switch (view.getId()) {
                case R.id.ok:
                    // With no break, control falls into the cancel case after saving, so onClose
                    // runs as well.
                    listener.saveNote(selectedIcon);
                case R.id.cancel:
                    onClose();
                    break;
                case R.id.cc:
                    showCcInfo();
                    break;
                case R.id.icon_add:
                    // Without permission only a storage request is made, and the picker is not
                    // opened.
                    if (PermissionUtil.hasStoragePermissions())
                        openDocumentPicker("image/*", screenTag);
                    else
                        PermissionUtil.requestStorage(0);
                    break;
            }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        try {
            var image = (ImageView) view;
            var image2 = image.getDrawable();
            selectedImage.setImageDrawable(image2);
            // The preview is set before the tag is read, so a view without a tag changes the
            // preview while selectedIcon keeps its old value.
            selectedIcon = view.getTag().toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
