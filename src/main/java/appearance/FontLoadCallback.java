/*
 * Two outcomes of a font request: the loaded typeface, or an int reason for failure.
 */
package appearance;

import android.graphics.Typeface;

/**
 * Told once when a requested font arrives or its retrieval fails. fromMemory is true when the font
 * was already at hand, without an asynchronous fetch.
 */
public interface FontLoadCallback {
    void onFontLoaded(Typeface typeface, boolean fromMemory);

    void onFontFailed(int reason);
}
