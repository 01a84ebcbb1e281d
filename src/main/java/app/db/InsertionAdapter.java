/*
 * Inserts one entity through a shared compiled statement: subclasses fill its parameters in bind,
 * and insert acquires the statement, binds, executes the insert and always releases it.
 */
package app.db;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

public abstract class InsertionAdapter<T> extends SharedSQLiteStatement 
{
    public InsertionAdapter(RoomDatabase database) 
	{
        super(database);
    }

    protected abstract void bind(SupportSQLiteStatement statement, T entity);

    public final void insert(T entity) 
	{
        final SupportSQLiteStatement stmt = acquire();
        try 
		{
            bind(stmt, entity);
            stmt.executeInsert();
        } 
		finally 
		{
            release(stmt);
        }
    }

}
