/*
 * Loads one bitmap for one image view in two passes of the same run method. The first pass runs on
 * a shared single-thread executor, reuses or decodes the bitmap, stores it in the cache, and posts
 * this object to BaseScreen.handler. The second pass, run from that handler, sets the bitmap on
 * the view. Because the executor has one thread, loads run one at a time in submission order.
 */
package app.image;

import android.graphics.Bitmap;
import android.widget.ImageView;

import app.ui2.ErrorLogger;

import com.zenmelin.workout.quarotia.BaseScreen;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Decodes the image off the UI thread, then sets it on the image view.
 */
public class ImageLoader implements Runnable {

	private final String path;
	private final ImageView imageView;
	private final int size;
	private final ImageCache cache;
	/**
	 * All loaders share one single-thread executor.
	 */
	private static final ExecutorService executor = Executors.newSingleThreadExecutor();
	
	private Bitmap bitmap;
	/**
	 * Selects the pass: true on the executor, false once a bitmap is ready for the view.
	 */
	private boolean needsLoad = true;
	
	public ImageLoader(String path, ImageView imageView, int size) {
		
		this(path, imageView, size, null);
	}
	
	public ImageLoader(String path, ImageView imageView, int size, ImageCache cache) {
		
		this.path = path;
		this.imageView = imageView;
		this.size = size;
		this.cache = cache;
	}
	
	public final void execute() {
		
		try {

			this.executor.execute(this);
		} catch(Exception e) {

			ErrorLogger.logException(e);
		}
	}
	
	@Override
	public void run() {
		
		try {
		
			if(this.needsLoad) {
				
				// A missing file, or a decode that yields null, ends the task without touching the
				// view.
				if(new File(this.path).exists()) {
		
					if(this.cache != null) {
						
						this.bitmap = this.cache.getBitmap(this.path);
					}
		
					if(this.bitmap == null) {
						
						// The same size is passed for width and height, so the requested bounds
						// are square.
						this.bitmap = BaseScreen.decodeSampledBitmap(this.path, this.size, this.size);
						
						if(this.cache != null) {
							
							this.cache.putBitmap(this.path, this.bitmap);
						}
					}
					
					if(this.bitmap != null) {
						
						// Run again on the UI thread to show the bitmap.
						this.needsLoad = false;
						BaseScreen.handler.post(this);
					}
				}
			} else {
				this.imageView.setImageBitmap(this.bitmap);
			}
		} catch(Exception e) {
			
			ErrorLogger.logException(e);
		}
	}
}
