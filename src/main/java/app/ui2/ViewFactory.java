/*
 * Supplies a view directly, or creates one for a parent and index.
 */
package app.ui2;

import android.view.View;

public interface ViewFactory {

	public View get();
	public View createView(View parent, int index);
}
