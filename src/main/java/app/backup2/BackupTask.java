/*
 * Builds a backup zip from the app's databases and its settings folder, and restores one. The
 * order of calls is: construct with the allowed directions, call scanBackupSources, then call
 * buildBackup. A restore needs only restoreBackup. Restoring unpacks and test-opens every database
 * in a staging folder before QuarotiaDatabase is closed, so a broken zip fails before any live
 * file is touched. The finally block always removes the staging folder and reopens the database
 * when it was closed.
 */
package app.backup2;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.zenmelin.workout.quarotia.QuarotiaDatabase;

import app.ui2.ErrorLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Method 1 ("original") backup: one zip holding the app's databases (the named one and the others
 * in its folder: programs, settings, history) and the files of the settings folder. Entries are
 * "db/&lt;database name&gt;" and "dir/&lt;folder name&gt;/&lt;file&gt;",
 * so a restore needs no other information. A zip without a database entry is not such a backup;
 * restoreBackup then returns false and the caller uses the other restorer.
 */
public class BackupTask {

	/** File name (without ".zip") of the next backup, set by the screen that starts it. */
	public static String backupName = "Quarotia_Timer_Backup";

	/**
	 * Entry prefix of a database; restore accepts only names directly under it, with no further
	 * slash.
	 */
	private static final String DB_PREFIX = "db/";
	private static final String DIR_PREFIX = "dir/";
	/**
	 * Buffer size shared by the stream wrappers and copy.
	 */
	private static final int BUFFER_SIZE = 8192;

	private final Activity activity;
	/**
	 * buildBackup returns null unless this is set.
	 */
	private final boolean forBackup;
	/**
	 * restoreBackup returns false unless this is set.
	 */
	private final boolean forRestore;

	/**
	 * Set by scanBackupSources; while it is null, buildBackup writes nothing.
	 */
	private File databaseFile;
	private File[] databaseFiles;
	private String settingsDirName;
	private File settingsDir;

	public BackupTask(Activity activity, boolean forBackup, boolean forRestore) {
		this.activity = activity;
		this.forBackup = forBackup;
		this.forRestore = forRestore;
	}

	/**
	 * A folder name that is the name of a string resource (as "dir_setting") stands for that
	 * string's value, which is how the app names its settings folder.
	 */
	private String resolveDirName(String name) {
		// getIdentifier returns 0 when no string has that name, and the name is then used
		// unchanged.
		int id = activity.getResources().getIdentifier(name, "string", activity.getPackageName());
		return id != 0 ? activity.getString(id) : name;
	}

	/** Names what the backup holds: the databases in the folder of the named one, and a private folder. */
	public void scanBackupSources(String databaseName, String settingsFolder) {
		databaseFile = activity.getDatabasePath(databaseName);
		// Only regular files ending in ".db" are taken, so side files such as "-journal" or "-wal"
		// are not backed up.
		databaseFiles = databaseFile.getParentFile().listFiles(new java.io.FileFilter() {
			@Override
			public boolean accept(File f) {
				return f.isFile() && f.getName().endsWith(".db");
			}
		});
		settingsDirName = resolveDirName(settingsFolder);
		// getDir creates the folder if it is missing, so settingsDir exists even when it is empty.
		settingsDir = activity.getDir(settingsDirName, Context.MODE_PRIVATE);
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		int length;
		// read returns -1 only at end of stream, so every chunk up to the end is written.
		while ((length = in.read(buffer)) != -1) {
			out.write(buffer, 0, length);
		}
	}

	private static void addFile(ZipOutputStream zip, File file, String entryName) throws IOException {
		// The entry is opened before its data and closed after it; the zip stream needs that
		// order.
		zip.putNextEntry(new ZipEntry(entryName));
		InputStream in = new BufferedInputStream(new FileInputStream(file), BUFFER_SIZE);
		try {
			copy(in, zip);
		} finally {
			in.close();
		}
		zip.closeEntry();
	}

	/**
	 * Walks the folder tree, adding each level's name to the prefix. A file "a/b.txt" under prefix
	 * "dir/s/" becomes "dir/s/a/b.txt". A folder that cannot be listed adds nothing.
	 */
	private static void addFolder(ZipOutputStream zip, File folder, String prefix) throws IOException {
		File[] files = folder.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					addFolder(zip, f, prefix + f.getName() + "/");
				} else {
					addFile(zip, f, prefix + f.getName());
				}
			}
		}
	}

	/**
	 * Writes the zip into a folder of its own in the cache; the caller copies it out and deletes
	 * both. Returns null when nothing could be written.
	 */
	public File buildBackup() {
		if (!forBackup || databaseFile == null) {
			return null;
		}
		File folder = new File(activity.getCacheDir(), "backup_method1");
		File zipFile = new File(folder, backupName + ".zip");
		try {
			if (!folder.exists()) {
				folder.mkdirs();
			}
			ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile), BUFFER_SIZE));
			try {
				if (databaseFiles != null) {
					for (File f : databaseFiles) {
						addFile(zip, f, DB_PREFIX + f.getName());
					}
				}
				if (settingsDir != null && settingsDir.isDirectory()) {
					addFolder(zip, settingsDir, DIR_PREFIX + settingsDirName + "/");
				}
			} finally {
				zip.close();
			}
			return zipFile;
		} catch (Exception e) {
			ErrorLogger.log(e);
			// A half-written zip is deleted, so a non-null result always means a complete archive.
			zipFile.delete();
			return null;
		}
	}

	/**
	 * Accepts a name only if it is non-empty, does not start with "/" and contains no "..".
	 */
	private static boolean isSafeName(String name) {
		return name.length() > 0 && !name.startsWith("/") && !name.contains("..");
	}

	/**
	 * Children are deleted first, because File.delete leaves a directory in place while it has
	 * contents.
	 */
	private static void deleteTree(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteTree(child);
			}
		}
		file.delete();
	}

	/**
	 * Puts the databases and folders of a method 1 zip back. Each database is unpacked and opened
	 * once as a check before the app's database is closed and they are replaced; with reopen the app's
	 * database is opened again afterwards, so the caller can go on using it.
	 */
	public boolean restoreBackup(File zip, boolean reopen) {
		if (!forRestore || zip == null || !zip.exists()) {
			return false;
		}
		File staging = new File(activity.getCacheDir(), "restore_method1");
		ZipFile archive = null;
		boolean closed = false;
		try {
			archive = new ZipFile(zip);
			java.util.List<ZipEntry> dbEntries = new java.util.ArrayList<>();
			for (Enumeration<? extends ZipEntry> e = archive.entries(); e.hasMoreElements(); ) {
				ZipEntry entry = e.nextElement();
				String name = entry.getName();
				// First pass: only plain files directly under "db/" count as databases.
				if (!entry.isDirectory() && name.startsWith(DB_PREFIX)
						&& isSafeName(name.substring(DB_PREFIX.length()))
						&& !name.substring(DB_PREFIX.length()).contains("/")) {
					dbEntries.add(entry);
				}
			}
			if (dbEntries.isEmpty()) {
				// Returned before anything on disk changes, so the caller can try its other
				// restorer on the same zip.
				return false;
			}

			// Leftovers of an earlier run are removed, so only this zip's files are checked.
			deleteTree(staging);
			staging.mkdirs();
			for (ZipEntry dbEntry : dbEntries) {
				File stagedDb = new File(staging, dbEntry.getName().substring(DB_PREFIX.length()));
				InputStream in = archive.getInputStream(dbEntry);
				try {
					OutputStream out = new FileOutputStream(stagedDb);
					try {
						copy(in, out);
					} finally {
						out.close();
					}
				} finally {
					in.close();
				}
				// A file that SQLite cannot open is not restored, and the old data stays.
				SQLiteDatabase check = SQLiteDatabase.openDatabase(stagedDb.getPath(), null, SQLiteDatabase.OPEN_READONLY);
				check.close();
			}

			QuarotiaDatabase.closeDatabase();
			// From here the live database is closed, so the finally block reopens it whenever
			// reopen is set, even if a later step fails.
			closed = true;
			for (ZipEntry dbEntry : dbEntries) {
				String dbName = dbEntry.getName().substring(DB_PREFIX.length());
				File target = activity.getDatabasePath(dbName);
				File parent = target.getParentFile();
				if (parent != null && !parent.exists()) {
					parent.mkdirs();
				}
				// Old side files are removed first, so they are not applied to the replaced
				// database.
				for (String suffix : new String[]{"-journal", "-wal", "-shm"}) {
					new File(target.getPath() + suffix).delete();
				}
				InputStream in = new FileInputStream(new File(staging, dbName));
				try {
					OutputStream out = new FileOutputStream(target, false);
					try {
						copy(in, out);
					} finally {
						out.close();
					}
				} finally {
					in.close();
				}
			}

			for (Enumeration<? extends ZipEntry> e = archive.entries(); e.hasMoreElements(); ) {
				ZipEntry entry = e.nextElement();
				String name = entry.getName();
				if (entry.isDirectory() || !name.startsWith(DIR_PREFIX)) {
					continue;
				}
				String rest = name.substring(DIR_PREFIX.length());
				int slash = rest.indexOf('/');
				// The entry needs a folder name and then a file, as in "s/a.txt". Names like
				// "/a.txt" or "a.txt" are skipped.
				if (slash <= 0 || !isSafeName(rest)) {
					continue;
				}
				// Files go into the app folder of the same name, and are overwritten when already
				// present.
				File folder = activity.getDir(rest.substring(0, slash), Context.MODE_PRIVATE);
				File file = new File(folder, rest.substring(slash + 1));
				File dir = file.getParentFile();
				if (dir != null && !dir.exists()) {
					dir.mkdirs();
				}
				InputStream fileIn = archive.getInputStream(entry);
				try {
					OutputStream out = new FileOutputStream(file, false);
					try {
						copy(fileIn, out);
					} finally {
						out.close();
					}
				} finally {
					fileIn.close();
				}
			}
			return true;
		} catch (Exception e) {
			ErrorLogger.log(e);
			return false;
		} finally {
			try {
				if (archive != null) {
					archive.close();
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
			// Runs on success and failure alike, so the copies in the staging folder never remain.
			deleteTree(staging);
			if (closed && reopen) {
				QuarotiaDatabase.initialize(activity);
			}
		}
	}
}
