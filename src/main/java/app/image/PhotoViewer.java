/*
 * Shows one image at a time from a list of file paths, decoding each downsampled on a background
 * task, and lets the user move through the list and delete entries. Swipes arrive as events from
 * SwipeListener and move the index with wrap-around; deletions shrink paths while originalPaths
 * keeps the starting list. When the user confirms, or the last image is removed, the remaining
 * paths go to the parent screen through onEvent. onClose sets imageView and progressBar, so it
 * must run before loadCurrent can show anything.
 */
package app.image;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;

import app.ui2.ErrorLogger;

import java.util.ArrayList;
import java.util.List;

public class PhotoViewer extends BaseScreen {

    private final int maxWidth;
    private final int maxHeight;
    private List<String> paths = new ArrayList<>();
    private List<String> originalPaths = new ArrayList<>();
    private int index;
    private ImageView imageView;
    private ProgressBar progressBar;
    private final BaseScreen parent;

    public PhotoViewer(BaseScreen parent, String[] imagePath, int selected) {
        this.screenTag = 20171470;

        // selected is used as given, as an index into the list left after null and empty paths are
        // dropped below.
        this.index = selected;
        for (String s : imagePath) {
            if (s != null && !s.isEmpty()) {
                paths.add(s);
                originalPaths.add(s);
            }
        }

        // Caps decoding at 60% of the display: on a 1080x1920 screen maxWidth is 648 and maxHeight
        // 1152. If reading the display fails, the screenWidth and screenHeight fields are used
        // instead.
        int w, h;
        try {
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            w = (int)(metrics.heightPixels * .6);
            h = (int)(metrics.widthPixels * .6);
        } catch (Exception e) {
            w =  (int)(screenHeight * .6);
            h =  (int)(screenWidth * .6);
            ErrorLogger.log(e);
        }
        maxHeight = w;
        maxWidth = h;

        this.parent = parent;
    }

    /**
     * Shows the progress bar, decodes on a worker thread, then hides the bar and shows the bitmap;
     * a null result leaves the previous image in place.
     */
    private class BitmapLoader extends AsyncTask<Void, Void, Void> {

        private final String path;
        private Bitmap bitmap;

        private BitmapLoader(String path) {
            this.path = path;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            bitmap = decodeSampledBitmap(path, maxWidth, maxHeight);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            progressBar.setVisibility(View.GONE);
            try {
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

    }

    private void deleteCurrent() {
        try {
            if (index >= 0 && index < paths.size()) {
                // After removal the same index holds the following image, which is shown next;
                // removing the last item wraps to 0.
                paths.remove(index);
                if (paths.size() != 0) {
                    if (index >= paths.size()) {
                        index = 0;
                    }
                    loadCurrent();
                } else {
                    // With no images left the parent gets the empty list at once, without waiting
                    // for OK.
                    parent.onEvent(11640986, paths);
                    onClose();
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    private void loadCurrent() {
        try {
            if (paths != null && index >= 0 && index < paths.size()) {
                new BitmapLoader(paths.get(index)).execute();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * The parent is told only when the list differs from the starting one: starting with [a, b, c]
     * and deleting b gives sizes 3 and 2, so an event is sent; with no deletions none is sent.
     */
    private void confirmChanges() {
        boolean update = false;
        int size = originalPaths.size();
        if (size != paths.size()) {
            update = true;
        } else {
            for (int i = 0; i < size; i++) {
                String path = paths.get(i);
                if (path == null || !originalPaths.get(i).equals(path)) {
                    update = true;
                    break;
                }
            }
        }
        if (update) {
            parent.onEvent(11640986, paths);
        }
        onClose();
    }

    /**
     * Moves index by offs and wraps to reset when it stands on limit, or past the end after the
     * last item was removed. next wraps from the last item to 0, previous from 0 to the last.
     */
    private void advance(int limit, int reset, int offs) {
        try {
            // With three images, next at index 2 hits limit 2 and goes to 0, and previous at index
            // 0 goes to 2. On an empty list get throws, the catch logs it and nothing loads.
            int start = index == limit || index == paths.size() ? reset : (index + offs);
            index = start;
            boolean empty = paths.get(start) == null;
            if (empty) {
                // skip empty entries until a non-empty one is found or the start is reached again
                int i;
                do {
                    i = index == limit ? reset : (index + offs);
                    index = i;
                } while (i != start && paths.get(i) == null);
            }
            loadCurrent();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    private void next() {
        advance(paths.size() - 1, 0, 1);
    }

    private void previous() {
        advance(0, paths.size() - 1, -1);
    }

    @Override
    public void onEvent(int eventName, Object ... args) {
        try {
            if (eventName == 11532003) {
                next();
            } else if (eventName == 11532019) {
                previous();
            } else if (eventName == 2956803) {
                // This event also deletes the file behind the current path before dropping it from
                // the list; the other delete event and the delete buttons only drop it from the
                // list. An out-of-range index throws in get and is logged.
                deleteMediaFile(paths.get(index), screenTag);
                deleteCurrent();
            } else if (eventName == 30450455) {
                deleteCurrent();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void onClose() {
        rootView = showLayout(R.layout.ios_photo_viewer);
        if (rootView != null) {
            setupNavigationTitle(this, R.layout.ios_navigation_back_delete, "");
            imageView = rootView.findViewById(R.id.imageview);
            progressBar = rootView.findViewById(R.id.progressBar);
            // Swipes on the frame become next and previous events sent back to this screen's
            // onEvent.
            rootView.findViewById(R.id.framelayout).setOnTouchListener(new SwipeListener(this));
            loadCurrent();
        }
    }

    @Override
    public void onClick(View view) {
        try {
            int id = view.getId();
            if (id == R.id.ok) {
                confirmChanges();
            } else if (id == R.id.action_delete || id  == R.id.delete) {
                deleteCurrent();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
}
