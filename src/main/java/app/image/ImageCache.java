/*
 * Keeps decoded bitmaps in an LruCache keyed by file path; on a miss it hands the path to an
 * ImageLoader, which decodes in the background and fills this cache.
 */
package app.image;

import android.graphics.Bitmap;
import android.util.LruCache;
import android.widget.ImageView;

import app.ui2.ErrorLogger;

/**
 * Loads images asynchronously and keeps loaded bitmaps in an LRU cache
 * sized by the available memory.
 */
public class ImageCache {

	private LruCache<String, Bitmap> cache;
	
	public ImageCache() {
		
		try {
			
			// maxMemory is in bytes, so dividing by 1024 gives KiB; for example, 256 MiB becomes
			// 262144 KiB and a cache of 32768 KiB.
			final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
			
			// Use 1/8 of the available memory for cache
			final int cacheSize = maxMemory / 8;
	
			this.cache = new LruCache<String, Bitmap>(cacheSize) {
	
				@Override
				protected int sizeOf(String key, Bitmap bitmap) {
					
					// Sizes are in KiB to match the capacity unit, so eviction starts once the
					// summed bitmap sizes exceed cacheSize.
					return bitmap.getByteCount() / 1024;
				}
			};
		} catch(Exception e) {
			
			ErrorLogger.logException(e);
		}
	}
	
	public final Bitmap getBitmap(String path) {

		if(this.cache != null)
			return this.cache.get(path);
		
		return null;
	}
	
	public final void putBitmap(String path, Bitmap bitmap) {

		// An existing entry for the path is kept, not replaced.
		if(this.cache != null && getBitmap(path) == null)
			this.cache.put(path, bitmap);
	}
	
	public final void load(String path, ImageView imageView, int size) {
		
		try {
		
			ImageLoader loader;
			
			if(this.cache != null) {

				Bitmap bitmap = this.cache.get(path);
				
				if(bitmap != null) {
					
					imageView.setImageBitmap(bitmap);

					return;
				}
				
				loader = new ImageLoader(path, imageView, size, this);
			}
			else
				loader = new ImageLoader(path, imageView, size);
			
			loader.execute();
			
		} catch(Exception e) {
			
			ErrorLogger.logException(e);
		}
	}
}
