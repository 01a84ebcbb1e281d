/*
 * Stores Object values under long keys in two parallel arrays, scanned linearly; a slot whose key
 * is Integer.MIN_VALUE counts as empty. forKey hands out one shared, cleared instance tagged with
 * a key, which dialogs pass to a ValueAcceptor as their result.
 */
package app.tts.events;

import app.ui2.ErrorLogger;

public class LongKeyMap
{
	private long key;
	/**
	 * Created lazily by forKey and reused on every later call.
	 */
	private static LongKeyMap instance;
	
	private long[] keys;
	private Object[] values;

        public LongKeyMap( final int initialCapacity )
	{
                if ( initialCapacity > 0 )
		{
                    keys = new long[ initialCapacity ];
                    values = new Object[ initialCapacity ];

                    for ( int i = 0; i < initialCapacity; i++) {
                        keys[ i ] = Integer.MIN_VALUE;
			}
		}
	}

	/**
	 * Each call overwrites the key and empties the shared instance, so a map returned earlier is
	 * changed by any later call.
	 */
	public static LongKeyMap forKey( final long key )
	{
		if ( instance == null )
		instance = new LongKeyMap( 3 );

		( instance ).key = key;
		( instance ).clear();

		return instance;
	}

	/**
	* Сбрасывает все ключи для нового использования.
	*/
	public final void clear()
	{
		// Only the keys are reset; values stay in their slots until put overwrites them.
		try
		{
                for (int i = 0; i < keys.length; i++) {
                    keys[i] = Integer.MIN_VALUE;
			}
            } catch (final Exception x) {
                ErrorLogger.log(x);
		}
	}

	/**
	* Получает сохраненное в ассоциативном массиве какое-нибудь целое число.
	* @param key - ключ.
	* @param def - значение по умолчанию, если в массиве нет указанного ключа.
	*/
	public final int getIntOrDefault( final long key, int def )
	{
		final Object v;
           // Example: after put(5, 7), getIntOrDefault(5, 0) gives 7 and getIntOrDefault(6, 0)
           // gives 0; a stored value that is not an Integer throws ClassCastException here.
           return ( v = get(key) ) != null ? (int) v : def;
	}

	public final Object get( final long key )
	{
		try
		{
			long[] keys;
			int max;
                   	int i = 0, i2 = 0;

			for ( ; i < ( max = ( keys = this.keys ).length ); i++ )
			{
                       // With duplicate keys the earliest slot wins.
                       if ( key == keys[ i ] )
				return values[ i2 ];

			i2++;
			}
		}
		catch ( final Exception err )
		{
                ErrorLogger.log( err );
		}

		return null;
	}

	public final long getKey() { return key; }
	
	public final LongKeyMap put( final long key, final Object value )
	{
		long[] keys;
		int i = 0;
		int index = 0;
		// Первый свободный слот: число занятых ключей подряд с начала.
           for ( int length = ( keys = this.keys ).length; i < length && Integer.MIN_VALUE != keys[ i ]; i++ )
				index++;
		
           // Example: with capacity 3 and three keys stored, index reaches 3, so the arrays grow
           // to 5 with the new slots marked empty, and the recursive call stores at index 3.
           if ( index < ( keys = this.keys ).length ) // есть свободное место.
		{
			keys[ index ] = key;
			values[ index ] = value;
		}
		else
		{
			int i2 = 0;
	            long[] nk = new long[ keys.length + 2 ];
                    Object[] nv = new Object[ keys.length + 2 ];

                    for ( ; i2 < keys.length; i2++ )
                    {
                        nk[ i2 ] = keys[ i2 ];
                        nv[ i2 ] = values[ i2 ];
                    }

                    for ( ; i2 < nk.length; i2++ )
                        nk[ i2 ] = Integer.MIN_VALUE;

                    this.keys = nk;
                    values = nv;

                return put( key, value );
			}

		return this;
	}

        public interface ValueAcceptor
	{
                void accept( final LongKeyMap gain );
	}
}
