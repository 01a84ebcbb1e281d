package app.primitive;

import checks.Checks;

public final class Bytes {
  public static byte toByte(long value) {
    final byte result = (byte) value;
    // Accepts only 0..255, and 128..255 come back as negative bytes.
    Checks.checkFormattedArgument((value >> 8) == 0, "out of range: %s", value);
    return result;
  }

  public static int toUnsignedInt(byte value) {
    return value & 0xFF;
  }
}
