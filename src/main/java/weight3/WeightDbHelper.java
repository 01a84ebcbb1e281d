/*
 * Wraps an SQLite file holding a single weight table, which has one REAL value per year, month,
 * day and type. It saves a value for a date by updating the existing row or inserting a new one.
 * It also loads a month's values into an array indexed by day of month. The database is opened
 * once in the constructor and the same handle is used by both methods.
 */
package weight3;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.calendar.CorruptionHandler;
import app.ui2.ErrorLogger;

import com.zenmelin.workout.quarotia.BaseScreen;

import java.util.Calendar;

public class WeightDbHelper extends SQLiteOpenHelper{

	private SQLiteDatabase db;
	
	public WeightDbHelper(){
		// This opens "fat.db" at schema version 1 with a CorruptionHandler as the error handler,
		// and it opens a writable database immediately rather than on first use.
		super(BaseScreen.activity, "fat.db", null, 1, new CorruptionHandler());
		db = getWritableDatabase();
	}
	public static final String dateClause(Calendar date){
		// Calendar.MONTH counts from zero, so 1 is added to store one-based months, with March
		// becoming m=3.
		return " y=" + date.get(Calendar.YEAR) + " and m=" + 
				(date.get(Calendar.MONTH) + 1) + " and d=" + date.get(Calendar.DAY_OF_MONTH);
	}
	public final void saveWeight(float weight, Calendar date, int type){
		try{
			String clause = dateClause(date) + " and type=" + type;
			int count = 0;
			// Rows are counted first to choose between insert and update; the primary key on y, m,
			// d and type allows only one row per date and type.
			Cursor cursor = db.rawQuery("select count(w) from weight where " + clause, null);
			if(cursor != null){
				if(cursor.moveToNext())
					count = cursor.getInt(0);
				cursor.close();
			}
			ContentValues values = new ContentValues();
			values.put("w", weight);
			if(count == 0){
				values.put("y", date.get(Calendar.YEAR));
				values.put("m", date.get(Calendar.MONTH) + 1);
				values.put("d", date.get(Calendar.DAY_OF_MONTH));
				values.put("type", type);
				db.insert("weight", null, values);
			}else{
				db.update("weight", values, clause, null);
			}
		}catch(Exception x){}
	}
	public final void loadDailyValues(int year, int month, double[] weights, int type){
		// The whole array is cleared first so that days without a row read as 0.0 rather than
		// stale values.
		for(int i = 0; i < weights.length; i++){
			weights[i] = 0.0;
		}
		Cursor cursor = null;
		try{
			// The month must be one-based here to match the stored m column.
			cursor = db.rawQuery("select d, w, rowid _id from weight where y=" + year + 
					" AND m=" + month + " and type=" + type, null);
			if(cursor != null){
				while(cursor.moveToNext()){
					int d = cursor.getInt(0);
					// Each value is placed at its day of month; rows whose day does not fit the
					// array are skipped, so an array of length 32 covers day 31 and leaves index 0
					// unused.
					if(d < weights.length){
						weights[d] = cursor.getDouble(1);
					}
				}
			}
		}catch(Exception x){
			x.printStackTrace();
		}finally{
			if(cursor != null){
				try{
					cursor.close();
				}catch(Exception x){
					ErrorLogger.log(x);
				}
			}
		}
	}
	@Override
	public void onCreate(SQLiteDatabase db){
		String qre = "create table if not exists weight(w REAL, d INTEGER, m INTEGER, y INTEGER, type INTEGER, " +
				"PRIMARY KEY (y, m, d, type));";
		db.execSQL(qre);
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer){}
}
