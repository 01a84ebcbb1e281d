/*
 * Finds the first index where target occurs as a contiguous run in array, or -1; an empty target
 * matches at 0.
 */
package app.primitive;

import com.google.common.base.Preconditions;

public final class ByteArrays {
  public static int indexOf(final byte[] array, final byte[] target) {
    Preconditions.checkNotNull(array, "array");
    Preconditions.checkNotNull(target, "target");
    if (target.length == 0) {
      return 0;
    } else {
      outer:
      for (int i = 0; i < array.length - target.length + 1; i++) {
        for (int j = 0; j < target.length; j++) {
          if (array[i + j] != target[j]) {
            continue outer;
          }
        }
        return i;
      }
      return -1;
    }
  }
}
