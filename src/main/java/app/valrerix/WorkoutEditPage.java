/*
 * Shows and edits one calendar day's workout record: a header with the number of logged exercises,
 * the exercise rows, a free-text note and a grid of photos three per row. Loading runs in
 * onBackgroundWork, which clears and refills the exercise and image lists from QuarotiaDatabase
 * and then posts run to the handler, where the ConcatAdapter is rebuilt on the UI thread. Nearly
 * every event sent to onEvent ends in runInBackground, so saves from the camera, the picker or a
 * sub-editor are always followed by a full reload. The lists, counts and path string are shared by
 * the background load, the adapters and the click handlers.
 */
package app.valrerix;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;

import app.calendar2.DailyDatabase;
import app.image.KeyboardHelper;
import app.image.PhotoViewer;
import app.image.TouchEffects;
import app.rows.ActionRowAdapter;
import app.rows.ButtonRowAdapter;
import app.rows.SpaceAdapter;
import app.rows.TextEditAdapter;
import app.swipe.CollapsibleViewHolder;
import app.ui2.ErrorLogger;
import app.ui2.PermissionUtil;

/**
 * Serves as the click listener and event receiver for its own rows, and as the Runnable posted
 * back to the UI thread after each background load.
 */
public class WorkoutEditPage extends BaseScreen implements Runnable
{
    /**
     * Row adapters are created once and reused by every rebuild; run stacks them in a fixed order.
     */
    private final ActionRowAdapter workoutsRow;
    private final ExercisesAdapter exerciseAdapter;
    private final SpaceAdapter spacerRow;
    private final TextEditAdapter noteField;
    private final ActionRowAdapter imagesRow;
    private final ButtonRowAdapter imagesButtonsRow;
    private final ImagesAdapter imageAdapter;

    /**
     * exercises holds one item per distinct exercise id and images holds one item per grid row of
     * up to three paths; both are refilled by onBackgroundWork.
     */
    private final List<ExerciseItem> exercises;
    private final List<ImageItem> images;

    private boolean showExercises;
    /**
     * True in normal mode; false while the note is being typed, when the keyboard button replaces
     * the OK button.
     */
    private boolean editable;
    private String noteText;
    /**
     * Newline-separated photo paths for the date; after loadImagePaths it holds only paths that
     * decoded, in grid-cell order, which PhotoClickListener depends on.
     */
    private String imagePaths;
    /**
     * Target of a pending camera capture, kept until the result event saves it.
     */
    private File cameraFile;

    /**
     * workoutCount is the number of exercises, while imageCount counts grid rows, not photos.
     */
    private int workoutCount;
    private int imageCount;

    /**
     * Action to resume when storage permission is granted: 1 opens the picker, 2 the camera, -1
     * none.
     */
    private int photoPermissionAction;
    /**
     * Set to 1 when run should scroll after the next rebuild; reset to -1 once handled.
     */
    private int pendingLoadAction;
    private int selectedPosition;

    private final BaseScreen parentPage;
    private final Calendar date;

    /**
     * loadImagePaths, ImageItem and the click index arithmetic all assume three slots per row.
     */
    private final int IMAGES_PER_ROW = 3;
    private final int[] imageViewIds = { R.id.image_1, R.id.image_2, R.id.image_3 };

    /**
     * modeChanged makes exercise rows animate their shown state on the binds after a mode switch.
     */
    private boolean modeChanged;
    private boolean keyboardShown;
    /**
     * Cleared while a HistoryEntryEditor is open so setEditMode ignores mode events, and set again
     * by event 9255904.
     */
    private boolean allowChanges;
    private final KeyboardHelper layoutHelper;
    private int thumbSize = 0;

    //----------------------------------------------------------------------------------------------
    public WorkoutEditPage(BaseScreen parent, Calendar date)
    {
        workoutsRow = new ActionRowAdapter(this, R.layout.ios_section_title_add);
        exerciseAdapter = new ExercisesAdapter();
        spacerRow = new SpaceAdapter(2);
        noteField = new TextEditAdapter("", getString2(R.string.note), 3, 100);
        imagesRow = new ActionRowAdapter(this, R.layout.ios_row_photo_camera_add);
        imagesButtonsRow = new ButtonRowAdapter(R.layout.ios_row_photo_camera_add, this, "", R.id.camera, R.id.add_photo);
        imageAdapter = new ImagesAdapter();

        exercises = new ArrayList<>();
        images = new ArrayList<>();

        editable = true;
        keyboardShown = false;
        allowChanges = true;
        modeChanged = false;

        photoPermissionAction = -1;
        pendingLoadAction = -1;
        selectedPosition = 0;
        showExercises = true;
        workoutCount = 0;
        imageCount = 0;

        this.screenTag = 20171263;
        this.date = date;
        this.parentPage = parent;
        // Square thumbnail side so three cells fill the screen width; for a 1080 pixel screen each
        // cell is 360.
        thumbSize = screenWidth / IMAGES_PER_ROW;

        setPreviousScreen(parent, this);

        noteField.setKeyboardShown(false);

        workoutsRow.withStyle(2);
        // These position values are tags, not list indexes; bindActionRow and updateAddButton
        // compare against them to tell the two action rows apart.
        workoutsRow.setPosition(5047410);

        imagesRow.setPosition(7345386);

        // Registered on the layout in onClose and unregistered before the page leaves or is
        // rebuilt.
        layoutHelper = new KeyboardHelper(this);
    }
    //----------------------------------------------------------------------------------------------
    private ExerciseItem findOrCreateExercise(int exerciseId)
    {
        // Linear search keeps a single item per id, because the cursor returns one record per
        // field and several records share an exercise id.
        for (int i = 0; i < exercises.size(); i++)
        {
            ExerciseItem exercise = exercises.get(i);
            if (exercise.exerciseId == exerciseId)
                return exercise;
        }

        // The first record for an id appends a new item, so list order follows each id's first
        // appearance in the cursor.
        ExerciseItem newExercise = new ExerciseItem(exerciseId);
        exercises.add(newExercise);
        return newExercise;
    }
    //----------------------------------------------------------------------------------------------
    private void setEditMode(boolean editable)
    {
        try
        {
            // Ignored while a sub-editor is open, so a stray mode event cannot change the page
            // underneath it.
            if (allowChanges)
            {
                this.editable = editable;
                // The keyboard state is the inverse of the mode: leaving normal mode means the
                // note is being typed.
                keyboardShown = !editable;
                modeChanged = true;

                // The keyboard button shows only while typing and the OK button only in normal
                // mode, so exactly one of them is offered.
                showIdsIf(!editable, rootView, R.id.keyboard);

                workoutsRow.updateChecked(editable, true);
                exerciseAdapter.notifyDataSetChanged();
                spacerRow.setDividers(editable, true);
                noteField.setFocusRequested(!editable);
                imagesButtonsRow.updateChecked(editable, true);
                imagesRow.updateChecked(editable, true);

                // Returning to normal mode commits the typed note; entering typing mode saves
                // nothing.
                if (editable)
                    saveNote();

                showIdsIf(editable, rootView, R.id.ok);
            }
        }
        catch (Exception x)
        {
            ErrorLogger.log(x);
        }
    }
    //----------------------------------------------------------------------------------------------
    private void updateAddButton(View row, int position)
    {
        // The header add button appears only when exercises exist; with none, the exercise list
        // itself shows a single add row.
        if (position == 5047410)
        {
            showIdsIf(workoutCount > 0, row, R.id.add);
            setTouchFeedback(row, R.id.add);
        }
    }
    //----------------------------------------------------------------------------------------------
    private void bindActionRow(View row, int position)
    {
        // Called through the bind event; the position tag decides whether the row gets the add
        // listener or the photo buttons.
        if (position == 5047410)
        {
            setClickListenerIds(row, this, R.id.add);
            setImageTint(row, R.id.add_imageview, -15108398);
        }
        else if (position == 7345386)
            setupPhotoButtons(row);
    }
    //----------------------------------------------------------------------------------------------
    private void loadImagePaths()
    {
        try
        {
            // Reset first so a null path string leaves an empty grid.
            imageCount = 0;

            if (imagePaths != null)
            {
                String[] allPaths = imagePaths.split("\\n");

                BitmapFactory.Options options = new BitmapFactory.Options();
                // Bounds-only decoding reads just the image header, so each path is checked
                // without loading its pixels.
                options.inJustDecodeBounds = true;

                List<String> validPaths = new ArrayList<>();
                String validPathText = null;
                boolean invalidFound = false;

                for (int i = 0; i < allPaths.length; i++)
                {
                    String path = allPaths[i];
                    File file = new File(path);

                    if (file.exists())
                    {
                        InputStream in = new FileInputStream(file);
                        BitmapFactory.decodeStream(in, null, options);
                        in.close();

                        // A file that exists but does not decode as an image reports no size and
                        // is dropped like a missing one.
                        if (options.outHeight > 0 && options.outWidth > 0)
                        {
                            // Every third valid path starts a new row: five valid paths give rows
                            // [p0,p1,p2] and [p3,p4,null], so imageCount becomes 2 and the last
                            // cell stays empty.
                            if (validPaths.size() % 3 == 0)
                                images.add(new ImageItem());

                            ImageItem data = images.get(images.size() - 1);

                            // The stored string is rebuilt from valid paths only, keeping its
                            // index order identical to the grid cells.
                            validPathText = (validPathText == null) ? path : (validPathText + "\n" + path);
                            data.paths[validPaths.size() % 3] = path;
                            validPaths.add(path);
                        }
                        else
                            invalidFound = true;
                    }
                    else
                        invalidFound = true;
                }

                imagePaths = (validPathText == null) ? "" : validPathText;
                imageCount = images.size();

                // The filtered list is written back only when a path was dropped, so a clean load
                // causes no write.
                if (invalidFound)
                    QuarotiaDatabase.saveList2(date, validPaths, true);
            }
        }
        catch (Exception x)
        {
            ErrorLogger.log(x);
        }
    }
    //----------------------------------------------------------------------------------------------
    private void loadSavedData()
    {
        try
        {
            // loadImagePaths must run after this read because it parses the imagePaths just
            // loaded.
            noteText = QuarotiaDatabase.getDateNote(date, "");
            imagePaths = QuarotiaDatabase.getDateTime(date, "");
            loadImagePaths();
        }
        catch (Exception x)
        {
            ErrorLogger.log(x);
        }
    }
    //----------------------------------------------------------------------------------------------
    private void loadExercises()
    {
        try
        {
            // Each cursor row is one field of one exercise: column 0 is the exercise id, column 1
            // the field kind and column 3 its value.
            Cursor cursor = QuarotiaDatabase.queryCalendar(date, 7934682);

            if (cursor != null)
            {
                while (cursor.moveToNext())
                {
                    ExerciseItem exercise = findOrCreateExercise(cursor.getInt(0));
                    int field = cursor.getInt(1);
                    String fieldValue = nullToEmpty(cursor.getString(3));

                    // Unrecognised field kinds fall through every branch and are ignored.
                    if (field == 7976282)
                        exercise.label = fieldValue;
                    else if (field == 7976338)
                        exercise.iconName = fieldValue;
                    else if (field == 8243058 || field == 8243069)
                    {
                        // these fields are not shown here
                    }
                    else if (field == 7976324)
                    {
                        // An unparsable duration yields -1 and becomes an empty string, so the row
                        // shows no time.
                        int totalSeconds = parseIntOr(fieldValue,-1);
                        exercise.duration = (totalSeconds != -1) ? formatTime(totalSeconds) : "";
                    }
                }

                // Closed only on the normal path; the cursor is read to the end first.
                cursor.close();
            }
        }
        catch (Exception x)
        {
            ErrorLogger.log(x);
        }
    }
    //----------------------------------------------------------------------------------------------
    private void requestPhotoPermission(int action)
    {
        // Stored so the grant event in onEvent resumes the same action; screenTag identifies this
        // page as the requester.
        this.photoPermissionAction = action;
        PermissionUtil.requestStoragePermissions(screenTag);
    }
    //----------------------------------------------------------------------------------------------
    private void setupPhotoButtons(View view)
    {
        // Both icons route clicks to this page's onClick, share one touch listener and take the
        // accent colour on every bind.
        int[] iconIds = { R.id.camera, R.id.add_photo };

        View.OnTouchListener touchListener = TouchEffects.getSharedListener();

        for (int i = 0; i < iconIds.length; i++)
        {
            ImageView photoIcon = (ImageView)view.findViewById(iconIds[i]);
            photoIcon.setOnClickListener(this);
            photoIcon.setOnTouchListener(touchListener);
            photoIcon.setColorFilter(QuarotiaDatabase.accentColor);
        }
    }
    //----------------------------------------------------------------------------------------------
    private void saveNote()
    {
        String noteContent = noteField.getText();

        // Compared with the last saved text so repeated mode switches do not rewrite an unchanged
        // note.
        if (!noteContent.equals(noteText))
        {
            noteText = noteContent;

            if (!noteText.isEmpty())
            {
                // A non-empty note is written to both stores; an empty one only clears the note in
                // QuarotiaDatabase.
                QuarotiaDatabase.saveCalendarValue(date, noteText);

                DailyDatabase dailyDatabase = new DailyDatabase(BaseScreen.activity);
                dailyDatabase.saveDay(-1L, date, noteText, null);
                dailyDatabase.close();
            }
            else
                QuarotiaDatabase.clearNote(date, true);
        }
    }
    //----------------------------------------------------------------------------------------------
    @Override
    public final void onLayerHidden()
    {
        // Unregisters before onClose, which shows a new layout and registers the helper on it
        // again.
        layoutHelper.unregister();
        onClose();
    }
    //----------------------------------------------------------------------------------------------
    @Override
    public void onBackgroundWork()
    {
        try
        {
            // Both lists are cleared first because findOrCreateExercise and loadImagePaths only
            // append.
            exercises.clear();
            images.clear();

            loadExercises();

            loadSavedData();

            // The previous count is kept because workoutCount is reassigned on the next line.
            int oldCount = workoutCount;
            workoutCount = exercises.size();

            // Called only when the old or new count is zero, the cases where the exercise section
            // switches between the single add row and real rows.
            if (oldCount == 0 || workoutCount == 0)
                workoutsRow.markIconPending();

            // Loading runs off the UI thread; posting this hands the results to run, which touches
            // views.
            handler.post(this);
        }
        catch (Exception x)
        {
            ErrorLogger.log(x);
        }
    }
    //----------------------------------------------------------------------------------------------
    @Override
    public void onEvent(int event, Object... args)
    {
        try
        {
            // Every event except the mode, bind and refresh callbacks below reloads the page
            // afterwards.
            boolean updateNeeded = true;

            // A sub-editor has finished, so mode events are accepted again.
            if (event == 9255904)
                allowChanges = true;
            else if (event == 11139754)
            {
                // photo taken with the camera
                QuarotiaDatabase.saveCalendarFile(date, cameraFile, true, true);
                // Cleared after saving so a later camera result cannot save the same file again.
                cameraFile = null;
            }
            else if (event == 11640986)
            {
                QuarotiaDatabase.saveList2(date, (List<String>)args[0], true);
                // Asks run to scroll once the reload that follows has rebuilt the list.
                pendingLoadAction = 1;
            }
            else if (event == 10343473)
            {
                // photo picked from the device
                File photoFile = copyUriToFile((Uri) args[0], getPhotosDirectory());
                // The copy in the photos directory is saved rather than the content Uri, so
                // loadImagePaths can check it as a plain file.
                QuarotiaDatabase.saveCalendarFile(date, photoFile, true, true);
            }
            else if (event == 20235976)
            {
                // permission granted, continue the pending action
                if (photoPermissionAction == 1)
                {
                    // Actions 1 and 2 leave the page for another activity and skip the reload;
                    // action 3, set by run, matches neither branch and only resets before
                    // reloading.
                    openDocumentPicker("image/*", screenTag);
                    updateNeeded = false;
                }
                else if (photoPermissionAction == 2)
                {
                    launchCamera();
                    updateNeeded = false;
                }

                photoPermissionAction = -1;
            }
            else if (event == 30748983)
            {
                // A non-negative argument selects normal mode, a negative one typing mode.
                setEditMode(((Integer)args[0]) >= 0);
                updateNeeded = false;
            }
            else if (event == 4445825)
            {
                // Row callbacks only bind or refresh views, so they skip the reload that would
                // rebuild the list again.
                bindActionRow((View) args[0], (Integer)args[1]);
                updateNeeded = false;
            }
            else if (event == 5050527)
            {
                updateAddButton((View) args[0], (Integer)args[1]);
                updateNeeded = false;
            }

            if (updateNeeded)
                runInBackground();
        }
        catch (Exception x)
        {
            ErrorLogger.log(x);
        }
    }
    //----------------------------------------------------------------------------------------------
    @Override
    public void onClose()
    {
        // Builds and shows the page: inflates the layout, wires the keyboard helper and title,
        // then starts a load.
        ViewGroup layout = showLayout(R.layout.ios_generic_layout);
        rootView = layout;

        // When no layout could be shown, the parent is cleared as the return screen instead of
        // wiring anything.
        if (layout != null)
        {
            layoutHelper.register(layout);

            setNavigationTitleAction(this, formatDateText(date), R.id.keyboard);
            setClickListenerIds(rootView, this, R.id.keyboard);
            // The keyboard button starts hidden because the page opens in normal mode.
            showIdsIf(false, rootView, R.id.keyboard);

            setupRecyclerList(false);
            runInBackground();
        }
        else
            clearReturnScreen(parentPage);
    }
    //----------------------------------------------------------------------------------------------
    public final void launchCamera()
    {
        // Called both from the camera click and after a permission grant, so it checks permission
        // again itself.
        if (PermissionUtil.hasStoragePermissions())
        {
            try
            {
                String photoDir = getPhotosDirectory().getAbsolutePath();
                // File names take the form IMG_ plus the capture date and time to the second,
                // keeping captures distinct.
                String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
                cameraFile = new File(photoDir + File.separator + "IMG_" + timestamp + ".jpg");

                Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                Uri photoUri;

                // The FileProvider authority has to match the one declared for the running
                // package, so it is picked from the package name.
                if ("com.zenmelin.workout.tabataadfree".equals(BaseScreen.activity.getPackageName()))
                    photoUri = FileProvider.getUriForFile(BaseScreen.activity, "com.zenmelin.tabataadfree.fileprovider", cameraFile);
                else
                    photoUri = FileProvider.getUriForFile(BaseScreen.activity, "com.zenmelin.fileprovider", cameraFile);

                // EXTRA_OUTPUT makes the camera write the full photo to cameraFile, which the
                // result event later saves.
                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                BaseScreen.activity.startActivityForResult(captureIntent, 100);
            }
            catch (Exception x)
            {
                ErrorLogger.log(x);
            }
        }
        else
            PermissionUtil.requestStoragePermissions(screenTag);
    }
    //----------------------------------------------------------------------------------------------
    @Override
    public void onClick(View view)
    {
        int id = view.getId();

        // OK and back behave alike: in normal mode they leave for the parent, while typing they
        // only hide the keyboard.
        if (id == R.id.ok || id == R.id.navigation_bar_title_back)
        {
            if (editable)
            {
                layoutHelper.unregister();
                // Notifies the parent with event -1 and this date before onClose runs.
                parentPage.onEvent(-1, date);
                onClose();
            }
            else
                noteField.setKeyboardShown(false);
        }
        else if (id == R.id.add)
        {
            // Mode changes are blocked while the editor is open; -1 is passed in place of an
            // exercise id, as the exercise list does when empty.
            allowChanges = false;
            HistoryEntryEditor editor = new HistoryEntryEditor(this, date, -1);
            editor.onClose();
        }
        else if (id == R.id.keyboard)
            noteField.setKeyboardShown(false);
        else if (id == R.id.camera)
        {
            // Without permission the action number is stored so the grant event can resume it.
            if (PermissionUtil.hasStoragePermissions())
                launchCamera();
            else
                requestPhotoPermission(2);
        }
        else if (id == R.id.add_photo)
        {
            if (PermissionUtil.hasStoragePermissions())
                openDocumentPicker("image/*", screenTag);
            else
                requestPhotoPermission(1);
        }
    }
    //----------------------------------------------------------------------------------------------
    @Override
    public void run()
    {
        try
        {
            // Photos are stored but storage access is missing; action 3 requests it with no
            // follow-up action.
            if (imagePaths != null && !PermissionUtil.hasStoragePermissions())
                requestPhotoPermission(3);

            // A fresh ConcatAdapter each pass, so rows are added in the order below every time.
            listAdapter = new androidx.recyclerview.widget.ConcatAdapter();

            // Style depends on whether any photo rows exist.
            imagesButtonsRow.withStyle((imageCount > 0) ? 2 : 1);

            imagesRow.withStyle((imageCount > 0) ? 2 : 1);

            addBlankRow();
            // The note field is reset to the loaded value on each rebuild.
            noteField.setText(noteText);

            addRow(workoutsRow);
            addRow(exerciseAdapter);
            addRow(spacerRow);
            addRow(noteField);

            addRow(new SpaceAdapter(1));
            addRow(imagesRow);
            addRow(imageAdapter);
            addRow(new SpaceAdapter(2));

            // Labels are set after the rows are added and before refreshAdapter, so the refreshed
            // list shows the new counts.
            workoutsRow.setLabel(getString2(R.string.workouts) + " x " + workoutCount);
            imagesButtonsRow.setLabel(getString2(R.string.images) + ((imageCount > 0) ? (" x " + imageCount) : ""));
            imagesRow.setLabel(getString2(R.string.images) + ((imageCount > 0) ? (" x " + imageCount) : ""));

            refreshAdapter();

            // Consumed once per rebuild so later reloads do not scroll again.
            if (pendingLoadAction != -1)
            {
                if (pendingLoadAction == 1)
                    recyclerView.smoothScrollToPosition(selectedPosition);

                pendingLoadAction = -1;
            }
        }
        catch (Exception x)
        {
            ErrorLogger.log(x);
        }
    }
    //==============================================================================================

    //==============================================================================================
    private class ExercisesAdapter extends RecyclerView.Adapter<CollapsibleViewHolder>
                                   implements View.OnClickListener
    {
        /**
         * Index of the last exercise row, used to leave the separator off that row.
         */
        private int lastPosition;
        //------------------------------------------------------------------------------------------
        @Override
        public CollapsibleViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View view = inflateRowWithTouch(viewType, parent, this, true);

            // With no exercises the single row becomes an add prompt with rounded corners and an
            // accent-tinted add icon.
            if (workoutCount == 0)
            {
                setRowCorners(view, 3);
                setTextString(view, R.id.label, getString2(R.string.menu_add));
                setImageResourceTinted(view, R.id.action, R.drawable.ios_row_add, QuarotiaDatabase.accentColor);
            }

            return new CollapsibleViewHolder(view);
        }
        //------------------------------------------------------------------------------------------
        @Override
        public void onBindViewHolder(CollapsibleViewHolder holder, int position)
        {
            // With no exercises only the mode animation applies, since the add row's content was
            // set at creation.
            if (workoutCount > 0)
            {
                try
                {
                    View row = holder.itemView;
                    // The row id carries the list position so onClick can find the matching
                    // exercise.
                    row.setId(position);

                    if (showExercises)
                    {
                        // Rows slide in or out to follow the mode only after a switch; other binds
                        // keep their state.
                        if (modeChanged)
                            holder.setShownAnimated(editable, true);

                        ExerciseItem exercise = exercises.get(position);
                        row.setId(position);

                        setTextString(row, R.id.duration, exercise.duration);
                        setTextString(row, R.id.label, exercise.label);
                        loadThumbnail(row, R.id.icon, exercise.iconName, -1);
                    }
                    else
                        holder.setShown(false);

                    // lastPosition comes from getItemCount, which RecyclerView calls before
                    // binding.
                    setSeparatorVisible(row, (position < lastPosition));
                }
                catch (Exception x)
                {
                    ErrorLogger.log(x);
                }
            }
            else if (modeChanged)
                holder.setShownAnimated(editable, true);
        }
        //------------------------------------------------------------------------------------------
        @Override
        public int getItemCount()
        {
            // Records the last index as a side effect of reporting the count.
            if (workoutCount > 0)
                lastPosition = (workoutCount - 1);

            // One placeholder row stands in for an empty list.
            return (workoutCount > 0) ? workoutCount : 1;
        }
        //------------------------------------------------------------------------------------------
        @Override
        public int getItemViewType(int position)
        {
            // Two view types: workout rows, or the add row when empty; onCreateViewHolder receives
            // the layout id as the view type and inflates it.
            return (workoutCount > 0) ? R.layout.ios_activity_daily_workout_row :
                            R.layout.ios_row_label_action;
        }
        //------------------------------------------------------------------------------------------
        @Override
        public void onClick(View view)
        {
            try
            {
                // Blocks mode changes until the sub-editor reports back.
                allowChanges = false;

                // The view id is the position set in onBindViewHolder, so it indexes exercises
                // directly; the add row passes -1.
                HistoryEntryEditor editor = new HistoryEntryEditor(WorkoutEditPage.this, date,
                                                (workoutCount > 0) ? exercises.get(view.getId()).
                                                        exerciseId : -1);
                editor.onClose();
            }
            catch (Exception x)
            {
                ErrorLogger.log(x);
            }
        }
    }
    //==============================================================================================

    //==============================================================================================
    private class ImagesAdapter extends RecyclerView.Adapter<CollapsibleViewHolder>
            implements View.OnClickListener
    {
        private final PhotoClickListener clickListener;
        //------------------------------------------------------------------------------------------
        public ImagesAdapter()
        {
            // One listener instance is shared by every photo cell.
            clickListener = new PhotoClickListener();
        }
        //------------------------------------------------------------------------------------------
        @Override
        public void onClick(View view)
        {

        }
        //------------------------------------------------------------------------------------------
        @Override
        public CollapsibleViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View view = inflateOnly(R.layout.ios_row_images_3, parent);

            try
            {
                ViewGroup group = (ViewGroup)view;

                // Each row layout holds three wrapper groups; each becomes a thumbSize square and
                // its image child gets the photo click listener.
                for (int i = 0; i < 3; i++)
                {
                    ViewGroup wrapper = (ViewGroup) group.getChildAt(i);
                    wrapper.getLayoutParams().width = thumbSize;
                    wrapper.getLayoutParams().height = thumbSize;
                    wrapper.getChildAt(0).setOnClickListener(clickListener);
                }
            }
            catch (Exception x)
            {
                ErrorLogger.log(x);
            }

            return new CollapsibleViewHolder(view);
        }
        //------------------------------------------------------------------------------------------
        @Override
        public void onBindViewHolder(CollapsibleViewHolder holder, int position)
        {
            try
            {
                View view = holder.itemView;
                // One ImageItem per row; slot i maps to the i-th child wrapper.
                ImageItem data = images.get(position);
                ViewGroup group = (ViewGroup)view;

                for (int i = 0; i < 3; i++)
                {
                    ImageView image = (ImageView)((ViewGroup) group.getChildAt(i)).getChildAt(0);

                    if (image != null)
                    {
                        image.setVisibility(View.VISIBLE);

                        // Empty slots become INVISIBLE rather than GONE, so the filled cells keep
                        // their width and place.
                        if (data.paths[i] != null)
                        {
                            // Encodes row and slot as position*10+i; since i is below 10,
                            // PhotoClickListener can split it again.
                            image.setId((position * 10) + i);
                            image.requestLayout();
                            // Decoding runs as a background task so binding does not block
                            // scrolling.
                            new ThumbnailLoader(data.paths[i], image).execute();
                        }
                        else
                            image.setVisibility(View.INVISIBLE);
                    }
                }
            }
            catch (Exception x)
            {
                ErrorLogger.log(x);
            }
        }
        //------------------------------------------------------------------------------------------
        @Override
        public int getItemCount()
        {
            // Row count, not photo count, since each row carries up to three photos.
            return imageCount;
        }
        //------------------------------------------------------------------------------------------
        @Override
        public int getItemViewType(int i)
        {
            return R.layout.ios_row_space;
        }
        //------------------------------------------------------------------------------------------
    }
    //==============================================================================================

    //==============================================================================================
    private class PhotoClickListener implements View.OnClickListener
    {
        //------------------------------------------------------------------------------------------
        @Override
        public void onClick(View view)
        {
            try
            {
                // Nothing opens when no photo paths are stored.
                if (!imagePaths.isEmpty())
                {
                    int id = view.getId();
                    // Indexing into this array works because imagePaths holds just the valid paths
                    // in grid order.
                    String[] imageArray = imagePaths.split("\\n");
                    // Turns the view id back into a flat index: row 2, slot 1 gives id 21 and
                    // index (21/10)*3 + 21%10 = 7.
                    PhotoViewer viewer = new PhotoViewer(WorkoutEditPage.this, imageArray,
                            ((id / 10) * 3) + (id % 10));
                    viewer.onClose();
                }
            }
            catch (Exception x)
            {
                ErrorLogger.log(x);
            }
        }
        //------------------------------------------------------------------------------------------
    }
    //==============================================================================================

    //==============================================================================================
    private class ExerciseItem
    {
        /**
         * Text fields default to empty strings so an exercise missing a label, icon or duration
         * binds as blank text.
         */
        final int exerciseId;
        String label = "";
        String iconName = "";
        String duration = "";
        //------------------------------------------------------------------------------------------
        ExerciseItem(int exerciseId)
        {
            this.exerciseId = exerciseId;
        }
    }
    //==============================================================================================

    //==============================================================================================
    private class ImageItem
    {
        /**
         * Three slots per grid row; unused trailing slots stay null and are hidden at bind time.
         */
        String[] paths = new String[3];
    }
    //==============================================================================================

    //==============================================================================================
    private class ThumbnailLoader extends AsyncTask<Void, Void, Void>
    {
        /**
         * Written on the worker thread and read in onPostExecute on the UI thread after
         * doInBackground finishes.
         */
        private Bitmap bitmap;
        private final String path;
        private final ImageView target;
        //------------------------------------------------------------------------------------------
        private ThumbnailLoader(String path, ImageView target)
        {
            this.path = path;
            this.target = target;
        }
        //------------------------------------------------------------------------------------------
        @Override
        protected void onPreExecute()
        {

        }
        //------------------------------------------------------------------------------------------
        @Override
        protected Void doInBackground(Void... v)
        {
            try
            {
                // Checks the file again at bind time and decodes it downsampled to the cell size.
                if (new File(path).exists())
                    bitmap = decodeSampledBitmap(path, thumbSize, thumbSize);
            }
            catch (Exception x)
            {
                ErrorLogger.log(x);
            }

            return null;
        }
        //------------------------------------------------------------------------------------------
        @Override
        protected void onPostExecute(Void v)
        {
            try
            {
                // The cell is left untouched if the file was missing or decoding failed.
                if (bitmap != null)
                    target.setImageBitmap(bitmap);
            }
            catch (Exception x)
            {
                ErrorLogger.log(x);
            }
        }
        //------------------------------------------------------------------------------------------
    }
    //==============================================================================================
}
