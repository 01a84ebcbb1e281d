/*
 * Supplies the icon grid with one ImageView per entry of a list of icon names: a plain file name
 * is read from the app's bundled "workout" assets, and anything else is decoded as a file path.
 * Every bitmap is scaled to a square whose side is the intrinsic height of the base drawable.
 * Bundled icons are drawn through a colour filter, while user files keep their colours. Each
 * loaded cell's tag carries its entry, so a click handler can recover which icon was chosen.
 */
package app.quarotia.dialog;

import android.app.Activity;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;

import java.io.File;
import java.io.InputStream;
import java.util.List;

import app.ui2.ErrorLogger;

public class IconAdapter extends BaseAdapter {

    private List<String> iconFiles;
    private AssetManager assets;
    private Activity activity;
    private Resources resources;
    private int iconSize;
    /**
     * Each RGB row of the matrix is all zeros plus the same offset in its last column, and the
     * alpha row copies alpha, so every pixel takes one fixed colour but keeps its transparency;
     * icons show as flat silhouettes.
     */
    private final ColorMatrixColorFilter grayFilter;

    public IconAdapter(AssetManager assets, List<String> iconFiles){
        this.iconFiles = iconFiles;
        // Reads the shared static activity, so it must already be set when the adapter is built.
        this.activity = BaseScreen.activity;
        this.assets = assets;
        this.resources = activity.getResources();
        iconSize = resources.getDrawable(R.drawable.base).getIntrinsicHeight();
        final float[] grayscaleMatrix = new float[]{
                0, 0, 0, 0, 117,
                0, 0, 0, 0, 117,
                0, 0, 0, 0, 117,
                0, 0, 0, 1, 0
        };
        grayFilter = new ColorMatrixColorFilter(grayscaleMatrix);
    }

    public final Drawable loadIcon(String iconFile){
        try{
            Bitmap iconBitmap;
            if(BaseScreen.isPlainFileName(iconFile)){
                InputStream is = assets.open("workout" + "/" + iconFile);
                iconBitmap = BitmapFactory.decodeStream(is);
                is.close();
            } else{
                iconBitmap = BaseScreen.decodeSampledBitmap(iconFile, iconSize, iconSize);
            }
            if(iconBitmap != null){
                // Forces an exact iconSize square, so a non-square image is stretched; filtering
                // is off, so pixels are sampled without smoothing.
                iconBitmap = Bitmap.createScaledBitmap(iconBitmap, iconSize, iconSize, false);
                if(iconBitmap != null){
                    Drawable drawable = new BitmapDrawable(resources, iconBitmap);
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                    return drawable;
                }
            }
        } catch (Exception ex){
            ErrorLogger.log(ex);
        }
        // Reached when decoding yields no bitmap or any step throws, so callers must handle null.
        return null;
    }

    @Override
    public int getCount() {
        return iconFiles.size();
    }

    @Override
    public Object getItem(int position) {
        return iconFiles.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        if (convertView == null) {
            imageView = new ImageView(this.activity);
            imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setPadding(12, 12, 12, 12);
        } else {
            imageView = (ImageView) convertView;
        }

        String iconFile = iconFiles.get(position);
        Drawable drawable = loadIcon(iconFile);
        if(drawable != null){
            // Absolute paths of user files contain the separator and keep their colours; bare
            // asset names get the filter.
            if(!iconFile.contains(File.separator)){
                drawable.setColorFilter(grayFilter);
            }
            imageView.setImageDrawable(drawable);
            imageView.setTag(iconFile);
        }
        return imageView;
    }
}
