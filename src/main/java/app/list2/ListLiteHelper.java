/*
 * Stores list entries in a local SQLite table keyed by (k, i), where each query or call shown uses
 * k=1 and i is the entry id. The constructor opens a writable database that every instance method
 * uses through the db field. addItem inserts a row whose order column is the current time and, if
 * that succeeds, writes default settings and text values for the id into another database in one
 * transaction. swapOrder exchanges two rows' order values, and listItems reads rows by descending
 * order. Errors are logged and swallowed, so callers get defaults such as null, -1 or the
 * unchanged id instead of exceptions.
 */
package app.list2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import app.calendar.CorruptionHandler;
import app.ui2.ErrorLogger;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;

public class ListLiteHelper extends SQLiteOpenHelper
{
	private SQLiteDatabase db;

	/**
	 * Opens a temporary helper and database just for this lookup and closes it afterwards; returns
	 * null when no row matches or the query fails.
	 */
	public static String getFileName(int id)
	{
		String txt = null;
		try
		{
			ListLiteHelper helper = new ListLiteHelper();

			Cursor c = helper.db.rawQueryWithFactory(null, "select s from t where k=" + 1 + " and i=" + id, null, null, null);
			if(c != null)
			{
				if(c.moveToNext())
				{
					txt = c.getString(0);
				}
				c.close();
			}

			helper.close();
		}
		catch (Exception e) 
		{
			ErrorLogger.logException(e);
		}
		return txt;
	}
	
	private long findRowId(int k, int i)
	{
		// Stays -1 when no row matches or the query fails.
		long rowid = -1;
		Cursor cursor = null;
	
		try
		{
			cursor = db.rawQueryWithFactory(null, "select rowid from t where k=" + k + " and i=" + i, null, null, null);

			if(cursor != null)
			{
				if(cursor.moveToNext())
				{
					rowid = cursor.getLong(0);
				}
			}
		}
		catch(Exception e)
		{
			ErrorLogger.logException(e);
		}
		finally
		{
			try
			{
				if(cursor != null)
				{
					cursor.close();
				}
			}
			catch (Exception e2) 
			{
				ErrorLogger.logException(e2);
			}
		}
	
		return rowid;
	}

	public ListLiteHelper()
	{
		super(BaseScreen.activity, "list19.db", null, 1, new CorruptionHandler());
		// Opening here can create the file and run onCreate, so constructing a helper does disk
		// work.
		db = this.getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// The (k,i) primary key makes a second insert with the same id fail.
		db.execSQL("create table if not exists t (k INTEGER, i INTEGER, s TEXT, o INTEGER, c INTEGER, l INTEGER, v text, PRIMARY KEY(k,i));");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{

	}

	public int addItem(int pr, String entry_name, String text_entry, boolean add_settings) 
	{
		try 
		{
			ContentValues v = new ContentValues();

			v.put("k", 1);
			v.put("i", pr);
			v.put("s", entry_name);
			v.put("o", System.currentTimeMillis());

			v.put("c", 0);
			v.put("l", 0);
			v.put("v", text_entry);

			// insert returns -1 on failure, for example an existing id, and in that case no
			// settings are written.
			if(db.insert("t", null, v) != -1 && add_settings)
			{
				SQLiteDatabase g = QuarotiaDatabase.getDatabase();

				g.beginTransaction();

				// One compiled statement is reused for every row: parameter 1 is the id, bound
				// once, parameter 2 is the key and parameter 3 is the value.
				SQLiteStatement s = g.compileStatement("INSERT INTO t (t, k2, i, k, v) VALUES (1, 0, ?, ?, ?)");

				// default settings of a new list, stored under keys 0..8
				int[] settings = new int[9];
				
				settings[4] = 1;
				settings[3] = 8;
				settings[0] = 10;
				settings[1] = 20;
				settings[2] = 10;
				settings[5] = 10;
				settings[6] = 0;
				settings[8] = 0;
				
				int notification_card = QuarotiaDatabase.getIntValue(7, 0, 0, 5, -1);
				
				// Any stored value other than 0 gives 1.
				settings[7] =  notification_card == 0 ? 0 : 1;

				String[] generic = new String[4];
			
				generic[0] = text_entry;
				generic[1] = null;
				generic[2] = null; 
				generic[3] = entry_name;
				
				int i, ki, kg; 

				try
				{
					s.bindLong(1, pr);
					
					kg = 0; 

					for(i = 0; i < settings.length; i++)
					{
						int v2 = settings[i];
						
						s.bindLong(2, kg); 
						s.bindLong(3, v2); 

						s.executeInsert();
						kg++; 
					}
					
					// Text values go under keys 100..103; null entries are skipped but still
					// advance the key, so text_entry lands at 100 and entry_name at 103.
					ki = 100;

					// now generic
					for(i = 0; i < generic.length; i++)
					{
						String v2 = generic[i];
						
						if(v2 != null)
						{
							s.bindLong(2, ki); 
							s.bindString(3, v2); 
							s.executeInsert();
						}
						
						ki++;
					}
					
					s.close();
					// Reached only if every insert succeeded; otherwise endTransaction rolls back
					// all the settings rows.
					g.setTransactionSuccessful();
				}
				catch(Exception e)
				{
					ErrorLogger.logException(e);
				}
				finally
				{
					try
					{
						g.endTransaction();
					}
					catch(Exception e2)
					{
						ErrorLogger.logException(e2);
					}
				}
			}
		} 
		catch (Exception e) 
		{
			ErrorLogger.logException(e);
		}

		// The id is returned whether or not the inserts succeeded.
		return pr;
	}


	public int insertProgram(String note_title, String text_entry)
	{
		return this.addItem(QuarotiaDatabase.findFreeId(26658617, 1), note_title, text_entry, true); 
	}

	public void swapOrder(int id1, int id2)
	{
		try 
		{
			long o1 = findOrder(1, id1, -1);

			// If either id has no row, findOrder returns -1 and neither row is changed.
			if(o1 != -1)
			{
				long o2 = findOrder(1, id2, -1);

				if(o2 != -1)
				{

					ContentValues v = new ContentValues();
					v.put("o", o2);

					db.update("t", v, "k=1 and i=" + id1, null);

					v.clear();
					v.put("o", o1);

					db.update("t", v, "k="+1+" and i=" + id2, null);
				}
			}
		} 
		catch (Exception e) 
		{
			ErrorLogger.logException(e);
		}
	}

	public final long findOrder(int k, int i, long def) 
	{
		long l = def;

		try
		{
			Cursor c = db.rawQueryWithFactory(null, "select o from t where k=" + k + " and i=" + i, null, null);

			if(c != null)
			{
				if(c.moveToNext())
				{
					l = c.getLong(0);
				}
				c.close();
			}
		} 
		catch (Exception e) 
		{
			ErrorLogger.logException(e);
		}

		return l; 
	}

	public void renameProgram(int id, String newText)
	{
		try 
		{
			long rowid = findRowId(1, id);
			
			ContentValues cv = new ContentValues();
			cv.put("v", newText);
			// This changes column v, not s; a rowid of -1 from a missing entry matches no row.
			db.update("t", cv, "rowid=" + rowid, null);
			
			QuarotiaDatabase.setNoteRow(id, newText);
		} 
		catch (Exception e) 
		{
			ErrorLogger.logException(e);
		}
	}

	public final void deleteProgram(int id)
	{
		try 
		{
			db.delete("t", "k=1 and i=" + id, null);
			// Rows for this id in the other database are removed as well.
			QuarotiaDatabase.deleteRows(id, 1);
		} 
		catch (Exception e) 
		{
			ErrorLogger.logException(e);
		}
	}

	public Cursor listItems()
	{
		Cursor c = null;

		try
		{
			// Newest inserts come first unless swapOrder has exchanged order values; returns null
			// on failure, and the caller must close the cursor.
			c = db.rawQueryWithFactory(null, "select s, v, i from t where k=" + 1 + " order by o desc", null, null);
		}
		catch(Exception e) 
		{
			ErrorLogger.logException(e);
		}

		return c;
	}

}
