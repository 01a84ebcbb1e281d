/*
 * Supplies the row views for a list of MoreRow items, inflating each row's view once and caching
 * it on the row. Each newly measured row is compared with the tallest seen so far, and earlier
 * rows are resized so rows share one height. The premium row picks its layout from
 * isPremiumInstalled.
 */
package app.dialogs;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;

import java.security.MessageDigest;

public class MoreAdapter extends BaseAdapter {
	private final LayoutInflater inflater;
	private final MoreRow[] rows;
	/**
	 * Tallest measured row height so far; 0 until the first row is measured.
	 */
	private int maxHeight = 0;
	
	public MoreAdapter(LayoutInflater inflater, MoreRow[] items){
		this.rows = items;
		this.inflater = inflater;
	}


	/**
	 * Sets the height of rows 0 to range−1 and stops at the first row not yet bound, whose null
	 * root throws.
	 */
	private final void setRowHeights(int range, int height){
		for(int i=0;i<range;i++){
			try{
				rows[i].root.getLayoutParams().height = height;
			}catch(Exception err){break;}
		}
	}

	private final boolean isPremiumInstalled(){
		boolean retValue = false;
		try{
			if(!BaseScreen.activity.getPackageName().equals("com.zenmelin.workout.tabataadfree")) {
				// When this app itself has the fixed package name, the checks are skipped and true
				// is returned. Otherwise that package must be installed, have a version name
				// exactly 10 characters long, and have a first signature whose SHA digest,
				// Base64-encoded, equals the fixed string. getPackageInfo throws for a missing
				// package, and the catch then returns false.
				PackageInfo pi = BaseScreen.activity.getPackageManager().getPackageInfo("com.zenmelin.workout.tabataadfree",
						PackageManager.GET_ACTIVITIES | PackageManager.GET_SIGNATURES);
				if(pi==null) return retValue;
				if(pi.versionName.length() != 10) return retValue;
				if(pi.signatures.length<=0) return retValue;
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(pi.signatures[0].toByteArray());
				if("AbjGxB7VjH626xK+MCci1BIcyHc=".equals(new String(Base64.encode(md.digest(), 0)).trim()) == false) return retValue;
			}

			retValue = true;
		}catch(Exception err){ }
		return retValue;
	}
	@Override public int getCount() { return rows.length; }
	@Override public Object getItem( int pos ) { return rows[pos]; }
	@Override public long getItemId( int pos ) { return pos; }
	@Override public View getView( int pos, View view, ViewGroup viewgroup ) {
		MoreRow row = rows[pos];
		if(row.root == null){
			if(row.label == R.string.background_premium){
				if(isPremiumInstalled()){
					rows[pos].bind(inflater.inflate(R.layout.dialog_more_row, viewgroup,false)); 
					// With premium present the row uses the plain layout and is marked disabled.
					rows[pos].enabled = false;
				}
				else {
					rows[pos].bind(inflater.inflate(R.layout.dialog_more_row_advance, viewgroup,false));
				}
			}
			else {
				rows[pos].bind(inflater.inflate(R.layout.dialog_more_row, viewgroup,false));
			}

			// Measures the row at its natural size before it is attached, so its height can be
			// compared.
			rows[pos].root.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

			int height = rows[pos].root.getMeasuredHeight();
			// Example with heights 40, 60, 50 bound in order: row 0 sets maxHeight to 40 and
			// resizes nothing; row 1 raises it to 60 and sets row 0 to 60; row 2 sets rows 0 to 2
			// to 60.
			if(height>maxHeight){
				maxHeight = height;
				setRowHeights(pos,height);
			}
			else if(maxHeight!=0){
				setRowHeights(1+pos,maxHeight);
			}
		}
		return rows[pos].root;
	}
}
