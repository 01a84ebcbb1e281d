/*
 * Keeps a SQLite table of weights keyed by year, month and day, creating it on first use, and
 * loads one month at a time into a caller's array indexed by day.
 */
package app.weight;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.calendar.CorruptionHandler;
import app.ui2.ErrorLogger;

import com.zenmelin.workout.quarotia.BaseScreen;

public class WeightDbHelper extends SQLiteOpenHelper {

	private SQLiteDatabase db;

	public WeightDbHelper() {
		super(BaseScreen.activity, "weight.db", null, 1, new CorruptionHandler());
		// The writable database is opened once here and reused by every query.
		db = getWritableDatabase();
	}
	
	/**
	 * Zeroes the array first, so days without a stored weight read as 0; rows whose day is past
	 * the array's end are skipped.
	 */
	public final void loadWeights(final int year, final int month, final double[] weights) {
		for (int k = 0; k < weights.length; k++) {
			weights[k] = 0;
		}
		
		Cursor cur = null;
		try {
	        cur = db.rawQuery("select d, w, rowid _id from weight where y=" + year + " AND m=" + month, null);
	        if (cur != null) {
	        	while (cur.moveToNext()) {
	        		final int day = cur.getInt(0);
	        		if (day < weights.length) {
		        		final double weight = cur.getDouble(1);
		        		weights[day] = weight;
	        		}
	        	}
	        }
	    } catch (Exception err) {
	    	// a failed query leaves the weights at zero
	    } finally {
	    	try {
	    		if (cur != null) {
	    			cur.close();
	    		}
	    	} catch (Exception err) {
	    		ErrorLogger.log(err);
	    	}
	    }
	}
	
	
	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // The key on year, month and day allows one weight per day.
        sqLiteDatabase.execSQL("create table if not exists weight(w REAL, d INTEGER, m INTEGER, y INTEGER, PRIMARY KEY (y, m, d));");		
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, int version, int version1) {
	}
	
}
