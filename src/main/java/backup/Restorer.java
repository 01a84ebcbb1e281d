/*
 * Restores a zipped backup in BackupWriter's text format. pickRestoreFile opens the system
 * open-document picker, and restoreFrom, given the chosen uri, has unzipBackup extract each entry
 * into the app's backup folder and pass it to importFile. importFile reads line by line: a header
 * line picks the target database through openDatabase and builds an insert prefix, and each
 * following row line is inserted with bound values. The database and helper fields carry the
 * current target between header lines, and each new header closes the previous target unless it is
 * one of the shared databases.
 */
package backup;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import com.zenmelin.workout.quarotia.QuarotiaDatabase;
import com.zenmelin.workout.quarotia.BaseScreen;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.calendar2.DailyDatabase;
import app.calendar2.DailyDetailDatabase;
import app.calendar2.JournalDatabase;
import app.dialogs.BackupRestoreOldScreen;
import app.music2.MusicPlaylistDatabase;
import app.music2.PlaylistDatabase;
import app.ui2.CacheDatabase;
import app.ui2.ConfigDatabase;
import app.ui2.ErrorLogger;
import app.voice.VoiceDatabase;
import app.weight.WeightDbHelper;
import app.valuestore.NewLiteStore;
import app.list2.ListLiteHelper;

public class Restorer
{
	/**
	 * Set while the open-document picker is showing and cleared when restoreFrom starts.
	 */
	public static boolean pickingRestore;

	/**
	 * The current target and the helper that opened it, or null for shared databases. Both are
	 * replaced at each header line.
	 */
	private SQLiteDatabase database = null;
	private SQLiteOpenHelper helper = null;


	/**
	 * Maps a backup key to a writable database. The helper field is reset so that only helpers
	 * opened here are closed later. Unknown keys return null, so their rows are skipped.
	 */
	private SQLiteDatabase openDatabase(String tableName)
	{
		try
		{
			helper = null;

			if (tableName.equals("Data"))
			{
				// Shared databases are returned without a helper, so importFile does not close
				// them.
				return QuarotiaDatabase.getDatabase();
			}
			else if (tableName.equals("ListLite"))
			{
				helper = new ListLiteHelper();
			}
			else if (tableName.equals("KSVLite"))
			{
				helper = new CacheDatabase();
				return helper.getWritableDatabase();
			}
			else if (tableName.equals("DailyLitePlus"))
			{
				helper = new DailyDetailDatabase(BaseScreen.activity);
			}
			else if (tableName.equals("DailyLite"))
			{
				helper = new DailyDatabase(BaseScreen.activity);
			}
			else if (tableName.equals("NewLite"))
			{
				return NewLiteStore.getInstance(BaseScreen.activity).getWritableDatabase();
			}
			else if (tableName.equals("KVLite"))
			{
				helper = new ConfigDatabase();
			}
			else if (tableName.equals("RecordLite"))
			{
				helper = new JournalDatabase(BaseScreen.activity);
			}
			else if (tableName.equals("WeightLite"))
			{
				helper = new WeightDbHelper();
			}
			else if (tableName.equals("PlaylistLite"))
			{
				helper = new PlaylistDatabase();
			}
			else if (tableName.equals("MusicPlaylistLite"))
			{
				helper = new MusicPlaylistDatabase();
			}
			else if (tableName.equals("VoiceLite"))
			{
				helper = new VoiceDatabase();
			}
			else if (tableName.equals("FatLite"))
			{
				helper = new weight3.WeightDbHelper();
			}

			if (helper != null)
			{
				return helper.getWritableDatabase();
			}
		}
		catch (Exception x) { ErrorLogger.log(x); }

		return null;
	}

	private void importFile(File targetFile)
	{
		try
		{

			FileInputStream targetStream = new FileInputStream(targetFile);
			BufferedReader reader = new BufferedReader( new InputStreamReader(targetStream, StandardCharsets.UTF_8));

			String line;
			String table = "";

			String[] columnTokens;
			List<String> columns = new ArrayList<>();

			int columnCount = 0;
			String insertQuery = "";
			ContentValues cv = new ContentValues();

			boolean normalizedContinue = false;

			while ((line = reader.readLine()) != null)
			{
				// After trimming, blank lines are skipped and never count as rows.
				line = line.trim();

				if (line.isEmpty())
				{
					continue;
				}

				// ^!
				if (line.startsWith("^!"))
				{
					// Tokens are ["^!Key", table, col1, col2, ...]. Without a limit, trailing
					// empty tokens are dropped.
					columnTokens = line.split("\\^\\{");

					// At this point table still holds the previous key, so this check must run
					// before the assignment below updates it.
					if ((database != null) && !table.equals("Data") && !table.equals("NewLite"))
					{
						database.close();
						if (helper != null)
							helper.close();
					}

					database = openDatabase(columnTokens[0].replace("^!", ""));
					table = columnTokens[0].replace("^!", "");

					// A header with no column names turns row handling off until the next header.
					if (columnTokens.length > 2)
					{
						insertQuery = buildInsertPrefix(columnTokens);
						normalizedContinue = insertQuery != null;

						columns.clear();
						cv.clear();

						// For "^!WeightLite^{weight^{id^{kg" there are 4 tokens, so columnCount is
						// 2 and columns is [id, kg].
						columnCount = columnTokens.length - 2;
						for (int i = 2; i < columnTokens.length; i++)
						{
							columns.add(columnTokens[i]);
						}
					}
					else
					{
						normalizedContinue = false;
					}
				}
				else if (normalizedContinue)
				{
					// The -1 limit keeps trailing empty values. "5^{" yields ["5", ""] and still
					// matches a count of 2; without it the row would be skipped.
					columnTokens = line.split("\\^\\{", -1);
					// Rows whose value count differs from the header's column count are skipped.
					if (columnTokens.length == columnCount)
					{
						for (int i=0; i < columnCount; i++)
						{
							cv.put(columns.get(i), columnTokens[i]);
						}

						// values are bound to placeholders so quotes in the data stay intact
						String s = insertQuery +"?";
						// One "?" plus ",?" for each further token gives exactly
						// columnTokens.length placeholders. Two values give "... VALUES (?,?);".
						for (int i=1; i < columnTokens.length; i++)
						{
							s += ",?";
						}
						s += ");";

						try
						{
							if (database != null)
							{
								// rows with this marker are only inserted when no matching row exists
								if ((insertQuery + TextUtils.join("','", columnTokens)).contains("14533787"))
								{
									// continue moves to the next line, so a row already present is
									// not inserted.
									if (!isUniqueRow(columns, columnTokens)) continue;
								 	database.execSQL(s, columnTokens);
								}
								else
									database.execSQL(s, columnTokens);
							}
						}
						catch (Exception e) { ErrorLogger.log(e); }
					}
				}

			}
		}
		catch (Exception x) { ErrorLogger.log(x); }
	}

	/**
	 * Matches every column except k2, using quoted names and bound values, and counts matching
	 * rows in table t of the current database. It returns true when the count is 0, when the sizes
	 * differ, when no column is left, or when the query fails. Columns [k1, k2, v] give "\"k1\"=?
	 * and \"v\"=?".
	 */
	private boolean isUniqueRow(List<String> columns, String[] columnTokens)
	{
		boolean unique = true;

		try
		{
			if (columns.size() != columnTokens.length) return unique;

			String check = null;
			String col;
			List<String> args = new ArrayList<>();

			for (int i=0; i<columnTokens.length; i++)
			{
				col = columns.get(i);

				if (col.equals("k2")) continue;

				if (check == null)
				{
					check = quoteIdentifier(col) +"=?";
				}
				else
				{
					check += " and "+ quoteIdentifier(col) +"=?";
				}
				args.add(columnTokens[i]);
			}

			if (check == null || database == null) return unique;

			Cursor cur = database.rawQueryWithFactory(
				null,
				"select count(rowid) from t where "+ check, args.toArray(new String[0]), null, null);

			if (cur != null)
			{
				if (cur.moveToNext())
				{
					unique = cur.getInt(0) == 0;
				}
				cur.close();
			}
		}
		catch (Exception x) { ErrorLogger.log(x); }

		return unique;
	}

	/**
	 Extracts the backup zip into the backup folder and imports each extracted file
	 @param uriSource - file to extract
	 */
	private void unzipBackup(Uri uriSource)
	{
		try
		{
			ZipInputStream zis = new ZipInputStream(new BufferedInputStream(
				BaseScreen.activity.getContentResolver().openInputStream(uriSource)));

			File zipDir = new File(BaseScreen.activity.getFilesDir(), "backup2024");

			ZipEntry zipFile;

			byte[] buffer = new byte[1024];
			int numRead = 0;

			final String zipPath = zipDir.getCanonicalPath();

			while ((zipFile = zis.getNextEntry()) != null)
			{
				File target = new File(zipDir, zipFile.getName());

				// Entries whose canonical path falls outside the folder, such as names with "..",
				// are skipped.
				if (!target.getCanonicalPath().startsWith(zipPath)) continue;

				File directory = target.getParentFile();
				if ((directory != null) && !directory.isDirectory()) directory.mkdirs();

				// With append false, an existing file of the same name is truncated.
				FileOutputStream fos = new FileOutputStream(target, false);
				BufferedOutputStream bos = new BufferedOutputStream(fos, 1024);

				try
				{
					while ((numRead = zis.read(buffer, 0, 1024)) != -1)
					{
						bos.write(buffer, 0, numRead);
					}

					// flush the buffer contents to our file and close the file
					zis.closeEntry();
					bos.flush();
					bos.close();
					fos.close();

					// Imported only after the streams are closed, so the whole entry is on disk
					// when it is read.
					importFile(target);
				}
				catch (Exception e) { ErrorLogger.log(e); }
			}

			zis.close();
		}
		catch (Exception x) { ErrorLogger.log(x); }
	}


	/**
	 Prepares "INSERT OR IGNORE..." query from -> ^!Key^{TableName^{ColumnName1^{ColumnName2^{etc.
	 @param columnTokens header line split into its parts
	 @return "INSERT..." query string
	 */
	private static String buildInsertPrefix(String[] columnTokens)
	{
		// ^!Key^{Table^{col1^{col2
		// 0      1      2     3

		String insertQuery = "INSERT OR IGNORE INTO "+ quoteIdentifier(columnTokens[1]) +" (";

		// For ["^!K", "t", "a", "b"] the result is INSERT OR IGNORE INTO "t" ("a","b") VALUES (;
		// importFile then adds the placeholders and the closing parenthesis.
		if (columnTokens.length-2 > 0)
		{
			insertQuery += quoteIdentifier(columnTokens[2]);

			for (int i = 3; i < columnTokens.length; i++)
			{
				// each column is separated by ","
				insertQuery += ","+ quoteIdentifier(columnTokens[i]);
			}

			insertQuery += ") VALUES (";
		}
		else
		{
			// no columns, IGNORE - mark prefix as null
			insertQuery = null;
		}

		return insertQuery;
	}

	/**
	 * Inner double quotes are doubled, so a"b becomes "a""b" and stays a single identifier.
	 */
	private static String quoteIdentifier(String name)
	{
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}



	// --------------------- RESTORE METHODS ----------------------------- //


	public static void pickRestoreFile()
	{
		try
		{
			pickingRestore = true;

			Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			i.addCategory(Intent.CATEGORY_OPENABLE);
			i.setType("application/zip");
			// The activity's result handling must match this request code and pass the returned
			// uri to restoreFrom.
			BaseScreen.activity.startActivityForResult(i, 53);
		}
		catch (Exception x) { ErrorLogger.log(x); }
	}

	/**
	 * Runs the whole restore synchronously on the calling thread, with the waiting indicator shown
	 * around it.
	 */
	public static void restoreFrom(Uri uriSource)
	{
		BackupRestoreOldScreen.setWaiting(true);

		try
		{
			pickingRestore = false;
			new Restorer().unzipBackup(uriSource);
		}
		catch (Exception x) { ErrorLogger.log(x); }

		BackupRestoreOldScreen.setWaiting(false);
	}

}
