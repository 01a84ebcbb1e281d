/*
 * Edits a text note and a three-column grid of photos stored for one exerciseId and sessionId,
 * where the photos are a newline-separated string of file paths. onClose inflates the layout and,
 * unless stored paths exist without storage permission, calls runInBackground. onBackgroundWork
 * filters the paths into rows of three, builds the ConcatAdapter and posts this Runnable, so that
 * run() updates the camera row label and refreshes the list. onEvent stores picked images, camera
 * captures and edited lines, then reloads. pendingAction and cameraFile carry state from a user
 * action to the event that completes it.
 */
package app.quarotia.sets;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.image.KeyboardHelper;
import app.image.PhotoViewer;
import app.image.TouchEffects;
import app.rows.ActionRowAdapter;
import app.rows.TextEditAdapter;
import app.swipe.CollapsibleViewHolder;
import app.ui2.ErrorLogger;
import app.ui2.PermissionUtil;

public class PhotoListFragment extends BaseScreen implements Runnable {
    /**
     * After loadPhotos this holds only readable images, in the same order as rows, so index row *
     * 3 + column matches a grid cell.
     */
    private String photoPaths;
    private final BaseScreen owner;
    private final ActionRowAdapter cameraRow;
    private final int exerciseId;
    private final PhotoAdapter adapter;
    /**
     * Equals rows.size() after a successful load. It is the photo adapter's item count and appears
     * in the camera row label.
     */
    private int rowCount;
    private final List<PhotoRow> rows;
    private final int sessionId;
    private String noteText;
    private final TextEditAdapter editor;
    private int thumbSize;
    /**
     * -1 when nothing waits, 1 for the camera and 2 for the document picker. It is kept until
     * onEvent code 20235976 dispatches it.
     */
    private int pendingAction;
    private final KeyboardHelper keyboardHelper;
    /**
     * Set by launchCamera and cleared once its path has been appended to the note.
     */
    private File cameraFile;
    private boolean editing;

    private class PhotoRow {
        /**
         * Always three slots. The unused slots of the last row stay null and their images are
         * hidden.
         */
        String[] paths;
    }

    private class PhotoAdapter extends RecyclerView.Adapter<CollapsibleViewHolder> implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            try {
                // Thumbnail view ids encode row * 10 + column
                int viewId = view.getId();
                int position = viewId / 10;
                int column = viewId % 10;
                // This reads photoPaths rather than rows, which works because both hold the same
                // valid paths in the same order. Example: id 21 gives row 2, column 1 and photo
                // index 2 * 3 + 1 = 7.
                String[] photos = QuarotiaDatabase.splitLines(PhotoListFragment.this.photoPaths);
                if (photos != null) {
                    new PhotoViewer(PhotoListFragment.this, photos, (position * 3) + column).onClose();
                }
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }

        @Override
        public void onBindViewHolder(CollapsibleViewHolder holder, int position) {
            // Rows are bound only while editing is true. Otherwise only setShown(false) is
            // applied.
            holder.setShown(PhotoListFragment.this.editing);
            if (PhotoListFragment.this.editing) {
                try {
                    View itemView = holder.itemView;
                    PhotoRow photoRow = PhotoListFragment.this.rows.get(position);
                    int[] imageIds = {R.id.image_1, R.id.image_2, R.id.image_3};
                    // In each of the three cells, the first child must be the ImageView. A present
                    // path gets the encoded id and an async thumbnail load, and a null slot hides
                    // its image.
                    for (int i = 0; i < 3; i++) {
                        ImageView imageView = (ImageView) ((ViewGroup) ((ViewGroup) itemView).getChildAt(i)).getChildAt(0);
                        if (imageView != null) {
                            imageView.setVisibility(0);
                            String photoPath = photoRow.paths[i];
                            if (photoPath != null) {
                                imageView.setId((position * 10) + i);
                                imageView.requestLayout();
                                new ThumbnailTask(photoPath, imageView).execute(new Void[0]);
                            } else {
                                imageView.setVisibility(4);
                            }
                        }
                    }
                } catch (Exception e) {
                    ErrorLogger.logException(e);
                }
            }
        }

        @Override
        public CollapsibleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each cell becomes a thumbSize square, and the click listener goes on the same child
            // that onBindViewHolder later gives an id.
            View row = BaseScreen.inflateOnly(R.layout.ios_row_images_3, parent);
            try {
                ViewGroup rowGroup = (ViewGroup) row;
                for (int i = 0; i < 3; i++) {
                    ViewGroup cell = (ViewGroup) rowGroup.getChildAt(i);
                    cell.getLayoutParams().width = PhotoListFragment.this.thumbSize;
                    cell.getLayoutParams().height = PhotoListFragment.this.thumbSize;
                    cell.getChildAt(0).setOnClickListener(this);
                }
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
            return new CollapsibleViewHolder(row);
        }

        @Override
        public int getItemViewType(int position) {
            return R.layout.ios_row_space;
        }

        @Override
        public int getItemCount() {
            return PhotoListFragment.this.rowCount;
        }
    }

    private class ThumbnailTask extends AsyncTask<Void, Void, Void> {
        private Bitmap bitmap;
        private final String path;
        private final ImageView target;

        private ThumbnailTask(String path, ImageView target) {
            this.path = path;
            this.target = target;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                if (new File(this.path).exists()) {
                    // Runs off the UI thread and decodes a bitmap sampled to the thumbnail size. A
                    // missing file leaves bitmap null.
                    this.bitmap = BaseScreen.decodeSampledBitmap(this.path, PhotoListFragment.this.thumbSize, PhotoListFragment.this.thumbSize);
                }
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                // Only a decoded bitmap is set, so a failed load keeps whatever the view showed
                // before.
                if (this.bitmap != null) {
                    this.target.setImageBitmap(this.bitmap);
                }
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }
    }

    public PhotoListFragment(BaseScreen screen, int exerciseId, String note, int sessionId) {
        this.cameraRow = new ActionRowAdapter(this, R.layout.ios_row_photo_camera_add);
        this.adapter = new PhotoAdapter();
        this.rowCount = 0;
        this.rows = new ArrayList();
        this.pendingAction = -1;
        this.keyboardHelper = new KeyboardHelper(this);
        this.editing = true;
        this.screenTag = 26077358;
        this.owner = screen;
        this.sessionId = sessionId;
        this.noteText = note;
        this.exerciseId = exerciseId;
        this.editor = new TextEditAdapter(note, BaseScreen.getString2(R.string.action));
        this.editor.setLineLimits(3, 7);
        this.editor.setGravity(8388659);
        // This tag lets onEvent code 4445825 recognise the camera row and wire its buttons.
        this.cameraRow.setPosition(7345386);
        // A width of 1080, for example, gives cells of 360.
        this.thumbSize = BaseScreen.screenWidth / 3;
        BaseScreen.setPreviousScreen(screen, this);
        this.keepOnBack = true;
    }

    private void setEditMode(boolean value) {
        // The grid, the camera row state and the ok button follow the new value. The editor's
        // focus request and the right button get its inverse.
        this.editing = value;
        BaseScreen.setRightButton(this, !value, R.id.delete);
        this.editor.setFocusRequested(!value);
        this.cameraRow.updateChecked(value, true);
        this.adapter.notifyDataSetChanged();
        BaseScreen.showIdsIf(value, this.rootView, R.id.ok);
    }

    private void saveNote() {
        try {
            this.noteText = this.editor.getText();
            // An empty note skips the database write.
            if (!this.noteText.isEmpty()) {
                QuarotiaDatabase.saveOptionalText(this.exerciseId, this.sessionId, this.noteText);
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    // Keeps only readable images, groups them three per row and rebuilds the newline-separated path list.
    private void loadPhotos() {
        try {
            this.rowCount = 0;
            this.photoPaths = QuarotiaDatabase.getNoteRaw(this.exerciseId, this.sessionId);
            this.rows.clear();
            if (this.photoPaths != null) {
                String[] paths = this.photoPaths.split("\n");
                String validPaths = null;
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Only the dimensions are decoded, so each file is checked as an image without
                // loading its pixels.
                options.inJustDecodeBounds = true;
                int columnIndex = 0;
                PhotoRow photoRow = null;
                for (String path : paths) {
                    File file = new File(path);
                    if (file.exists()) {
                        InputStream inputStream = new FileInputStream(file);
                        BitmapFactory.decodeStream(inputStream, null, options);
                        inputStream.close();
                        if (options.outHeight > 0 && options.outWidth > 0) {
                            // Every third valid image starts a new PhotoRow. Example: valid paths
                            // a, b, c, d give rows [a, b, c] and [d, null, null], rowCount 2, and
                            // photoPaths a to d joined by newlines.
                            if (columnIndex % 3 == 0) {
                                photoRow = new PhotoRow();
                                photoRow.paths = new String[3];
                                this.rows.add(photoRow);
                                columnIndex = 0;
                            }
                            int i = columnIndex + 1;
                            photoRow.paths[columnIndex] = path;
                            if (validPaths != null) {
                                path = validPaths + "\n" + path;
                            }
                            validPaths = path;
                            columnIndex = i;
                        }
                    }
                }
                // A stored list with no readable image becomes the empty string. A null stored
                // list stays null and leaves no rows.
                this.photoPaths = validPaths == null ? "" : validPaths;
                this.rowCount = this.rows.size();
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    private void bindCameraButtons(View root) {
        int[] ids = {R.id.camera, R.id.add_photo};
        View.OnTouchListener touchListener = TouchEffects.getSharedListener();
        // Both ids must resolve to ImageViews under root. Each gets this as its click listener,
        // the shared touch effect and the accent color.
        for (int i = 0; i < 2; i++) {
            View view = root.findViewById(ids[i]);
            view.setOnClickListener(this);
            view.setOnTouchListener(touchListener);
            ((ImageView) view).setColorFilter(QuarotiaDatabase.accentColor);
        }
    }

    @Override
    public final void onLayerHidden() {
        // onClose registers the helper again on the new root view.
        this.keyboardHelper.unregister();
        onClose();
    }

    @Override
    public final void onBackgroundWork() {
        try {
            // Photos load first because rowCount decides whether the grid joins the ConcatAdapter.
            // The rows go in order: blank, editor, null entry, camera row, grid.
            loadPhotos();
            this.listAdapter = new androidx.recyclerview.widget.ConcatAdapter();
            addBlankRow();
            addRow(this.editor);
            addRow(null);
            addRow(this.cameraRow);
            if (this.rowCount > 0) {
                addRow(this.adapter);
            }
            BaseScreen.handler.post(this);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    @Override
    public void onEvent(int code, Object... params) {
        try {
            if (code == 10343473) {
                // The Uri in params[0] is copied into the photos directory, and the copy's
                // absolute path is appended to the stored list.
                File targetFile = BaseScreen.copyUriToFile((Uri) params[0], BaseScreen.getPhotosDirectory());
                QuarotiaDatabase.appendNote(this.exerciseId, this.sessionId, targetFile.getAbsolutePath());
                runInBackground();
            } else if (code == 11640986) {
                QuarotiaDatabase.saveLines(this.exerciseId, this.sessionId, (List) params[0]);
                runInBackground();
            } else if (code == 29553703) {
                // Without a pending capture file nothing is appended. Clearing it afterwards stops
                // the same file from being added twice.
                if (this.cameraFile == null) {
                    return;
                }
                QuarotiaDatabase.appendNote(this.exerciseId, this.sessionId, this.cameraFile.getAbsolutePath());
                this.cameraFile = null;
                runInBackground();
            } else if (code == 20235976) {
                // Resumes the recorded action: 1 launches the camera, 2 opens the image picker and
                // any other value reloads. pendingAction is then reset to -1.
                if (this.pendingAction == 1) {
                    launchCamera();
                } else if (this.pendingAction == 2) {
                    BaseScreen.openDocumentPicker("image/*", this.screenTag);
                } else {
                    runInBackground();
                }
                this.pendingAction = -1;
            } else if (code == 30748983) {
                // A value of zero or more turns edit mode on, and a negative value turns it off.
                setEditMode(((Integer) params[0]).intValue() >= 0);
            } else if (code == 4445825) {
                View view = (View) params[0];
                if (((Integer) params[1]).intValue() == 7345386) {
                    bindCameraButtons(view);
                }
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    public final void launchCamera() {
        // Without storage permission the method only requests it and leaves pendingAction as the
        // caller set it.
        if (PermissionUtil.hasStoragePermissions()) {
            try {
                String photosDir = BaseScreen.getPhotosDirectory().getAbsolutePath();
                this.cameraFile = new File(photosDir + File.separator + "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date()) + ".jpg");
                Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                Uri uri;
                // The FileProvider authority depends on the running package name. The Uri goes in
                // the output extra so the camera writes the full image to cameraFile.
                if ("com.zenmelin.workout.tabataadfree".equals(BaseScreen.activity.getPackageName())) {
                    uri = FileProvider.getUriForFile(BaseScreen.activity, "com.zenmelin.tabataadfree.fileprovider", this.cameraFile);
                } else {
                    uri = FileProvider.getUriForFile(BaseScreen.activity, "com.zenmelin.fileprovider", this.cameraFile);
                }
                intent.putExtra("output", uri);
                BaseScreen.activity.startActivityForResult(intent, 100);
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        } else {
            PermissionUtil.requestStoragePermissions(this.screenTag);
        }
    }

    @Override
    public void onClose() {
        // Rebuilds the whole screen. On a null root view, the owner's return screen is cleared
        // instead.
        this.rootView = showLayout(R.layout.ios_generic_layout);
        if (this.rootView != null) {
            this.keyboardHelper.register(this.rootView);
            BaseScreen.setupNavigationBar(this, R.layout.ios_navigation_back_delete, QuarotiaDatabase.formatRepsNumber(this.sessionId), null);
            setupRecyclerList(false);
            this.photoPaths = QuarotiaDatabase.getNoteRaw(this.exerciseId, this.sessionId);
            // Storage permission is asked for only when stored photo paths exist.
            if (this.photoPaths == null || PermissionUtil.hasStoragePermissions()) {
                runInBackground();
            } else {
                PermissionUtil.requestStoragePermissions(this.screenTag);
            }
        } else {
            BaseScreen.clearReturnScreen(this.owner);
        }
    }

    @Override
    public void onClick(View view) {
        try {
            int viewId = view.getId();
            // ok and back save the note and send sessionId to the owner with code 26077358, the
            // same value as screenTag. Like delete, they then fall through to onClose, and every
            // branch that returns skips that rebuild.
            if (viewId == R.id.ok || viewId == R.id.navigation_bar_title_back) {
                this.keyboardHelper.unregister();
                saveNote();
                this.owner.onEvent(26077358, Integer.valueOf(this.sessionId));
            } else if (viewId == R.id.add_photo) {
                // The action is recorded before the permission check so onEvent can resume it.
                this.pendingAction = 2;
                if (PermissionUtil.hasStoragePermissions()) {
                    BaseScreen.openDocumentPicker("image/*", this.screenTag);
                } else {
                    PermissionUtil.requestStoragePermissions(this.screenTag);
                }
                return;
            } else if (viewId == R.id.camera) {
                this.pendingAction = 1;
                launchCamera();
                return;
            } else if (viewId == R.id.action_delete) {
                this.owner.onEvent(31343945, Integer.valueOf(this.sessionId));
                this.keyboardHelper.unregister();
            } else if (viewId == R.id.keyboard) {
                this.editor.setKeyboardShown(false);
                return;
            } else if (viewId == R.id.delete) {
                BaseScreen.showDeleteSheetForScreen(this);
                return;
            } else {
                return;
            }
            onClose();
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    @Override
    public void run() {
        try {
            // rowCount counts rows of three, not photos: four photos give two rows and a suffix of
            // x 2.
            this.cameraRow.setLabel(BaseScreen.getString2(R.string.images) + (this.rowCount > 0 ? " x " + this.rowCount : ""));
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
        refreshAdapter();
    }
}
