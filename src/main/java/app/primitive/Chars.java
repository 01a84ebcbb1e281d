/*
 * Checked narrowing to char, a linear membership test, and building a char from a high and a low
 * byte.
 */
package app.primitive;

import com.google.common.base.Preconditions;

public final class Chars {
  public static char toChar(long value) {
    final char result = (char) value;
    // Comparing the cast back against value rejects anything outside 0..65535.
    Preconditions.checkArgument(result == value, "Out of range: %s", value);
    return result;
  }

  public static boolean contains(final char[] array, final char target) {
    for (final char value : array) {
      if (value == target) {
        return true;
      }
    }
    return false;
  }

  public static char fromBytes(final byte b1, final byte b2) {
    // Masking b2 keeps its sign extension from overwriting the high byte.
    return (char) ((b1 << 8) | (b2 & 0xFF));
  }
}
