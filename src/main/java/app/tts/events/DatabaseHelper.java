package app.tts.events;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.ui2.ErrorLogger;
import com.zenmelin.workout.quarotia.BaseScreen;

/**
 * Для работы с БД SQLite.
 *
  */
public abstract class DatabaseHelper extends SQLiteOpenHelper
{
    /**
     * The database is opened once, at construction, using BaseScreen.activity.
     */
    protected final SQLiteDatabase database;
	public DatabaseHelper( String fileName )
	{
            // Schema version 1, so onUpgrade is never called with a different version.
            super( BaseScreen.activity, fileName, null, 1, new NoOpCorruptionHandler() );
            database = getWritableDatabase();
	}

	@Override
        public void onUpgrade( SQLiteDatabase db, int oldv, int newv ) { }

	/********** СТАТИЧЕСКИЕ МЕТОДЫ **********/


	/**
	* Закрывает все объекты базы данных.
	* @param objReferences - ссылки на БД для закрытия.
	*/
        public static void closeAll( SQLiteOpenHelper... objReferences )
	{
		try
		{
			SQLiteOpenHelper so;
			// Null entries are skipped.
			for ( Object helper : objReferences )
			{
				if ( helper != null )
				{
					// Ошибка при закрытии одного объекта не мешает закрыть остальные.
					try { ( so = (SQLiteOpenHelper) helper ).close(); }catch(Exception x){}
				}
			}
		}
		catch ( final Exception err )
		{ ErrorLogger.log( err ); }
	}

	/**
	 * Обрамляет текстовое значение для INSERT/UPDATE.
	 * Дублирует одиночную кавычку (если имеется).
	 * Подставляет кавычки по краям.
	 * 
	 * @param value Входное значение для обработки.
	 * @return Обработанная строка с кавычками.
	 */
        protected static String quote( final String value )
	{
                // Produces an SQL string literal. For example, it's becomes 'it''s'. A null value
                // throws.
                final StringBuilder rez = new StringBuilder().append( '\'' );
                final char c = '\'';

                // The character-by-character copy only runs when a quote is present.
                if ( value.indexOf( '\'' ) != -1 )
		{
                        final int len = value.length();
			char C;

                        for ( int i = 0; i < len; i++ )
			{
                                if ( ( C = value.charAt( i ) ) == c )
				rez.append( c );

				rez.append( C );
			}
		}
		else
		{
			// строка неизменена - добавляем как есть.
                        rez.append( value );
		}

		return rez.append( '\'' ).toString();
	}
}
