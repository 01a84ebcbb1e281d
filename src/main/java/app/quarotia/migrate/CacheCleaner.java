/*
 * Deletes the rows of table t whose s or k column is null. It does this only on a store that is
 * open, and logs any failure instead of passing it on.
 */
package app.quarotia.migrate;

import android.database.sqlite.SQLiteDatabase;

import app.ui2.ErrorLogger;

/**
 * Housekeeping of the key/section store (ksv_lite.db) at the end of a migration. Every read of
 * that store matches a section and a key, so rows without either can never be read again; they
 * are removed. Rows that can still be read are left alone, as the classic version may be chosen
 * again and reads them.
 */
public class CacheCleaner {

	/** Never throws: a failure must not stop the migration from being committed. */
	public static void clean(SQLiteDatabase cacheDb) {
		try {
			// A null or closed store is skipped; nothing else is deleted.
			if (cacheDb != null && cacheDb.isOpen()) {
				cacheDb.delete("t", "s is null or k is null", null);
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
}
