/*
 * Comparison, hashing and maximum helpers for longs; max requires at least one argument and scans
 * the rest linearly.
 */
package app.primitive;

import com.google.common.base.Preconditions;

public final class Longs {
  public static int compare(long a, long b) {
    return a < b ? -1 : a > b ? 1 : 0;
  }

  public static int hashCode(final long value) {
    // Folds the high 32 bits into the low 32 by XOR before truncating to int.
    return (int) (value ^ (value >>> 32));
  }

  public static long max(final long... array) {
    Preconditions.checkArgument(array.length > 0);
    long max = array[0];
    for (int i = 1; i < array.length; i++) {
      final long value = array[i];
      if (value > max) {
        max = value;
      }
    }
    return max;
  }
}
