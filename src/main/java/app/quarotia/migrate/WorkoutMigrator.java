/*
 * Converts stored workout settings, calendar records and image folders into rows of
 * QuarotiaDatabase through one shared compiled insert statement, and copies picture and icon files
 * on a background thread. Constructing a WorkoutMigrator opens the target database, compiles the
 * insert and opens the cache database. Calling close() then runs the whole workout migration in
 * one transaction before releasing the cache and the statement, so close() is the call that does
 * the work. SQLiteStatement bindings persist between executeInsert calls, so helpers rebind only
 * the columns that change and rely on earlier bindings for the rest. Lookups report through the
 * shared key and value fields, filtered by the current workout id in _set.
 */
package app.quarotia.migrate;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Handler;
import android.os.Looper;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;
import com.zenmelin.workout.quarotia.WorkoutTimer;

import app.calendar2.DailyDatabase;
import app.calendar2.DailyDetailDatabase;
import app.ui2.CacheDatabase;
import app.ui2.ErrorLogger;
import app.ui2.PermissionUtil;
import app.list2.ListLiteHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Set;

public class WorkoutMigrator{
	
	/**
	 * Owned by this object: cacheDb is read from it during migration, and close() closes it
	 * afterwards.
	 */
	private final CacheDatabase cache = new CacheDatabase();
	
	/**
	 * When false, hasFlag always returns false and readFlag always returns 0 without querying.
	 */
	private final boolean unlocked = QuarotiaDatabase.isUnlocked(15953771);
	/**
	 * Both labels pass through decodeKey once at construction; packBytesRow and the section loop
	 * write them as 15560260 values.
	 */
	private final String ex_4 = decodeKey(28432051);
	private final String ex_2 = decodeKey(28262251);
	
	private final SQLiteDatabase db;
	private final SQLiteStatement insertStmt;
	private final SQLiteDatabase cacheDb;
	
	/**
	 * Output of loadByType, loadByKey and packBytesRow; -1 and null mean no row was found. Each
	 * lookup overwrites both fields, so callers copy them right after the call.
	 */
	private long key;
	private String value;
	
	/**
	 * Per-workout section defaults used by packBytesRow's fallback. The pairing does not follow
	 * the digits: k3 holds section 1, k5 section 2, k2 section 3 and k6 section 5.
	 */
	private long k2;
	private long k3;
	private long k5;
	private long k6;
	
	private String v2;
	private String v3;
	private String v5;
	private String v6;
	
	/**
	 * Shared input of insertRecordValue and insertIndexedValue, which read this field instead of
	 * taking the value as an argument.
	 */
	private String textValue;
	
	/**
	 * Per-cycle values that hasFlag combines with the item number as k2 = y_cycle + x * 1000.
	 */
	private int y_cycle;
	private int z_cycle;
	
	private long rowid;
	private String icon;
	private int year;
	private int month;
	private int day;
	
	/**
	 * Seeded from currentTimeStamp in migratePlusRecords and bound as column 2 of each plus row.
	 * It also advances in migrateMyRecords, but that method never binds it.
	 */
	private int rowIndex;
	/**
	 * Per-cycle value from getIntValue, passed to packBytesRow as its first parameter.
	 */
	private int idx1;

	/**
	 * Current workout id; the queries in hasFlag, packBytesRow, loadByType and loadByKey filter on
	 * i = _set, so it must be assigned before any of them run.
	 */
	private int _set;

	/**
	 * True when the cache has a row with k = 1470673470260 for the current name. It selects
	 * between the per-section options path and the per-cycle grid path.
	 */
	private boolean hasRows;
	
	/**
	 * Section codes visited in this order; both switches map them to lookup types 0→1, 1→2, 2→3
	 * and 5→5.
	 */
	private static final int dd[] = new int[]{
		0, 1, 2, 5
	};
	/**
	 * Runs the workout migration only when isNew reports true and tryConsume(3752822, 3) succeeds;
	 * constructing and closing a migrator does the work. The file copy and loadMode run in every
	 * case, and the null screen means no event is posted.
	 */
	public static void runMigration(){
		if(QuarotiaDatabase.isNew(14738634)){
			if(QuarotiaDatabase.tryConsume(3752822, 3)){
				WorkoutMigrator wm = new WorkoutMigrator();
				wm.close();
			}
		}
		startMigration(null);
		QuarotiaDatabase.loadMode();
	}
	
	/**
	 * Like runMigration but without the tryConsume gate, and the caller chooses whether images
	 * migrate. The field must be set before close(), because close() runs the migration.
	 */
	public static void runMigrationForced(boolean migrateImages){
		if(QuarotiaDatabase.isNew(14738634)){
			WorkoutMigrator wm = new WorkoutMigrator();
			wm.migrateImages = migrateImages;
			wm.close();
		}
		startMigration(null);
		QuarotiaDatabase.loadMode();
	}
	
	/**
	 * Turns each subdirectory of the destination folder into a numbered set, starting at 1 in
	 * listing order. Each set gets a name row, content rows per cycle from three sources and a
	 * max-cycle row; a final row stores the count. Exceptions are logged here, so migrateWorkouts
	 * still goes on to commit whatever rows were already inserted.
	 */
	private void migrateImages(){
		try{
			QuarotiaDatabase.deleteType(25955309);
			
			File dst = WorkoutTimer.getOrCreateDir("", false);
			
			// With no destination directory nothing is written, not even the final count row.
			if(dst == null || !dst.exists()) return;
			
			File src2 = getDirectory("act_img_20151228");
			File src = getDirectory("");
			
			File[] pictureDirs = dst.listFiles();
			if(pictureDirs == null) return;
			
			// set numbers start at 1
			int nset = 1;
			
			// Column 1 is bound once and stays bound for the name, content and max rows; the
			// second and third sources rebind it to the same value.
			insertStmt.bindLong(1, 25955309);
			
			for(int i = 0, len = pictureDirs.length; i < len; i++){
				File pictureDir = pictureDirs[i];
				
				if(pictureDir.isDirectory()){
					
					final String folderName = pictureDir.getName();
					
					insertStmt.bindLong(2, nset);
					insertStmt.bindLong(3, 0);
					insertStmt.bindLong(4, 25955505);
					insertStmt.bindString(5, folderName);
					insertStmt.executeInsert();
					
					// Starts at -1, so a set with no cycle entries stores "-1" as its max.
					int max_cycle = -1;
					
					File[] timestamps = pictureDir.listFiles();
					if(timestamps != null){
						for(int j = 0, lenj = timestamps.length; j < lenj; j++){
							File imageDir = timestamps[j];
							// Entry names must parse as integers; a non-numeric name throws, and
							// the outer catch ends the whole image pass.
							int cycle = Integer.parseInt(imageDir.getName());
							if(cycle > max_cycle){
								max_cycle = cycle;
							}
							String content = WorkoutTimer.readFileTrimmed(imageDir);
							
							// Empty or null content adds no row, but the cycle still counts toward
							// max_cycle.
							if(content != null && !content.isEmpty()){
								insertStmt.bindLong(4, 26050382);
								insertStmt.bindLong(3, cycle);
								insertStmt.bindLong(2, nset);
								insertStmt.bindString(5, content);
								insertStmt.executeInsert();
							}
						}
						
						// Second source: for each cycle folder, the first lines of its files are
						// joined with newlines, so first lines "a" and "b" give "a\nb".
						if(src2 != null && src2.exists()){
							File folderFile2 = new File(src2, folderName);
							if(folderFile2.exists()){
								File[] timestamps2 = folderFile2.listFiles();
								if(timestamps2 != null){
									for(File imagesDir2: timestamps2){
									
										int local_cycle = Integer.parseInt(imagesDir2.getName());
										
										if(local_cycle > max_cycle){
											max_cycle = local_cycle;
										}
										
										File[] pics2 = imagesDir2.listFiles();
										if(pics2 != null){
											// join the first lines of all files, one per line
											StringBuilder sb = new StringBuilder();
											boolean appended = false;
											for(File pic2: pics2){
												if(pic2 == null) continue;
												
												String txt = WorkoutTimer.readFirstLine(pic2);
						
												if(appended){
													sb.append("\n");
													sb.append(txt);
												} else{
													sb.append(txt);
													appended = true;
												}
											}
											
											// A cycle folder with no files writes no row; trim
											// removes whitespace only at the ends of the joined
											// text.
											if(appended){
												insertStmt.bindLong(4, 29470687);
												insertStmt.bindLong(3, local_cycle);
												insertStmt.bindLong(2, nset);
												insertStmt.bindLong(1, 25955309);
												insertStmt.bindString(5, sb.toString().trim());
												insertStmt.executeInsert();
											}
										}
									}
								}
							}
						}
						
						if(src != null && src.exists()){
							File folderFile = new File(src, folderName);
							if(folderFile.exists()){
								File[] songImageFolders = folderFile.listFiles();
								if(songImageFolders != null){
									for(int j = 0, len2 = songImageFolders.length; j < len2; j++){
										File songImageFolder = songImageFolders[j];
										
										String ts_name = songImageFolder.getName();
										int cycle = Integer.parseInt(ts_name);
										
										String icon = WorkoutTimer.readFileTrimmed(songImageFolder);
										// Unlike the first source, an empty string is still
										// inserted here; only null is skipped.
										if(icon != null){
											insertStmt.bindLong(4, 29774359);
											insertStmt.bindLong(3, cycle);
											insertStmt.bindLong(2, nset);
											insertStmt.bindLong(1, 25955309);
											insertStmt.bindString(5, icon);
											insertStmt.executeInsert();
											
										}
									}
								}
							}
						}
						
						// store max cycle marker row
						
						insertStmt.bindLong(4, 26044813);
						// max_cycle is raised only by the first two sources, so cycles found only
						// in the third source do not count toward it.
						insertStmt.bindLong(3, 0);
						insertStmt.bindLong(2, nset);
						insertStmt.bindString(5, "" + max_cycle);
						insertStmt.executeInsert();
					}
					// Counts directories only, so after the loop nset is one more than the number
					// of sets: two folders give sets 1 and 2 and a stored count of "3".
					nset++;
				}
			}
			
			insertStmt.bindLong(4, 25955309);
			insertStmt.bindLong(3, 0);
			insertStmt.bindLong(2, 0);
			// The summary row uses a different column 1 and column 2 = 0, so it is kept apart from
			// the set rows.
			insertStmt.bindLong(1, 17567511);
			insertStmt.bindString(5, "" + nset);
			insertStmt.executeInsert();
			
		} catch(Exception e){
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * Clears both target types and seeds rowIndex before migratePlusTable binds it. Plus rows are
	 * migrated before "my" rows.
	 */
	private void migratePlusRecords(){
		QuarotiaDatabase.deleteType(7934682);
		QuarotiaDatabase.deleteType(8356051);
		rowIndex = QuarotiaDatabase.currentTimeStamp(7934682);
		
		migratePlusTable();
		migrateMyRecords();
	}
	
	/**
	 * Copies each "my" row that has non-empty note, camera or icon text into four type 8356051
	 * rows keyed by month key and day. Rows whose rowid is already in the id set are skipped.
	 */
	private void migrateMyRecords(){
		DailyDatabase mCalendarDataSource = new DailyDatabase(BaseScreen.activity);
		
		SQLiteDatabase db3 = mCalendarDataSource.getReadableDatabase();
		Cursor cursor = db3.rawQuery("select year, month, day, note, camera, icon, rowid from my", null);
		
		if(cursor != null){
			Set<Long> existing_rows = QuarotiaDatabase.getIds(8356051, 10762002);
			
			while(cursor.moveToNext()){
				rowid = cursor.getLong(6);	
				if(!existing_rows.contains(rowid)){
					String note = readTrimmedString(cursor, 3);
					String htmls = readTrimmedString(cursor, 4);
					String path = readTrimmedString(cursor, 5);
					
					if(!path.isEmpty() || !note.isEmpty() || !htmls.isEmpty()){
						year = cursor.getInt(0);
						month = cursor.getInt(1);
						day = cursor.getInt(2);
						int ym = BaseScreen.monthKey(year, month);
						
						// Rebound for each row because migratePlusTable leaves columns 1–3 bound
						// to its own values, and insertText changes only columns 4 and 5.
						insertStmt.bindLong(1, 8356051);
						insertStmt.bindLong(2, ym);
						insertStmt.bindLong(3, day);
						
						insertText(8243058, note);
						insertText(8243069, htmls);
						// Stored under the same type that is passed as the second argument to
						// getIds above, which lets a later pass find the row.
						insertText(10762002, rowid + "");
						insertText(7976338, path);
					}
					
					// Advances for every row not already present, including rows skipped for
					// having empty text.
					rowIndex++;
				}
			}
			cursor.close();
		}
		mCalendarDataSource.close();
	}
	
	
	/**
	 * Each plus row becomes a group of inserts sharing column 1 = 7934682 and column 2 = rowIndex.
	 * Six use the encoded date as column 3, and a final one uses the month key and stores the day.
	 */
	private void migratePlusTable(){
		DailyDetailDatabase mDb = new DailyDetailDatabase(BaseScreen.activity);
		
		SQLiteDatabase db2 = mDb.getReadableDatabase();
		Cursor cursor = db2.rawQuery("select year, month, day, times, icon, program, rowid from plus", null);
		
		if(cursor != null){
			Set<Long> existing_rows = QuarotiaDatabase.getIds(7934682, 10762002);
		
			String times;
			
			// Bound once for the whole loop, because insertText never touches columns 1–3.
			insertStmt.bindLong(1, 7934682);
			
			while(cursor.moveToNext()){
				rowid = cursor.getLong(6);
				if(existing_rows.contains(rowid)) continue;
				
				year = cursor.getInt(0);
				month = cursor.getInt(1);
				day = cursor.getInt(2);
				int seconds = cursor.getInt(3);
				icon = cursor.getString(4);
				String program = cursor.getString(5);
				
				int date = BaseScreen.encodeDate(year, month, day);
				int ym = BaseScreen.monthKey(year, month);
				
				insertStmt.bindLong(2, rowIndex);
				insertStmt.bindLong(3, date);
				
				insertText(7976338, icon);
				insertText(7976282, program);
				insertText(8243058, "");
				insertText(8243069, "");
				insertText(10762002, rowid + "");
				
				times = seconds + "";
				insertText(20858748, times);
				
				// Only the day row is filed under the month key; the next row's bindLong(3, date)
				// restores the date.
				insertStmt.bindLong(3, ym);
				insertText(10879359, day + "");
				
				rowIndex++;
			}
			cursor.close();
		}
		mDb.close();
	}
	
	/**
	 * Inside one transaction, each list item (name, note, id) gets a sort row, cycle and time
	 * values, section flags, then either per-section options or a per-cycle grid, a type-6 value
	 * and copied texts. Plus and "my" records, images and cache cleanup follow. An exception skips
	 * commit() and setRound2.
	 */
	private void migrateWorkouts(){
		if(QuarotiaDatabase.isNew(14738634)){
			QuarotiaDatabase.legacyMode = false;
			
			try{
				ListLiteHelper slh = new ListLiteHelper();
				QuarotiaDatabase.beginTransaction();
				
				// Decreases for each item, so the first item listed gets the largest sort value.
				int order = Integer.MAX_VALUE;
				
				Cursor cr = slh.listItems();
				
				{
					SQLiteStatement ps;
					
					ps = QuarotiaDatabase.compile("delete from t where t=1 and k=?");
					int[] builtins = new int[]{ };
					for(int i = 0; i < builtins.length; i++){
						ps.bindLong(1, builtins[i]);
						ps.executeUpdateDelete();
					}
					ps.close();
					
					QuarotiaDatabase.deleteType(14533787);
				}
				
				if(cr != null){
					
					int remainingTime;
					int cycles;
					int _id;
					
					int i, n, ix;
					int s, j;
					int tt;
					
					int[] ees = dd;
					
					String note;
					String nm;
					
					while(cr.moveToNext()){
						nm = cr.getString(0);
						note = cr.getString(1);
						// Assigning _set here points every later lookup for this item at its id.
						_set = _id = cr.getInt(2);
						
						// Sort number
						
						insertStmt.bindLong(1, 14533787);
						// Sort row: column 1 = 14533787, column 2 = id, column 3 = order; the note
						// and name rows that follow share these bindings.
						insertStmt.bindLong(3, order);
						insertStmt.bindLong(2, _id);
						
						insertText(14533864, note);
						insertText(20743330, nm);
						
						order--;
						
						s = 1;
						// From here on, column 1 = 1 and column 2 = the item id for every row of
						// this item; only columns 3–5 change.
						insertStmt.bindLong(1, s);
						insertStmt.bindLong(2, _id);
						
						//migrate cycles
						textValue = QuarotiaDatabase.queryValue(4, 0, _id, 1, "1");
						// Stored as "1" when missing and written only when it differs. A
						// non-numeric value throws and aborts the whole migration through the
						// outer catch.
						cycles = Integer.parseInt(textValue);
						if(!textValue.equals("1")){
							insertRecordValue(4);
						}
						
						// Defaults to 8 items per cycle; only a non-default value is written.
						textValue = QuarotiaDatabase.queryValue(3, 0, _id, 1, "8");
						if(!textValue.equals("8")){
							insertRecordValue(3);
							remainingTime = Integer.parseInt(textValue);
						} else{
							remainingTime = 8;
						}
						
						i = 0; n = ees.length; ix = -1;
						
						// Example: tt = 1 maps to ix = 2, and readFlag queries t = 0x02020000.
						// Flag 1 writes an empty 15249179 marker at index tt; otherwise a
						// non-empty stored value is copied.
						for(; i < n; i++){
							
							//migrate options of sections and section settings
							
							tt = ees[i];
							switch(tt){
							case 0:
								ix = 1;
								break;
							case 1:
								ix = 2;
								break;
							case 2:
								ix = 3;
								break;
							case 5:ix=5;break;
							}
							
							insertStmt.bindLong(3, tt);
							
							j = readFlag(_id, ix);
							if(j == 1){
								insertValue(15249179, tt, "");
							} else{
							
								textValue = QuarotiaDatabase.queryValue(tt, 0, _id, 1, "");
								if(!textValue.equals("")){
									insertRecordValue(tt);
								}
							}
						}
						
						{
							{
								// Marker lookup by workout name; its result decides which of the
								// two branches below runs.
								Cursor cursor2 = cacheDb.rawQueryWithFactory(null, "select rowid from t where k=1470673470260 and s=?", new String[]{ String.valueOf(nm) }, null, null);
								hasRows = cursor2.moveToNext();
								cursor2.close();
							}
							
							// Copied as type 35541138 at index 0, only when present.
							textValue = QuarotiaDatabase.queryValue(29934783, 0, _id, 1, null);
							if(textValue != null){
								insertValue(35541138, 0, textValue);
							}
							
							if(!hasRows){
								
								s = 0;
								j = -1;
								
								for(; s < 4; s++){
									
									//migrate options of sections and section settings
									
									int ss = dd[s];										
									switch(ss){
									case 0:
										j = 1;
										break;
									case 1:
										j = 2;
										break;
									case 2:
										j = 3;
										break;
									case 5:j=5;break;
									}
									
									insertStmt.bindLong(3, ss);
									
									try{
										
										// Example key 0x02010300: bits 24–31 give 2 % 10 = 2, so
										// the 15541021 rows are written. The active byte (bits
										// 8–15) is 3, so 15835064 gets bits 16–23, which is "1".
										loadByType(j);
										
										long r = key;
										
										if(r != -1){
											
											final int type = (int)((r >> 24) & 0xff) % 10;
											
											// Type 5 skips the section entirely, writing no rows
											// for it.
											if(type == 5){
												continue;
											}
											
											String w = value;
											
											boolean changed = false;
											
											if(w != null){
												changed = true;
												insertStmt.bindLong(4, 15733498);
												insertStmt.bindString(5, "1");
												insertStmt.executeInsert();
												
												insertStmt.bindLong(4, 15732438);
												insertStmt.bindString(5, w);
												insertStmt.executeInsert();
											}
											
											if(type != 1){
												changed = true;
												insertStmt.bindLong(4, 15541021);
												insertStmt.bindString(5, "1");
												insertStmt.executeInsert();
												
												insertStmt.bindLong(4, 15560260);
												// Sections 1 and 2 get ex_2 and the others ex_4.
												// Unlike packBytesRow, an inactive key stores ""
												// here and an active one the bare byte.
												insertStmt.bindString(5, (ss == 1 || ss == 2) ? ex_2 : ex_4);
												insertStmt.executeInsert();
											}
											
											if(changed){
												insertStmt.bindLong(4, 15835064);
												int active = (int)((r >> 8) & 0xff);
												insertStmt.bindString(5, active == 0 ? "" : ("" + (int)((r >> 16) & 0xff)));
												insertStmt.executeInsert();
											
												insertStmt.bindLong(4, 15471638);
												insertStmt.bindString(5, "1");
												insertStmt.executeInsert();
											}
										}
									} catch(Exception e2){
										ErrorLogger.log(e2);
									}
								}
								
							} else{
								
								// Grid path: one row group per cycle and per item within the
								// cycle.
								int x_cycles = cycles;
								int y_set = remainingTime;
								
								insertValue(9123860, 0, "");
								
								//find possible set setting values and put them into the table
								
								final int[] pp = new int[x_cycles + 1];
								// Indexed by cycle number from 1, index 0 unused; cycles = 3 gives
								// four entries, each starting at remainingTime.
								Arrays.fill(pp, y_set);
								
								final boolean[] nats = new boolean[x_cycles + 1];
								// True means no 1471272917789 row was seen for that cycle, so the
								// cycle loop writes an empty filler.
								Arrays.fill(nats, true);
								
								// section defaults, used when a cell has no own row
								
								loadByKey(1, 0x01010000);
								// Each loadByKey overwrites key and value, so the pair is copied
								// at once.
								k3 = key;
								v3 = value;
								
								loadByKey(2, 0x01020000);
								k5 = key;
								v5 = value;
								
								{
									loadByKey(3, 0x01030000);
									k2 = key;
									v2 = value;
								}
								
								loadByKey(5, 0x01050000);
								k6 = key;
								v6 = value;
								
								{
									 
									{
									
										Cursor cursor = cacheDb.rawQueryWithFactory(null, "select k, v, c, i from t where s=? order by i and c", new String[]{ String.valueOf(nm) }, null, null);
										
										while(cursor.moveToNext()){
											long kk = cursor.getLong(0);
											int idx = cursor.getInt(3);
											int yy = cursor.getInt(2);
											
											textValue = cursor.getString(1);
											
											// Example: insertIndexedValue(2, idx = 3, yy = 4)
											// stores at 100000 * 3 + 100000000 + 4 * 100 + 2 =
											// 100300402.
											if(kk == 1470669683157L){
												insertIndexedValue(1, idx, yy);
											} else if(kk == 1470669784443L){
												insertIndexedValue(2, idx, yy);
											} else if(kk == 1470744000032L){
												insertIndexedValue(3, idx, 1);
												// Sets the item count for that cycle, which bounds
												// the inner loop below; indexes beyond cycles are
												// ignored.
												if(idx < pp.length) pp[idx] = Integer.parseInt(textValue);
											} else if(kk == 1470669549595L){
												insertValue(16558534, QuarotiaDatabase.packKey(3, idx, yy, true), textValue);
											} else if(kk == 1471272917789L && textValue != null){
												int kl;
												// idx > 1 also writes the section-5 key and idx == 1
												// also writes packKey(0, 0, 1); every idx writes
												// packKey(0, idx, 1).
												if(idx > 1){
													kl = QuarotiaDatabase.packKey(5, idx, 1, true);
													insertValue(9142046, kl, textValue);
												} else if(idx == 1){
													insertValue(9142046, QuarotiaDatabase.packKey(0, 0, 1, true), textValue);
												}
												insertValue(9142046, QuarotiaDatabase.packKey(0, idx, 1, true), textValue);
												
												if(idx < pp.length) nats[idx] = false;
											}
										}
										
										cursor.close();
									}
									
									for(i = 1; i <= x_cycles; i++){
										
										// fill section with empty value if needed
										
										if(i > 1 && i < nats.length && nats[i]){
											insertValue(9142046, QuarotiaDatabase.packKey(0, i, 1, true), "");
										}
										
										int ty = i < pp.length ? pp[i] : y_set;
										
										idx1 = QuarotiaDatabase.getIntValue(0, i, _id, 9, 0);
										
										s = QuarotiaDatabase.packKey(0, i, 1, true);
										
										// For i > 1, insertEmpty rebinds only column 3, so it
										// repeats the 15249179 empty row just written at the
										// section-5 key.
										if(QuarotiaDatabase.getWorkCount(i, 1, 1, true) == 1){
											insertValue(15249179, s, ""); 
											if(i > 1){
												int xx = QuarotiaDatabase.packKey(5, i, 1, true);
												insertEmpty(xx);
											}
										}
										
										{
											packBytesRow(idx1, 1, s, 1, ex_4);
											if(i > 1){
												// Example: i = 2 gives 100000101 + 200000 + 4 =
												// 100200105.
												packBytesRow(idx1, 1, 100000101 + 100000 * i + 4, 5, ex_4);
											}
										}
										
										{
											textValue = QuarotiaDatabase.queryValue(1, i, _id, 0x03020001, null);
											
											// A missing value counts as 0.
											y_cycle = textValue == null ? 0 : Integer.parseInt(textValue);

											textValue = QuarotiaDatabase.queryValue(1, i, _id, 0x03030001, null);
											z_cycle = textValue == null ? 0 : Integer.parseInt(textValue);
										}
										
										int x;
										
										for(x = 1; x <= ty; x++){
											
											int time = x * 100;
											
											// index within this set, and the same index without a set part
											int setBase = 100000 * i + 100000000 + time;
											// Example: i = 2, x = 3 gives setBase 100200300, slots
											// 100200301 and 100200302; sharedBase 100000300 gives
											// slots 100000301 and 100000302.
											int sharedBase = time + 100000000;
											
											int firstSlot = setBase + 1;
											insertStmt.bindLong(3, firstSlot);
											if(hasFlag(y_cycle, x, 0x02020001)){
												insertValue(15249179, firstSlot, "");
											}
											packBytesRow(idx1, x, firstSlot, 2, ex_2);
											// When idx1 is 0, the same options are also written at
											// the slot without a set part.
											if(idx1 == 0){
												packBytesRow(idx1, x, sharedBase + 1, 2, ex_2);
											}
											
											int secondSlot = setBase + 2;
											insertStmt.bindLong(3, secondSlot);
											if(hasFlag(z_cycle, x, 0x02030001)){
												insertValue(15249179, secondSlot, "");
											}
											packBytesRow(idx1, x, secondSlot, 3, ex_2);
											if(idx1 == 0){
												packBytesRow(idx1, x, sharedBase + 2, 3, ex_2);
											}
										}
									}
									
								}
								
							}
							
							textValue = QuarotiaDatabase.queryValue(6, 0, _id, 1, null);
							if(textValue != null){
								int flag = readFlag(_id, 6);
								// Rows are written when the flag is set or the value is not "0",
								// at both index 6 and 100000006.
								if(flag == 1 || !textValue.equals("0")){
									insertStmt.bindLong(4, 15378073);
									insertStmt.bindString(5, "1");
									insertStmt.bindLong(3, 6);
									insertStmt.executeInsert();
									
									insertStmt.bindLong(3, 100000006);
									insertStmt.executeInsert();
									
									if(flag == 1){
										insertStmt.bindLong(4, 15249179);
										insertStmt.bindString(5, "1");
										insertStmt.bindLong(3, 6);
										insertStmt.executeInsert();
										
										insertStmt.bindLong(3, 100000006);
										insertStmt.executeInsert();
									} else{
										insertStmt.bindLong(4, 9142046);
										insertStmt.bindString(5, textValue);
										insertStmt.bindLong(3, 6);
										insertStmt.executeInsert();
										
										insertStmt.bindLong(3, 100000006);
										insertStmt.executeInsert();
									}
								}
								// With no own row, param4 = 6 reaches loadByType(6), which queries
								// t = makeFlag(0, 0, 6, 1) = 0x01060000.
								packBytesRow(0, 0, QuarotiaDatabase.packKey(6, 0, 0, false), 6, "");
							}
							
							{
							
								// Copies each matching non-null text to type 29450734 at its i.
								// Columns 1 and 2 are rebound explicitly to the same item values.
								Cursor cursor2 = cacheDb.rawQueryWithFactory(null, "select v, i from t where k='1471005156600' and s=? and c='0'", new String[]{ String.valueOf(nm) }, null, null);
								
								while(cursor2.moveToNext()){
									String txt = cursor2.getString(0);
									int id = cursor2.getInt(1);
									if(txt != null){
										insertStmt.bindLong(4, 29450734);
										insertStmt.bindLong(3, id);
										insertStmt.bindLong(2, _id);
										insertStmt.bindLong(1, 1);
										
										insertStmt.bindString(5, txt);
										insertStmt.executeInsert();
									}
								}
								
								cursor2.close();
							}
						}
					}
					cr.close();
				}
				
				slh.close();
				
				// Runs after all items, inside the same transaction, so its rows commit together
				// with theirs.
				migratePlusRecords();
				
				if(migrateImages) migrateImages();
				
				CacheCleaner.clean(cacheDb);
				QuarotiaDatabase.commit();
				
				// Reached only after commit() returns without throwing.
				QuarotiaDatabase.setRound2(14738634);
				
			} catch(Exception e){
				ErrorLogger.log(e);
			} finally{
				// Runs on both paths, so the transaction is always ended.
				QuarotiaDatabase.endTransaction();
			}
		}
	}
	
	/**
	 * Null content writes nothing; columns 1 and 2 come from the caller's earlier bindings.
	 */
	private void insertValue(int table, int index, String content){
		if(content != null){
			insertStmt.bindLong(4, table);
			insertStmt.bindLong(3, index);
			insertStmt.bindString(5, content);
			insertStmt.executeInsert();
		}
	}
	
	/**
	 * Null is stored as "", so every call inserts a row; column 3 is left as bound.
	 */
	private void insertText(int table, String content){
		insertStmt.bindLong(4, table);
		insertStmt.bindString(5, content == null ? "" : content);
		insertStmt.executeInsert();
	}
	/**
	 * Only column 3 is rebound, so the row repeats the table and content of the previous insert.
	 */
	private void insertEmpty(int index){
		insertStmt.bindLong(3, index);
		insertStmt.executeInsert();
	}
	
	/**
	 * Reads the textValue field, so callers assign it first; null writes nothing.
	 */
	private void insertRecordValue(int index){
		if(textValue != null){
			insertStmt.bindLong(4, 9142046);
			insertStmt.bindLong(3, index);
			insertStmt.bindString(5, textValue);
			insertStmt.executeInsert();
		}
	}
	
	/**
	 * Packs set, cycle and index into one number; values stay distinct only while index < 100 and
	 * icycle < 1000.
	 */
	private void insertIndexedValue(int index, int iset, int icycle){
		if(textValue != null){
			insertStmt.bindLong(4, 9142046);
			insertStmt.bindLong(3, 100000 * iset + 100000000 + icycle * 100 + index);
			insertStmt.bindString(5, textValue);
			insertStmt.executeInsert();
		}
	}
	
	/**
	 * True only when unlocked and the first matching row's k equals 1; uses _set as the workout
	 * id.
	 */
	private boolean hasFlag(int y_cycle, int x, int makeFlag){
		boolean condValue = false;
		if(unlocked){
			Cursor cr = db.rawQueryWithFactory(null, "select k, v from t where i=" + _set + " and k2=" + (y_cycle + x * 1000) + " and t=" + makeFlag, null, null, null);
			int val = 0;
			if(cr.moveToNext()){
				val = cr.getInt(0);
			}
			cr.close();
			if(val == 1){
				condValue = true;
			}
		}
		return condValue;
	}
	
	/**
	 * Packs four bytes, type lowest and item highest; any argument outside 0–255 contributes
	 * nothing. Example: makeFlag(0, 0, 6, 2) = 0x02060000.
	 */
	private static int makeFlag(final int type, final int value, final int vertical, final int item){
		int ret = 0;
		int vv = 0;
		vv = type;
		if(vv >= 0 && vv <= 255){
			ret |= vv << 0;
		}
		vv = value;
		if(vv >= 0 && vv <= 255){
			ret |= vv << 8;
		}
		vv = vertical;
		if(vv >= 0 && vv <= 255){
			ret |= vv << 16;
		}
		vv = item;
		if(vv >= 0 && vv <= 255){
			ret |= vv << 24;
		}
		return ret;
	}
	
	/**
	 * Chooses one replacement for every '^' from the label's ends: a leading '^' takes precedence,
	 * so "a^b" becomes "a|^|b" and "^a" becomes "^|a".
	 */
	private static String decodeKey(int key){
		String s = QuarotiaDatabase.getLabel(key);
		return s.replace("^", (s.startsWith("^") ? "^|" : (s.endsWith("^") ? "|^" : "|^|")));
	}
	
	private static File getDirectory(String folder){
		// Context.getDir creates the private directory when it does not exist.
		return BaseScreen.activity.getDir(folder, 0);
	}
	
	/**
	 * Only with storage permission, a background thread copies two folders, each guarded by a
	 * preference flag that defaults to true. copyFiles clears the flag in the shared editor, and
	 * apply() saves both changes at once. A non-null screen gets onEvent on the main thread when
	 * anything was copied.
	 */
	public static void startMigration(final BaseScreen screen){
		try{
			if(PermissionUtil.hasStoragePermissions()){
				new Thread(){
					@Override
					public void run(){
						try{
							int count = 0;
							SharedPreferences sp = BaseScreen.activity.getSharedPreferences("migrate_2022", 0);
							SharedPreferences.Editor e = sp.edit();
							String key;
							// Same text as key + "" in copyFiles, so the flag read here is the one
							// cleared there.
							key = "35773075";
							if(sp.getBoolean(key, true)){
								count += copyFiles(BaseScreen.getPicturesDirectory(), BaseScreen.getPhotosDirectory(), 35773075, e);
							}
							key = "35773624";
							if(sp.getBoolean(key, true)){
								count += copyFiles(BaseScreen.getDefaultIconsDir(), BaseScreen.getIconsDirectory(), 35773624, e);
							}
							
							{
								e.apply();
								if(screen != null && count > 0){
									Handler handler = new Handler(Looper.getMainLooper());
									
									handler.post(new Runnable(){
										@Override
										public void run(){
											screen.onEvent(465363);
										}
									});
								}
							}
						} catch(Exception e){
							ErrorLogger.log(e);
						}
					}
				}.start();
			}
		} catch(Exception e){
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * Returns the number of files copied. Names already at the destination are skipped, so a rerun
	 * never overwrites them. The flag is cleared once the listing is processed, even if single
	 * copies failed, but not when the source is missing or the destination cannot be created.
	 */
	private static int copyFiles(File source, File destination, int key, SharedPreferences.Editor e){
		int count = 0;
		try{
			if(!PermissionUtil.hasStoragePermissions()) return count;
			
			if(!source.exists()) return count;
			
			if(!destination.exists()) destination.mkdirs();
			
			if(!destination.exists()) return count;
			
			final File[] grass = source.listFiles();
			
			if(grass != null){
				for(File bird: grass){
					// skip files that already exist at the destination
					final File chimk = new File(destination, bird.getName());
					if(chimk.exists()){
						continue;
					}
					
					FileChannel dst = null, src = null;
					try{
						dst = new FileOutputStream(chimk).getChannel();
						src = new FileInputStream(bird).getChannel();
						src.transferTo(0, src.size(), dst);
						src.close();
						count++;
					} catch(Exception e2){
						ErrorLogger.log(e2);
					} finally{
						try{
							if(src != null) src.close();
							if(dst != null) dst.close();
						} catch(Exception e2){
							ErrorLogger.log(e2);
						}
					}
				}
			}
			e.putBoolean(key + "", false);
		} catch(Exception e2){
			ErrorLogger.log(e2);
		}
		return count;
	}
	
	/**
	 * Null becomes "", so callers can test isEmpty directly.
	 */
	private static String readTrimmedString(Cursor cr, int index){
		String s = cr.getString(index);
		return s == null ? "" : s.trim();
	}
	
	/**
	 * Field initializers run first: the cache is created, unlocked is read and both labels are
	 * decoded. The insert compiled here is closed only by close().
	 */
	public WorkoutMigrator(){
		db = QuarotiaDatabase.getDatabase();
		insertStmt = QuarotiaDatabase.compileInsert();
		cacheDb = cache.getDatabase();
	}
	
	/**
	 * Looks up the item's own row, falls back to the section defaults, then writes option rows at
	 * column 3 = param3. Example: param1 = 0, param2 = 3, param4 = 2 queries k2 = 2 | 3 << 16 =
	 * 196610 and t = 0x01020001.
	 */
	private void packBytesRow(int param1, int param2, int param3, int param4, String param5){
		try{
			key = -1;
			value = null;
			
			Cursor cr = db.rawQueryWithFactory(null, "select k, v from t where i=" + _set + " and k2=" + (param4 | (param1 << 8) | (param2 << 16)) + " and t=" + (1 | (param4 << 16) | (0x1000000)), null, null, null);
			if(cr.moveToNext()){
				key = cr.getLong(0);
				value = cr.getString(1);
			}
			cr.close();
			
			// no own row: fall back to the section defaults
			if(key == -1){
				switch(param4){
				case 1:
					key = k3;
					value = v3;
					break;
				case 2:
					key = k5;
					value = v5;
					break;
				case 3:
					key = k2;
					value = v2;
					break;
				case 5:
					key = k6;
					value = v6;
					break;
				default:
					loadByType(param4);
				}
			}
			
			if(key != -1){
				
				// Same type rule as the section loop: bits 24–31, mod 10.
				final int type = (int)((key >> 24) & 0xff) % 10;
				
				boolean changed = false;
				
				insertStmt.bindLong(3, param3);
				
				// Type 5 suppresses only the value rows; since 5 is not 1, the 15541021 rows are
				// still written.
				if(type != 5 && value != null){
					changed = true;
					insertStmt.bindLong(4, 15733498);
					insertStmt.bindString(5, "1");
					insertStmt.executeInsert();
					
					insertStmt.bindLong(4, 15732438);
					insertStmt.bindString(5, value);
					insertStmt.executeInsert();
				}
				
				if(type != 1){
					changed = true;
					insertStmt.bindLong(4, 15541021);
					insertStmt.bindString(5, "1");
					insertStmt.executeInsert();
					
					insertStmt.bindLong(4, 15560260);
					insertStmt.bindString(5, param5);
					insertStmt.executeInsert();
				}
				
				if(changed){
					insertStmt.bindLong(4, 15835064);
					int active = (int)((key >> 8) & 0xff);
					// Unlike the section loop, an inactive key stores "0" and an active one "-"
					// followed by bits 16–23.
					insertStmt.bindString(5, active == 0 ? "0" : ("-" + (int)((key >> 16) & 0xff)));
					insertStmt.executeInsert();
				
					insertStmt.bindLong(4, 15471638);
					insertStmt.bindString(5, "1");
					insertStmt.executeInsert();
				}
			}
			
		} catch(Exception e){
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * Types 1, 2, 3 and 5 use fixed t values; any other type uses makeFlag(0, 0, type, 1). k2 is
	 * the type itself.
	 */
	private void loadByType(int type){
		key = -1;
		value = null;
		
		try{
			int d=0;int t = type;
			
			switch(t){
			case 3:
				d = 0x01030000;
				break;
			case 1:
				d = 0x01010000;
				break;
			case 5:
				d = 0x01050000;
				break;
			case 2:
				d = 0x01020000;
				break;
			default:
				d = makeFlag(d, d, t, 1);
			}
			
			Cursor cr = db.rawQueryWithFactory(null, "select k, v from t where i=" + _set + " and k2=" + t + " and t=" + d, null, null, null);
			if(cr != null){
				if(cr.moveToNext()){
					key = cr.getLong(0);
					value = cr.getString(1);
				}
				cr.close();
			}
		} catch(Exception e){
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * Direct lookup with caller-given k2 and t; leaves key = -1 and value = null when no row
	 * matches.
	 */
	private void loadByKey(int kk, int type){
		key = -1;
		value = null;
		
		try{
			Cursor cr = db.rawQueryWithFactory(null, "select k, v from t where i=" + _set + " and k2=" + kk + " and t=" + type, null, null, null);
			if(cr != null){
				if(cr.moveToNext()){
					key = cr.getLong(0);
					value = cr.getString(1);
				}
				cr.close();
			}
		} catch(Exception e){
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * Returns 0 when locked, when no row matches, or when the query throws. Other types use
	 * makeFlag(0, 0, type, 2), so type 0 queries t = 0x02000000.
	 */
	private int readFlag(int set, int type){
		int r = 0;
		if(unlocked){
			int d=0;int t = type;
			
			switch(t){
			case 3:
				d = 0x02030000;
				break;
			case 1:
				d = 0x02010000;
				break;
			case 5:
				d = 0x02050000;
				break;
			case 6:
				d = 0x02060000;
				break;
			case 2:
				d = 0x02020000;
				break;
			default:
				d = makeFlag(d, d, t, 2);
			}
			
			try{
				Cursor cr = db.rawQueryWithFactory(null, "select k from t where i=" + set + " and k2=0 and t=" + d, null, null, null);
				if(cr != null){
					if(cr.moveToNext()){
						r = cr.getInt(0);
					}
					cr.close();
				}
			} catch(Exception e){
				ErrorLogger.log(e);
			}
		}
		return r;
	}
	
	public void close(){
		try{
			// The migration runs first because it still needs the cache and the insert statement
			// that are closed next.
			migrateWorkouts();
			cache.close();
			insertStmt.close();
		} catch(Exception e){
			ErrorLogger.log(e);
		}
	}
	/**
	 * Defaults to true, so runMigration includes images; only runMigrationForced changes it.
	 */
	private boolean migrateImages = true;
}
