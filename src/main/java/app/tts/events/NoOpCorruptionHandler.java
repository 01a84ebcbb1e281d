package app.tts.events;

import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

/**
 * Handler passed to SQLiteOpenHelper so that a corrupt database is left in place.
 */
public class NoOpCorruptionHandler implements DatabaseErrorHandler
{
	@Override
        public void onCorruption( SQLiteDatabase db )
	{
		/* Намеренно ничего не делает: файл базы не удаляется. */
	}
}
