/*
 * Shows a grid of icons, three per row, and lets the user choose, add or delete one, then reports
 * the choice to the host screen. onClose builds the layout, adds the selected-icon row and starts
 * runInBackground. onBackgroundWork fills imageRows with files from the icons directory followed
 * by bundled assets under workout, then posts run to the handler. run attaches ImageGridAdapter
 * and refreshes the selected-icon row. A grid tap sets selectedPath, OK or back sends it to the
 * host with ICON_PICKED_EVENT, and add and delete events trigger a rescan. A path containing a
 * file separator is a custom file; a bare name is a bundled asset, drawn grey.
 */
package app.editor;

import android.annotation.SuppressLint;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import app.image.ConfirmDeletionListener;
import app.image.TouchEffects;
import app.swipe.CollapsibleViewHolder;
import app.ui2.ErrorLogger;
import app.ui2.PermissionUtil;

public class IconPicker extends BaseScreen implements Runnable {

    /**
     * Event id the host receives along with the selected path; DuplicateEditor matches on it.
     */
    public static int ICON_PICKED_EVENT = 10340706;

    private final BaseScreen host;
    private final boolean canPick;
    /**
     * Holds an absolute path for a custom file or a bare name for a bundled asset. It is set from
     * the constructor through nullToEmpty, by grid taps and by copied files.
     */
    private String selectedPath;
    /**
     * Set by onBackgroundWork and consumed once by run, which then asks for storage permission if
     * it is missing.
     */
    private boolean refreshPending;
    /**
     * Created by addTopRow in onClose; updateSelectedIcon reads it, so it must run after onClose.
     */
    private View selectorRow;
    private final ImageGridAdapter gridAdapter = new ImageGridAdapter();
    /**
     * Edge length in pixels of every square thumbnail, taken from getDrawableHeight.
     */
    private final int thumbnailSize;
    private final AssetManager assets;
    /**
     * Row count returned by getItemCount, set after imageRows has been rebuilt.
     */
    private int imageRowCount;
    private final ColorMatrixColorFilter greyFilter;
    private final View.OnTouchListener touchListener = TouchEffects.getSharedListener();
    private final List<ImageRow> imageRows = new ArrayList<>();


    // Constructor

    public IconPicker(BaseScreen host, String path, boolean canPick) {
        super();
        screenTag = 20172033;
        refreshPending = false;
        assets = activity.getAssets();

        this.host = host;
        this.selectedPath = nullToEmpty(path);
        this.canPick = canPick;
        thumbnailSize = getDrawableHeight(R.drawable.base, 64);

        // Each colour row outputs 0 times the source channels plus 117, and alpha is copied. Every
        // visible pixel therefore becomes one flat grey, while transparency keeps the shape.
        float[] matrix = {0, 0, 0, 0, 117,  0, 0, 0, 0, 117,  0, 0, 0, 0, 117,  0, 0, 0, 1, 0};
        greyFilter = new ColorMatrixColorFilter(matrix);
        setPreviousScreen(host, this);
    }

    // Add top row showing the selected icon with its delete button
    private void addTopRow() {
        try {
            ViewGroup topContainer = rootView.findViewById(R.id.top_container);
            inflateAndAdd(R.layout.ios_row_title_space, topContainer);
            selectorRow = inflateAndAdd(R.layout.ios_row_icon_select_top, topContainer);
            setRoundedBackground(selectorRow, QuarotiaDatabase.defaultColor, 1);
            inflateAndAdd(R.layout.ios_row_space, topContainer);

            // The delete button may be absent from the layout, hence the null check; when present,
            // its clicks go to this screen's onClick.
            ImageView deleteBtn = selectorRow.findViewById(R.id.delete);
            if (deleteBtn != null) {
                deleteBtn.setColorFilter(0xff757575);
                deleteBtn.setOnClickListener(this);
                deleteBtn.setOnTouchListener(touchListener);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    // Update selected icon display; only custom files can be deleted
    private void updateSelectedIcon() {
        ImageView mainIcon = (ImageView) selectorRow.findViewById(com.google.android.gms.auth.api.R.id.icon);
        // A path with a file separator is a copied custom file; a bare name is a bundled asset.
        boolean isCustom = selectedPath.contains(File.separator);
        boolean hasIcon = isCustom;

        Drawable drawable = loadThumbnail(selectedPath);
        if (drawable != null) {
            // Only bundled assets get the grey filter, matching how the grid draws them.
            if (!isCustom) drawable.setColorFilter(greyFilter);
            mainIcon.setImageDrawable(drawable);
        } else {
            mainIcon.setImageResource(R.drawable.workout);
            // A failed load falls back to the default workout image and hides delete, even for a
            // custom path.
            hasIcon = false;
        }

        // 0 and 4 are View.VISIBLE and View.INVISIBLE; an invisible button keeps its layout space.
        applyVisibilityOf(hasIcon ? 0 : 4, selectorRow, R.id.delete);
    }

    // Background work: collect icon paths in rows of three
    @Override
    public void onBackgroundWork() {
        try {
            ImageRow row = null;
            int col = 0;
            // Cleared first so a rescan after an add or delete does not append to the old list.
            imageRows.clear();

            // Scan the icons directory
            File imageDir = getIconsDirectory();
            if (imageDir.exists()) {
                File[] files = imageDir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        // col cycles through 0, 1 and 2; a new row starts at 0 and the counter
                        // wraps at 3.
                        if (col == 0) {
                            row = new ImageRow();
                            imageRows.add(row);
                        }
                        row.paths[col++] = file.getAbsolutePath();
                        if (col == 3) col = 0;
                    }
                }
            }
            // True when the directory files end in a partly filled row; run reads this to check
            // storage permission.
            refreshPending = (col != 0);

            // Then list the bundled workout assets
            String[] paths = activity.getAssets().list("workout");
            if (paths != null) {
                for (String path : paths) {
                    if (col == 0) {
                        row = new ImageRow();
                        imageRows.add(row);
                    }
                    // Asset entries are stored as bare names, which loadThumbnail opens from the
                    // workout asset folder.
                    row.paths[col++] = path;
                    if (col == 3) col = 0;
                }
            }

            imageRowCount = imageRows.size();
            // Grid updates run on the UI thread through run.
            handler.post(this);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    // Handle picked file or deleted file
    @Override
    public void onEvent(int event, Object... args) {
        try {
            // 10343473 carries a Uri that is copied into the icons directory; it becomes the
            // selection only when the copy exists.
            if (event == 10343473) {
                Uri uri = (Uri) args[0];
                File dest = copyUriToFile(uri, getIconsDirectory());
                if (dest != null && dest.exists()) {
                    selectedPath = dest.getAbsolutePath();
                }
            } else if (event == 2956803) {
                deleteMediaFile(selectedPath, screenTag);
            } else if (event != 20235976 && event != 30450455) return;
            runInBackground();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }


    public final Drawable loadThumbnail(String path) {
        try {
            // Null or empty paths give no drawable, so callers show the default image.
            if (path == null || path.isEmpty()) return null;
            Bitmap bmp;

            // Plain names are read from the workout asset folder; anything else is decoded from
            // disk, sampled toward the thumbnail size.
            if (isPlainFileName(path)) {
                InputStream is = assets.open("workout/" + path);
                bmp = BitmapFactory.decodeStream(is);
                is.close();
            } else {
                bmp = decodeSampledBitmap(path, thumbnailSize, thumbnailSize);
            }

            if (bmp == null) return null;

            // Both sources are scaled to an exact square without filtering, so every cell has the
            // same size.
            Bitmap scaled = Bitmap.createScaledBitmap(bmp, thumbnailSize, thumbnailSize, false);
            if (scaled == null) return null;

            Drawable drawable = new BitmapDrawable(resources, scaled);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            return drawable;
        } catch (Exception ex) {
            // Any failure, including a missing asset, is logged and the method returns null.
            ErrorLogger.log(ex);
        }
        return null;
    }


    @Override
    public void onClose() {
        rootView = (ViewGroup) showLayout(R.layout.ios_generic_layout_container_top);

        if (rootView != null) {
            setupNavigationTitle(this, R.layout.ios_navigation_back_add, null);

            if (canPick) setCenterBarColor(rootView, QuarotiaDatabase.getCurrentIndex());
            addTopRow();
            setupRecyclerList(false);
            setRoundedBackground(recyclerView, QuarotiaDatabase.defaultColor, 2);

            // Permission is requested on open, but the scan below starts either way.
            if (!PermissionUtil.hasStoragePermissions()) {
                PermissionUtil.requestStoragePermissions(screenTag);
            }

            runInBackground();
        } else {
            clearReturnScreen(host);
        }
    }

    // Handle all click events
    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == R.id.ok || id == R.id.navigation_bar_title_back) {
            // The host receives the selected path, which is empty when nothing was chosen.
            host.onEvent(ICON_PICKED_EVENT, selectedPath);
            onClose();
        } else if (id == R.id.add) {
            if (PermissionUtil.hasStoragePermissions()) {
                // Opens the document picker for images with screenTag; without permission, it asks
                // for permission instead.
                openDocumentPicker("image/*", screenTag);
            } else {
                PermissionUtil.requestStoragePermissions(screenTag);
            }
        } else if (id == R.id.delete) {
            // From API 30 (Build.VERSION_CODES.R) the media file is deleted directly; lower
            // versions first show ConfirmDeletionListener.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                deleteMediaFile(selectedPath, screenTag);
            } else {
                new ConfirmDeletionListener(this).onClose();
            }
        }
    }

    // Run on UI thread after background work
    @Override
    public void run() {
        try {
            // Cleared before the permission check, so the check runs once per scan.
            if (refreshPending) {
                refreshPending = false;
                if (!PermissionUtil.hasStoragePermissions()) {
                    PermissionUtil.requestStoragePermissions(screenTag);
                }
            }

            // A fresh ConcatAdapter holding only the grid is built on every run.
            listAdapter = new androidx.recyclerview.widget.ConcatAdapter();
            listAdapter.addAdapter(gridAdapter);

            refreshAdapter();
            // Refreshed after every scan so the top row matches selectedPath after adds and
            // deletes.
            updateSelectedIcon();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Each RecyclerView item is one row of three image cells backed by imageRows.
     */
    private class ImageGridAdapter extends RecyclerView.Adapter<CollapsibleViewHolder> implements View.OnClickListener {
        public ImageGridAdapter() {}

        @Override
        public int getItemViewType(int viewType) {
            return R.layout.ios_row_icon_selector_image_grid;
        }

        @Override
        public int getItemCount() {
            return imageRowCount;
        }

        @Override
        @SuppressLint("ClickableViewAccessibility")
        public void onBindViewHolder(CollapsibleViewHolder viewholder, int position) {
            View view = viewholder.itemView;
            try {
                ImageRow row = imageRows.get(position);
                ViewGroup imageLayout = view.findViewById(R.id.images_layout);

                ImageView imageView;
                // View ids encode row * 10 + column
                int row_offset = position * 10;

                for (int n = 0; n < 3; n++) {
                    imageView = (ImageView) imageLayout.getChildAt(n);
                    imageView.setId(row_offset + n);
                    imageView.setOnTouchListener(touchListener);
                    String source = row.paths[n];

                    // Empty slots in the last row are made INVISIBLE, so the three-cell spacing
                    // holds.
                    if (source != null) {
                        Drawable drawable = loadThumbnail(source);
                        if (drawable != null) {
                            if (!source.contains(File.separator)) {
                                drawable.setColorFilter(greyFilter);
                            }
                            imageView.setImageDrawable(drawable);
                        } else {
                            imageView.setImageResource(R.drawable.workout);
                        }
                        imageView.setVisibility(View.VISIBLE);
                    } else {
                        imageView.setVisibility(View.INVISIBLE);
                    }
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public CollapsibleViewHolder onCreateViewHolder(ViewGroup viewgroup, int viewType) {
            View view = inflateOnly(viewType, viewgroup);
            ViewGroup imageLayout = view.findViewById(R.id.images_layout);
            View imageView;

            for (int n = 0; n < 3; n++) {
                imageView = imageLayout.getChildAt(n);
                // Listeners are set once per created holder; the ids they decode are reassigned on
                // each bind.
                imageView.setOnClickListener(this);
            }
            return new CollapsibleViewHolder(view);
        }

        @Override
        public void onClick(View view) {
            try {
                int id = view.getId();
                int row = id / 10;
                int col = id % 10;

                ImageRow imageRow = imageRows.get(row);
                // The top row updates right away; the host only learns the choice on OK or back.
                selectedPath = imageRow.paths[col];
                updateSelectedIcon();
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }
    }


    private class ImageRow {
        /**
         * Three cells per row; a null marks an empty slot at the end of the list.
         */
        String[] paths = {null, null, null};
    }

}
