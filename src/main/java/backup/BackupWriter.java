/*
 * Exports the app's SQLite tables into one text file and writes it as a zip to a document the user
 * picks. startBackup opens the system create-document picker, and backupToUri, given the chosen
 * uri, runs exportAll on a new writer. exportAll sets dataFile, clears it, and appends each
 * table's dump in a fixed order. zipDataFile then copies that file into a single zip entry. Each
 * table becomes a header line "^!" + key + separator + table name + separator-joined column names,
 * followed by one separator-joined line per row, which is the format Restorer parses.
 */
package backup;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.zenmelin.workout.quarotia.QuarotiaDatabase;
import com.zenmelin.workout.quarotia.BaseScreen;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.Calendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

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

public class BackupWriter
{
	/**
	 * Set while the create-document picker is open and cleared when backupToUri starts.
	 */
	public static boolean savingBackup;

	/**
	 * Set by exportAll before any dump; dumpTable appends to it and zipDataFile reads it, so
	 * neither works before exportAll has run.
	 */
	private File dataFile;

	/**
	 * Restorer splits lines on this same column separator and reads one row per line, so the two
	 * classes must agree on both values.
	 */
	private final String
		columnSeparator = "^{",
		rowSeparator = "\n";


	/**
	 * The whole table is built in memory and appended in one write. For key "Data", table "t" and
	 * columns id and v, the header is "^!Data^{t^{id^{v". Nothing is written when the table has no
	 * columns or the cursor is null.
	 */
	private void dumpTable(
		SQLiteDatabase database, String table, String tableKey)
	{
		try
		{
			String[] columnNames = getColumnNames(database, table);
			if ((columnNames == null) || (columnNames.length <= 0)) return;
			int columnCount = columnNames.length;

			StringBuilder logBuilder = new StringBuilder("^!");
			logBuilder.append(tableKey);
			logBuilder.append(columnSeparator);

			// name of the table
			logBuilder.append(table);

			// names of columns
			String colList = columnNames[0];

			logBuilder.append(columnSeparator);
			logBuilder.append(columnNames[0]);

			// colList is comma-joined for the select, while the header joins the same names with
			// the column separator, so both keep the same column order.
			for (int i=1; i<columnCount; i++)
			{
				colList += ","+ columnNames[i];
				logBuilder.append(columnSeparator);
				logBuilder.append(columnNames[i]);
			}
			logBuilder.append(rowSeparator);

			// read all rows
			Cursor cursor = database.rawQueryWithFactory(
				null, ("select "+ colList +" from "+ table), null, null, null);

			if (cursor == null)
			{
				return;
			}

			// Each row is written in the header's column order, so Restorer can pair values with
			// names by position.
			while ((cursor.moveToNext()))
			{
				// value1^{value2^{value3

				String col1 = cursor.getString(0);

				logBuilder.append(col1);

				for (int i = 1; i < columnCount; i++)
				{
					String col = cursor.getString(i);
					logBuilder.append(columnSeparator);
					logBuilder.append(col);
				}
				logBuilder.append(rowSeparator);
			}
			cursor.close();

			// save to file
			try
			{
				// Append mode places each table after the ones already dumped. exportAll deletes
				// the file first, so a previous export is not carried over.
				FileWriter logWriter = new FileWriter(dataFile, true);
				logWriter.append(logBuilder);

				logWriter.flush();
				logWriter.close();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		catch (Exception x) { ErrorLogger.log(x); }
	}

	/**
	 * Only helper-owned databases go through here, and the helper is closed after the dump. Shared
	 * databases are passed straight to dumpTable and left open.
	 */
	private void dumpHelper(SQLiteOpenHelper openHelper, String table, String tableKey)
	{
		try
		{
			SQLiteDatabase database = openHelper.getReadableDatabase();
			dumpTable(database, table, tableKey);
			openHelper.close();
		}
		catch (Exception x) { ErrorLogger.log(x); }
	}

	/**
	 @return list of column names of the table, or null if there are none
	 */
	private static String[] getColumnNames(SQLiteDatabase database, String table)
	{
		String[] columns = null;

		try
		{
			// A null projection returns every column; only the names are used and the cursor is
			// closed at once.
			Cursor cursor = database.query(table, null, null, null, null, null, null);
			if (cursor != null)
			{
				columns = cursor.getColumnNames();
				cursor.close();

				if (columns.length <= 0) columns = null;
			}
		}
		catch (Exception x) { ErrorLogger.log(x); }

		return columns;
	}

	// -------------------- BACKUP METHODS -------------------------------- //


	public final void exportAll(Uri uriDest)
	{
		try
		{
			// The same folder Restorer extracts into.
			File backupFolder = new File(BaseScreen.activity.getFilesDir(), "backup2024");

			if (!backupFolder.exists())
			{
				backupFolder.mkdir();
			}

			dataFile = new File(backupFolder, "data.txt");
			// Deleting first makes the appends below start from an empty file.
			if (dataFile.exists()) dataFile.delete();

			// Each table has its own try, so one failure does not stop later tables. This order is
			// also the order in which Restorer replays them.
			try { dumpTable(QuarotiaDatabase.getDatabase(), "t", "Data"); } catch (Exception x) { ErrorLogger.log(x); }
			try { dumpHelper(new ListLiteHelper(), "t", "ListLite"); } catch (Exception x) { ErrorLogger.log(x); }
			try { dumpHelper(new CacheDatabase(), "t", "KSVLite"); } catch (Exception x) { ErrorLogger.log(x); }
			try { dumpHelper(new DailyDetailDatabase(BaseScreen.activity), "plus", "DailyLitePlus"); } catch (Exception x) { ErrorLogger.log(x); }
			try { dumpHelper(new DailyDatabase(BaseScreen.activity), "my", "DailyLite"); } catch (Exception x) { ErrorLogger.log(x); }
			try { dumpTable(NewLiteStore.getInstance(BaseScreen.activity).getReadableDatabase(), "t", "NewLite"); } catch (Exception x) { ErrorLogger.log(x); }
			try { dumpHelper(new ConfigDatabase(), "conf", "KVLite"); } catch (Exception x) { ErrorLogger.log(x); }
			try { dumpHelper(new JournalDatabase(BaseScreen.activity), "myrecord", "RecordLite"); } catch (Exception x) { ErrorLogger.log(x); }
			try { dumpHelper(new WeightDbHelper(), "weight", "WeightLite"); } catch (Exception x) { ErrorLogger.log(x); }
			try { dumpHelper(new PlaylistDatabase(), "playlist", "PlaylistLite"); } catch (Exception x) { ErrorLogger.log(x); }
			try { dumpHelper(new MusicPlaylistDatabase(), "playlist", "MusicPlaylistLite"); } catch (Exception x) { ErrorLogger.log(x); }
			try { dumpHelper(new VoiceDatabase(), "voice", "VoiceLite"); } catch (Exception x) { ErrorLogger.log(x); }

			// A different WeightDbHelper class from the imported one, stored under its own key.
			try { dumpHelper(new weight3.WeightDbHelper(), "weight", "FatLite"); } catch (Exception x) { ErrorLogger.log(x); }

			zipDataFile(uriDest);
		}
		catch (Exception e) { ErrorLogger.log(e); }
	}

	private void zipDataFile(Uri uriDest)
	{
		try
		{
			ZipOutputStream out = new ZipOutputStream(
				BaseScreen.activity.getContentResolver().openOutputStream(uriDest));

			if ((dataFile != null) && dataFile.exists())
			{
				String path = dataFile.getAbsolutePath();

				int bufferSize = 2048;
				BufferedInputStream origin;
				byte[] buffer = new byte[bufferSize];

				FileInputStream fileIn = new FileInputStream(path);
				origin = new BufferedInputStream(fileIn, bufferSize);

				// The entry gets only the file name, so the zip holds a single flat entry.
				out.putNextEntry(new ZipEntry(getFileName(path)));

				int count;
				while ((count = origin.read(buffer, 0, bufferSize)) != -1)
				{
					out.write(buffer, 0, count);
				}
				// Closing the stream writes the zip's trailing directory.
				out.close();
			}
		}
		catch (Exception x) { ErrorLogger.log(x); }
	}

	/**
	 * For "/a/b/data.txt" the split gives ["", "a", "b", "data.txt"], and the last element is
	 * returned.
	 */
	private static String getFileName(String path)
	{
		String[] path2 = path.split("/");
		return path2[path2.length - 1];
	}


	// --------------------- BACKUP METHODS ---------------------------- //


	public static void startBackup()
	{
		try
		{
			savingBackup = true;
			Calendar c = Calendar.getInstance();
			// Calendar months are zero-based, hence the +1. The fields are concatenated without
			// separators or padding.
			String date = ("" + c.get(Calendar.YEAR) + (c.get(Calendar.MONTH) + 1) + c.get(Calendar.DAY_OF_MONTH) + "_" + c.get(Calendar.SECOND));

			Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("application/zip");
			intent.putExtra(Intent.EXTRA_TITLE, ("Quarotia Backup Method 2 " + date + ".zip"));

			// The activity's result handling must match this request code and pass the returned
			// uri to backupToUri.
			BaseScreen.activity.startActivityForResult(intent, 52);
		}
		catch (Exception x) { ErrorLogger.log(x); }
	}

	/**
	 * Runs the export synchronously on the calling thread, with the waiting indicator shown around
	 * it.
	 */
	public static void backupToUri(Uri uri)
	{
		BackupRestoreOldScreen.setWaiting(true);

		try
		{
			BackupWriter manager;

			savingBackup = false;
			manager = new BackupWriter();
			manager.exportAll(uri);
		}
		catch (Exception x) { ErrorLogger.log(x); }

		BackupRestoreOldScreen.setWaiting(false);
	}
}
