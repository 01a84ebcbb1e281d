/*
 * Keeps a process-wide pool of reusable query objects keyed by their parameter capacity. acquire
 * hands out the smallest pooled object that can hold the requested argument count, or allocates a
 * new one. Callers then bind values by 1-based index; these are recorded in parallel arrays and
 * replayed onto a real statement by bindTo. release returns the object to the pool and trims the
 * pool when it grows past its limit. The pool map is guarded by synchronizing on the map itself.
 */
package app.db;

import androidx.sqlite.db.SupportSQLiteProgram;
import androidx.sqlite.db.SupportSQLiteQuery;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class PooledQuery implements SupportSQLiteQuery, SupportSQLiteProgram {
    private final static int POOL_LIMIT = 15;
    private final static int DESIRED_POOL_SIZE = 10;

    // bind types stored in types[]
    private static final int NULL = 1;
    private static final int LONG = 2;
    private static final int DOUBLE = 3;
    private static final int STRING = 4;
    private static final int BLOB = 5;

    static final TreeMap<Integer, PooledQuery> pool = new TreeMap<>();

    private volatile String sql;
    final int capacity;

    /**
     * Ordered list of bind types to bind onto this object
     */
    private final int[] types;
    /**
     * arguments for each bind call. Index of the array corresponds to the index of the argument.
     */
    final long[] longArgs;
    final double[] doubleArgs;
    final String[] stringArgs;
    final byte[][] blobArgs;
    // number of arguments in this query. Might be less than capacity.
    int argCount;

    private PooledQuery(int capacity) {
        this.capacity = capacity;
        // +1 for 1 based indices
        this.types = new int[capacity + 1];
        this.longArgs = new long[capacity + 1];
        this.doubleArgs = new double[capacity + 1];
        this.stringArgs = new String[capacity + 1];
        this.blobArgs = new byte[capacity + 1][];
    }

    @Override
    public void close() {
        // no op, we reuse
    }

    @Override
    public String getSql() {
        return sql;
    }

    @Override
    public int getArgCount() {
        return argCount;
    }

    /**
     * Only the SQL and the count are reset here; values from an earlier use stay in the arrays
     * until they are overwritten or cleared.
     */
    void init(String sql, int argCount) {
        this.sql = sql;
        this.argCount = argCount;
    }

    public static PooledQuery acquire(String sql, int argCount) {
        synchronized (pool) {
            // ceilingEntry picks the smallest capacity at least argCount, e.g. asking for 3 with
            // pooled capacities 2, 5 and 8 returns the capacity-5 object and removes it from the
            // pool.
            final Map.Entry<Integer, PooledQuery> entry = pool.ceilingEntry(argCount);
            if (entry != null) {
                pool.remove(entry.getKey());
                final PooledQuery query = entry.getValue();
                query.init(sql, argCount);
                return query;
            }
        }
        // A new object's capacity equals argCount exactly, so once pooled it can only serve
        // requests for that many arguments or fewer.
        final PooledQuery query = new PooledQuery(argCount);
        query.init(sql, argCount);
        return query;
    }

    @Override
    public void bindTo(SupportSQLiteProgram statement) {
        // Only indices 1..argCount are replayed; a slot whose type is still 0 (never bound on a
        // fresh object) matches no case and is skipped.
        for (int i = 1; i <= argCount; i++) {
            final int type = types[i];
            switch (type) {
                case NULL:
                    statement.bindNull(i);
                    break;
                case LONG:
                    statement.bindLong(i, longArgs[i]);
                    break;
                case STRING:
                    statement.bindString(i, stringArgs[i]);
                    break;
                case DOUBLE:
                    statement.bindDouble(i, doubleArgs[i]);
                    break;
                case BLOB:
                    statement.bindBlob(i, blobArgs[i]);
                    break;
            }
        }
    }

    @Override
    public void bindNull(int index) {
        types[index] = NULL;
    }

    @Override
    public void bindLong(int index, long value) {
        types[index] = LONG;
        longArgs[index] = value;
    }

    @Override
    public void bindString(int index, String value) {
        types[index] = STRING;
        stringArgs[index] = value;
    }

    @Override
    public void bindDouble(int index, double value) {
        types[index] = DOUBLE;
        doubleArgs[index] = value;
    }

    @Override
    public void bindBlob(int index, byte[] value) {
        types[index] = BLOB;
        blobArgs[index] = value;
    }

    @Override
    public void clearBindings() {
        // Long and double values are left in place but are ignored, because each type is now NULL;
        // string and blob references are dropped.
        Arrays.fill(types, NULL);
        Arrays.fill(stringArgs, null);
        Arrays.fill(blobArgs, null);
    }

    public void release() {
        synchronized (pool) {
            // The pool holds one object per capacity, so releasing a second object of the same
            // capacity replaces the first one.
            pool.put(capacity, this);
            trimPool();
        }
    }

    private static void trimPool() {
        if (pool.size() > POOL_LIMIT) {
            // With 16 entries this removes 6, leaving 10; descending key order drops the largest
            // capacities first.
            int toBeRemoved = pool.size() - DESIRED_POOL_SIZE;
            final Iterator<Integer> iter = pool.descendingKeySet().iterator();
            while (toBeRemoved-- > 0) {
                iter.next();
                iter.remove();
            }
        }
    }
}
