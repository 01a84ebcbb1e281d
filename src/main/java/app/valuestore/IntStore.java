package app.valuestore;

public class IntStore {
  public static final int getInt(long key, int defaultValue) {
    // Returns defaultValue when no row matches or the query fails. It uses the same kid, seq and
    // type as putInt.
    return NewLiteStore.queryValue(-1001L, key, 0, 0L, defaultValue);
  }

  public static final void putInt(long key, int value) {
    NewLiteStore.putValue(-1001L, key, 0, 0L, value);
  }
}
