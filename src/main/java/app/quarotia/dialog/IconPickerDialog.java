/*
 * Edits the name and icon of one set row, or creates a new one when no row is given. The result is
 * written either through the list view and a settings file or, in legacy mode, straight into
 * QuarotiaDatabase. onClose inflates the dialog, fills it from the row being edited and loads the
 * icon grid. Grid clicks, imports and deletions all update the shared iconPath and preview, and
 * the OK branch of onClick persists iconPath together with the trimmed name. The name field takes
 * no typing: it opens a TextInputFragment whose answer returns through onTextEntered.
 */
package app.quarotia.dialog;

import android.app.PendingIntent;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.QuarotiaActivity;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;

import app.tts.events.ConfirmDeletionDialog;
import app.tts.events.LongKeyMap;
import app.quarotia.migrate.WorkoutMigrator;
import app.ui2.ErrorLogger;
import app.ui2.MessageBoxDialog;
import app.ui2.PermissionUtil;
import app.ui2.Preferences;
import app.ui2.TextInputFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class IconPickerDialog extends BaseScreen implements AdapterView.OnItemClickListener, LongKeyMap.ValueAcceptor, TextInputFragment.InputListener {

    private IconAdapter iconAdapter;
    final private SetListView.SetRow setting;
    private EditText nameField;
    private ImageView iconPreview;
    private View errorView;
    /**
     * Tag of the row being edited, which is also its settings file name; null means OK creates a
     * new setting.
     */
    private String settingFileName;
    /**
     * Current icon choice: an absolute path for an imported file or a bare asset name, and null
     * when none is chosen.
     */
    private String iconPath;
    private int originalId = -1;
    final private SetListView listView;

    public IconPickerDialog(SetListView setListView, SetListView.SetRow setting){
        this.listView = setListView;
        this.setting = setting;
        // Also passed as the request code for the document picker and the system delete request,
        // so their results can be routed back to this screen.
        screenTag = 20833911;
    }

    private static void showCredits(){
        View layout = inflater.inflate(R.layout.icon_cc, null);
        TextView view = layout.findViewById(R.id.icon_cc);
        view.setMovementMethod(LinkMovementMethod.getInstance());
        // LinkMovementMethod lets the links in the credits text respond to taps.
        new MessageBoxDialog(-1, layout).onClose();
    }

    @Override
    public void onEvent(int event, Object... params) {
        try {
            switch (event) {
                case 10343473:
                    Uri uri = (Uri)params[0];
                    // Copies the picked content into the icons directory; null means nothing was
                    // imported, and the selection stays as it was.
                    File imported = copyUriToFileAndImport(uri, "Icons", getIconsDirectory());
                    if(imported != null) {
                        List<String> files = listIcons();
                        try {
                            // User files come first in listIcons, so this keeps the imported file,
                            // or else the last absolute path before the first plain asset name;
                            // with no user files it stays the first asset.
                            String bestMatch = files.get(0);
                            for (String file : files) {
                                if (isPlainFileName(file)) {
                                    break;
                                }
                                bestMatch = file;
                                if (file.equals(imported.getAbsolutePath())) {
                                    break;
                                }
                            }
                            iconPreview.setImageDrawable(iconAdapter.loadIcon(bestMatch));
                            this.iconPath = bestMatch;
                            this.rootView.findViewById(R.id.icon_delete).setVisibility(isPlainFileName(iconPath) ? View.INVISIBLE : View.VISIBLE);
                        } catch (Exception ex) {
                            ErrorLogger.log(ex);
                        }
                    }
                    break;
                case 20235976:
                    WorkoutMigrator.startMigration(this);
                    listIcons();
                    break;
                // These events only rebuild the grid from the current directory and asset lists.
                case 465363:
                case 30450455:
                    listIcons();
                    break;
            }
        }catch(Exception ex){
            ErrorLogger.log(ex);
        }
	}

    /**
     * Lists absolute paths of files in the icons directory first, then asset names under workout,
     * and binds a fresh IconAdapter over that list to the grid on every call. A failure while
     * reading the directory still lets the assets load. The returned list is exactly what the grid
     * shows, which the import branch relies on when it picks the new selection.
     */
    private synchronized List<String> listIcons() {
        List<String> files = new ArrayList<String>();
        try {
            File iconsDir = getIconsDirectory();
            if (iconsDir.exists()) {
                File[] list = iconsDir.listFiles();
                if (list != null) {
                    for (File file : list) {
                        files.add(file.getAbsolutePath());
                    }
                }
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
        try {
            AssetManager am = activity.getAssets();
            String[] list = am.list("workout");
            if (list != null) {
                Collections.addAll(files, list);
            }
            iconAdapter = new IconAdapter(am, files);
            GridView gridView = rootView.findViewById(R.id.gridview);
            gridView.setAdapter(iconAdapter);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
        return files;
    }

    public final void saveNewSetting(String name){
        // The millisecond clock value names both the settings file and the row tag, and it is
        // stored as the current setting preference.
        String tag = ""+System.currentTimeMillis();
        File dir = activity.getDir(activity.getString(R.string.dir_setting), Context.MODE_PRIVATE);
        File defFile = new File(dir, tag);
        writeText(defFile, name);
        listView.resetSortKey(defFile);
        Preferences props = Preferences.system();
        props.saveString("current_settting_quarotia", tag);
        listView.selectedTag = tag;
        // insertRow supplies the row id that saveIcon and saveName need, so it must come first.
        int rowId = listView.insertRow(tag, name);
        listView.saveIcon(rowId, tag, iconPath);
        listView.saveName(rowId, tag);
    }

	@Override
	public void accept(LongKeyMap key) {
		try{
			// Only a key with this value triggers deletion; any other key is ignored.
			if(key.getKey() == 1533177138935L){
			    // Bundled assets are never deleted; only imported files reach the media store.
			    if(iconPath != null && !isPlainFileName(iconPath)){
			        File toDelete = new File(iconPath);
                    Uri uri = findMediaUri(iconPath);
                    List<Uri> uriList = new ArrayList<>();
                    uriList.add(uri);
                    // From API level 30, deletion goes through a system confirmation request;
                    // pendingImportRequest and the request code both mark the result as this
                    // screen's.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                        QuarotiaActivity.pendingImportRequest = screenTag;
                        final PendingIntent pi = MediaStore.createDeleteRequest(activity.getContentResolver(), uriList);
                        activity.startIntentSenderForResult(pi.getIntentSender(), screenTag, null, 0, 0, 0);
                    } else {
                        activity.getContentResolver().delete(uri, null, null);
                    }
                    // The path, preview and delete button are cleared right away, without waiting
                    // for the confirmation result.
                    iconPath = null;
                    iconPreview.setImageDrawable(null);

                    rootView.findViewById(R.id.icon_delete).setVisibility(View.INVISIBLE);
                    scanMediaFile(toDelete);
			        listIcons();
                }
            }
		}catch(Exception ex){
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void onTextEntered(String text) {
		// A null text leaves the current name unchanged.
		if(text != null){
			nameField.setText(text);
		}
	}

    @Override
    public void onDeleted() {
    }

    @Override
    public final void onClose(){
        // The body runs only when showLayout returns a root view; onClick also comes back here
        // after OK or Cancel.
        rootView = showLayout(R.layout.program_edit_dialog);
        if(rootView != null) {
            iconPreview = rootView.findViewById(R.id.selected);
            errorView = rootView.findViewById(R.id.error);
            nameField = rootView.findViewById(R.id.edit);
            // TYPE_NULL keeps the soft keyboard away; taps go to onClick, which opens the text
            // input dialog instead.
            nameField.setInputType(InputType.TYPE_NULL);
            nameField.setOnClickListener(this);

            // A given row switches the dialog to edit mode: its tag, id, title and icon are copied
            // in, and because settingFileName is now set, OK later updates the row instead of
            // creating one.
            if (setting != null) {
                settingFileName = setting.tag;
                originalId = setting.rowId;
                nameField.setText(setting.title);
                try {
                    // The preview reuses the drawable already shown in the row instead of loading
                    // the file again.
                    Drawable drawable = setting.iconView.getDrawable();
                    iconPreview.setImageDrawable(drawable);
                    iconPath = setting.iconFile;
                    // The delete button appears only for a user file, never for a bundled asset.
                    if(iconPath != null && !isPlainFileName(iconPath)) {
                        rootView.findViewById(R.id.icon_delete).setVisibility(View.VISIBLE);
                    }
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }
            }
            BaseScreen.setClickListenerIds(rootView, this, R.id.edit_icon, R.id.icon_delete, R.id.ok, R.id.cancel, R.id.cc, R.id.icon_add);
            listIcons();
            GridView view = rootView.findViewById(R.id.gridview);
            view.setOnItemClickListener(this);
            // Requests storage access when the dialog opens; icon_add checks it again before
            // opening the picker.
            PermissionUtil.ensureStorageAccess(this);
        }
    }

    @Override
    public final void onClick(View view) {
        if(screenId == -1) return;
        int id = view.getId();
        if(id == R.id.edit || id == R.id.edit_icon){
            try {
                if (errorView != null) {
                    errorView.setVisibility(View.INVISIBLE);
                }
                new TextInputFragment(this, nameField.getText().toString(), false).onClose();
            }catch(Exception ex){
                ErrorLogger.log(ex);
            }
            return;
        } else if (id == R.id.cancel) {
            // Cancel detaches the listeners and falls through to onClose without saving.
            setClickListenerIds(rootView, null, R.id.edit_icon, R.id.icon_delete, R.id.ok, R.id.cancel, R.id.cc, R.id.icon_add);
        } else if (id == R.id.cc) {
            showCredits();
            return;
        } else if (id == R.id.icon_add) {
            if (PermissionUtil.hasStoragePermissions()) {
                // Without storage permission, the picker is not opened, and a permission request
                // is made instead.
                openDocumentPicker("image/*", this.screenTag);
                return;
            } else {
                PermissionUtil.requestStorage(0);
                return;
            }
        } else if (id == R.id.icon_delete) {
            new ConfirmDeletionDialog(this).onClose();
            return;
        } else if (id == R.id.ok) {
            String name = nameField.getText().toString().trim();
            // A blank or whitespace-only name is rejected: the field shakes, the error shows and
            // the dialog stays open.
            if (name.length() > 0) {
                if(!QuarotiaDatabase.legacyMode) {
                    if (settingFileName == null) {
                        saveNewSetting(name);
                    } else {
                        // Editing rewrites the settings file with the new name and updates the
                        // existing row's icon and title by originalId.
                        File dir = activity.getDir(activity.getString(R.string.dir_setting), Context.MODE_PRIVATE);
                        File defFile = new File(dir, settingFileName);
                        writeText(defFile, name);
                        listView.selectedTag = settingFileName;
                        listView.saveIcon(originalId, settingFileName, iconPath);
                        listView.setRowName(originalId, name);
                    }
                } else {
                    int stamp;
                    int k3;
                    // In legacy mode, a new entry uses the current timestamp both as its id and as
                    // its settings file name, and takes getMaxSetId as its second key; an edit
                    // reuses the row id and looks up its stored key.
                    if(settingFileName == null){
                        stamp = QuarotiaDatabase.getCurrentTimeStamp();
                        k3 = QuarotiaDatabase.getMaxSetId();
                        QuarotiaDatabase.saveSettingsFile(stamp, stamp+"");
                    } else {
                        stamp = setting.rowId;
                        k3 = QuarotiaDatabase.getRowK2(stamp);
                    }
                    QuarotiaDatabase.saveEntry(stamp, k3, name, iconPath, true);
                }
                // After either storage path, the list refreshes and the listeners detach before
                // onClose runs.
                listView.refreshList();
                setClickListenerIds(rootView, null, R.id.edit_icon, R.id.icon_delete, R.id.ok, R.id.cancel, R.id.cc, R.id.icon_add);
            } else {
                Animation animation = AnimationUtils.loadAnimation(activity, R.anim.shake);
                nameField.startAnimation(animation);
                errorView.setVisibility(View.VISIBLE);
                errorView.startAnimation(animation);
                return;
            }
        } else {
            return;
        }
        onClose();
    }

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {
		try {
		    // Grid cells are the ImageViews built by IconAdapter, whose tag holds the icon's path
		    // or asset name.
		    ImageView view1 = (ImageView)view;
		    iconPreview.setImageDrawable(view1.getDrawable());
            iconPath = view1.getTag().toString();
            this.rootView.findViewById(R.id.icon_delete).setVisibility(isPlainFileName(iconPath) ? View.INVISIBLE : View.VISIBLE);
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
}
