/*
 * Narrows a long to a byte, accepting only 0..255, and reads a byte as unsigned.
 */
package app.primitive;

import com.google.common.base.Preconditions;

public final class Bytes {
  public static byte toByte(long value) {
    final byte result = (byte) value;
    Preconditions.checkArgument((value >> 8) == 0, "out of range: %s", value);
    return result;
  }

  public static int toUnsignedInt(byte value) {
    // Masking undoes sign extension, so (byte) -1 yields 255.
    return value & 0xFF;
  }
}
