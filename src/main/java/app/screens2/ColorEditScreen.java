/*
 * Lets the user pick the bar color for one step's progress bar, with a sample progress row shown
 * above a list of color swatches. onClose shows the layout, loads the stored color through
 * refreshColor, builds the sample rows and paints the bar. It then hands swatch building to
 * onBackgroundWork, which posts run to refresh the adapter. A picked swatch arrives through
 * onEvent, which updates selectedColor and the swatch items, moves the check icon and saves the
 * color under colorKey, position and theme. Leaving or deleting tells the parent with event
 * 28460422.
 */
package app.screens2;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenmelin.ios.timer.ProgressView;
import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;

import java.util.List;

import workout.ui.ColorItem;
import workout.ui.ColorPalette;
import app.ui2.ErrorLogger;

/**
 * A screen to edit the progress bar color of one step.
 * It shows an example row above the color list.
 */
public class ColorEditScreen extends BaseScreen  implements Runnable{

    /**
     * Store key for the bar color. ColorsScreen's ProgressAdapter reads colors with the same key
     * to paint its rows, so the two values must stay equal.
     */
    private final int colorKey = 28437219;
    private TextView label;
    /**
     * Last color loaded or picked. onEvent ignores a swatch equal to it, and updateProgressBar
     * paints with it, so it must be set before either of them runs.
     */
    private int selectedColor=0;
    private ProgressView progressBar;

    /**
     * Swatch image that now shows the check icon. It is null until the first pick, and while it is
     * null notifyColorChanged asks the items to repaint.
     */
    private ImageView selectedView;
    /**
     * Swatch items created in onBackgroundWork. They are null before then, so notifyColorChanged
     * skips them.
     */
    private List<ColorItem> listeners;
    private final BaseScreen parent;
    /**
     * Read once at construction, so every save, read and delete on this screen uses the same theme
     * index.
     */
    private final int theme;
    private final int position;
    private final Drawable selectedIcon = BaseScreen.getIconDrawable(13834110);


    /**
     * Only registers this screen after parent. Nothing is shown until onClose is called, which
     * ColorsScreen does right after construction.
     */
    public ColorEditScreen(BaseScreen parent, int position){
        super.screenTag = 28439814;
        this.parent = parent;
        this.theme = QuarotiaDatabase.getCurrentIndex();
        this.position = position;
        BaseScreen.setPreviousScreen(parent, this);

    }//..............................................................................

    /**
     * Extra colors passed to ColorItem.createItems. There is one entry: the step's phase color.
     */
    private int[] buildColorArray(){

        int[] c ={
                QuarotiaDatabase.getPhaseColor( position),
        };

        return c;
    }//..............................................................


    /**
     * Saves the color, then repaints the bar from selectedColor rather than from color.
     * notifyColorChanged must therefore run first, or the bar keeps the old color. Failures are
     * logged, not thrown.
     */
    private void applyColor(final int color){

        try{

            QuarotiaDatabase.saveRest(colorKey, position, theme, color);
            updateProgressBar();

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }//................................................

    private void refreshColor(){
        // Pushes the stored color through notifyColorChanged, which sets selectedColor and updates
        // any swatch items.
        final int c = QuarotiaDatabase.getColor(colorKey, position, theme);
        notifyColorChanged(c);
    }//........................................................................


    /**
     * Add the example progress row
     */
    private void addColorRow(ViewGroup topContainer){


        // The sample row shows the text "7" with its action icon and both separators hidden. Its
        // bar has a fixed progress of 22*10 = 220, so only the color changes.
        View row = inflateAndAdd(R.layout.ios_color_circle_progress, topContainer);
        applyVisibilityOf(View.INVISIBLE, row, R.id.action);
        setTextString(row, com.google.android.gms.auth.api.R.id.text, "7");

        int layoutType = 3;
        setRowCorners(row, layoutType);

        applyVisibilityOf(View.INVISIBLE, row,
                R.id.separator, R.id.separator_bottom);

        // Kept so updateProgressBar can repaint it. If updateProgressBar runs before this line,
        // the null bar throws and the error is only logged.
        progressBar = (ProgressView) row.findViewById(R.id.progress);
        progressBar.setProgress((int)(22*10));


        // Tapping the sample row pulses the title label, which buildRows assigns before calling
        // addColorRow.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pulseText(label);
            }
        });

    }//........................................................................

    /**
     * Fills top_container in this order: a spacer, a title row with the example text, " - " and
     * the step name, the sample progress row, and a closing space.
     */
    private void buildRows(){
        try{
            ViewGroup topContainer = (ViewGroup) rootView.findViewById(R.id.top_container);

            inflateAndAdd(R.layout.ios_row_title_space, topContainer);

            View row = inflateRowWithLabel(R.layout.ios_row_small_desc, topContainer, R.string.example);

            setRowCorners(row, 2);

            label = (TextView) row.findViewById(R.id.label);
            setTextString(row, R.id.label,
                    getString2(R.string.example) + " - " +  QuarotiaDatabase.getStepName(position));

            addColorRow(topContainer);

            inflateAndAdd(R.layout.ios_row_space, topContainer);

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }//........................................................................

    /**
     * Hides the previous swatch unless its view id equals selectedColor. It then gives view the
     * check icon and makes it visible.
     */
    private void selectView(ImageView view){
        try{
            if(selectedView != null && selectedView.getId() != selectedColor){
                selectedView.setVisibility(View.INVISIBLE);
            }
            selectedView = view;
            selectedView.setImageDrawable(selectedIcon);
            selectedView.setVisibility(View.VISIBLE);

        } catch (Exception ex){
            ErrorLogger.log(ex);
        }
    }//.............................................................................

    private void notifyColorChanged(final int color){
        try{

            selectedColor = color;
            // Items are asked to repaint only while no swatch has been picked, which is the load
            // from onClose. After a pick, selectView moves the icon itself.
            final boolean repaintView = selectedView == null;

            if(listeners != null)for (ColorItem d : listeners) {
                  d.setSelectedColor(color, repaintView);
            }

        } catch (Exception ex){
            ErrorLogger.log(ex);
        }
    }//.............................................................................

    /**
     * Paints with selectedColor, not the stored value, so refreshColor or notifyColorChanged must
     * come first.
     */
    private void updateProgressBar() {
        try{
            progressBar.setBarColorWithInvalidate(selectedColor);

        } catch (Exception ex){
            ErrorLogger.log(ex);
        }
    }//........................................................................

    @Override
    public void onBackgroundWork() {
        try{
            // Builds the swatch items off the UI thread using the color loaded in onClose;
            // refreshAdapter is then posted to the handler, since it touches views. The rows go
            // into a new adapter, which run() puts on the list.
            listAdapter = new androidx.recyclerview.widget.ConcatAdapter();
            listeners = ColorItem.createItems(this, listAdapter, selectedColor, true, false,
                    buildColorArray(), ColorPalette.defaultPalette(), "");

            reloadList(false);
            handler.post(this);

        }catch (Exception ex){
            ErrorLogger.log(ex);
        }
    }//..............................................................................

    /**
     * When a color swatch is selected, this method is sent
     */
    @Override
    public void onEvent(int msgId, Object ... values)  {

        // values[0] must hold the color as an Integer and values[2] the swatch ImageView. A
        // missing or wrongly typed value throws and is only logged. Re-picking the current color
        // does nothing.
        if(msgId == 3543181 ){
            try{
                int color = (Integer)values[0];
                ImageView image = (ImageView)values[2];

                if(color != selectedColor){

                    // selectedColor is set first so that the repaint in applyColor shows the new
                    // color.
                    notifyColorChanged(color);
                    selectView(image);
                    applyColor(color);
                }


            }catch (Exception ex){
                ErrorLogger.log(ex);
            }
        }

    }//..............................................................................

    @Override
    public void onClose(){

        // If no layout can be shown, nothing is built and the return link to parent is cleared.
        rootView = showLayout(R.layout.ios_generic_layout_container_top);

        if(rootView != null) {
            // Loaded before the rows and the background work because both the bar and the swatch
            // items start from selectedColor.
            refreshColor();

            setupNavigationBar(this, R.layout.ios_navigation_back_reset,
                    QuarotiaDatabase.getStepName(position), null);
            setCenterBarColor(rootView, theme);

        // build rows--------------------------
            buildRows();

        // update progress bar color ---------------
            updateProgressBar();

            setupRecycler();
            // long work in background
            runInBackground();


        }else clearReturnScreen(parent);
    }//..............................................................................

    @Override
    public void onClick(View view) {
        try{
            final int id = view.getId();

            // ColorsScreen answers 28460422 by rebinding its progress rows.
            if(id == R.id.ok || id == R.id.navigation_bar_title_back){
                parent.onEvent(28460422);
                onClose();
            }else if(id == R.id.action_delete){
                // The stored value is removed, then the bar is repainted with whatever getColor
                // now returns, and the parent is told to rebind.
                QuarotiaDatabase.deleteValue(colorKey, position, theme);
                refreshColor();
                updateProgressBar();

                parent.onEvent(28460422);

            }else if(id == R.id.reset){
               showOkCancelForScreen(this);
            }
        }catch (Exception ex){
            ErrorLogger.log(ex);
        }
    }//..............................................................................


    @Override
    public final void run() {
         try{
              // Runs on the handler after onBackgroundWork posts this object. Errors are logged,
              // not thrown.
              refreshAdapter();

          } catch (Exception ex) {
              ErrorLogger.log(ex);
          }
    }//............................................................


}
