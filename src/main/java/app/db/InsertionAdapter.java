package app.db;

import androidx.room.h_2;

import t0.f_2;

public abstract class InsertionAdapter<T> extends DailyDatabase 
{
    public InsertionAdapter(h_2 database) 
	{
        super(database);
    }

    protected abstract void bind(f_2 statement, T entity);

    /**
     * The statement is released in finally, even when bind or execution throws.
     */
    public final void insert(T entity) 
	{
        final f_2 stmt = createStatement();
        try 
		{
            bind(stmt, entity);
            stmt.M();
        } 
		finally 
		{
            releaseStatement(stmt);
        }
    }

}
