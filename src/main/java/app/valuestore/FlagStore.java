/*
 * Writes a boolean flag through NewLiteStore, with the caller's key in the type column.
 */
package app.valuestore;

public class FlagStore {
  private static long pendingKey = -1004L;

  public static void setFlag(long key, boolean value) {
    NewLiteStore.putFlag(-1000L, pendingKey, -1001, key, value);
  }
}
