/*
 * Callback that receives an Intent carrying a result.
 */
package app.ui2;

import android.content.Intent;

public interface ResultListener {
	public void onResult(Intent intent);
}
