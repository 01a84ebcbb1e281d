/*
 * A click listener whose onClick has an empty body.
 */
package app.screens;

import android.view.View;

class MoreRowListener implements View.OnClickListener {

    @Override
    public void onClick(View view) {
    }
}
