/*
 * Holds one row's label string id and icon drawable id, and after bind the inflated view with its
 * icon and label children; MoreAdapter clears enabled for the premium row.
 */
package app.dialogs;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;

public class MoreRow {
	int label;
	int icon;
	boolean enabled = true;
	
	View root; // Row
	ImageView iconView;
	TextView labelView;
	
	public MoreRow(int label, int icon){
		this.label = label; this.icon = icon;
	}

	public final void bind(View root){
		this.root = root;
		// Every layout passed to bind needs views with the ids button and textview, or the setters
		// below throw.
		iconView = (ImageView)root.findViewById(R.id.button);
		labelView = (TextView)root.findViewById(R.id.textview);
		
		iconView.setImageResource(icon);
		labelView.setText(label);
		this.root.setBackground(BaseScreen.makeRoundedBackground(0xfff7f7f7,1.0f,0xff757575,5));
	}	
}
