/*
 * Deletes the rows for one date from the store that matches the host's current metric. Metric
 * index 0 selects weightStore, and any other index selects goalStore filtered by that index as the
 * type. Any exception during the delete is dropped silently.
 */
package weight3;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Calendar;

public class WeightRows {

	public final static void deleteWeight(WeightActivity host, Calendar date){
		try{
			SQLiteDatabase db = getDatabase(host);
				ContentValues values = new ContentValues();
				values.put("y", date.get(Calendar.YEAR));
				values.put("m", date.get(Calendar.MONTH) + 1);
				values.put("d", date.get(Calendar.DAY_OF_MONTH));
				String clause = "y=" + date.get(Calendar.YEAR) + " and m=" + 
						(date.get(Calendar.MONTH) + 1) + " and d=" + date.get(Calendar.DAY_OF_MONTH);
				// For weight, every row with the date is removed; other metrics restrict the
				// delete to their own type, so the other goalStore types for that day stay.
				if(host.metricIndex != 0){
					clause +=  " and type=" + host.metricIndex;
				}
				db.delete("weight", clause, null);
		}catch(Exception x){
		}
	}
	//--------------------------get db-------------------------------------------
	private static SQLiteDatabase getDatabase(WeightActivity host){
		// Only index 0 uses weightStore; every other index, including values beyond 2, goes to
		// goalStore.
		SQLiteOpenHelper helper = (host.metricIndex == 0) ? host.weightStore : host.goalStore;
		return helper.getWritableDatabase();
	}
}
