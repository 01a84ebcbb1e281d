/*
 * Parses and builds RTP packets with a fixed header. parse reads the 12-byte header, the CSRC list
 * and the remaining bytes from a ParsableByteArray, then passes them through Builder, the only
 * route to the private constructor. Packets are immutable values, and their equality covers header
 * fields but not payload or CSRCs. The static helpers step 16-bit sequence numbers with
 * wraparound.
 */
package rtp;

import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.ParsableByteArray;
import com.google.android.exoplayer2.util.Util;
import com.google.common.math.IntMath;

/** A representation of an RTP packet. */
@Deprecated
public final class RtpPacket {

  private static final byte[] EMPTY_BYTES = new byte[0];

  public final byte csrcCount;
  /**
   * Raw CSRC bytes, four per identifier. csrcCount is derived from this array's length, rounded
   * down when the length is not a multiple of four.
   */
  public final byte[] csrc;
  public final byte payloadType;
  public final byte version;
  public final boolean extension;
  public final boolean padding;
  public final boolean marker;
  public final int sequenceNumber;
  public final int ssrc;
  public final long timestamp;
  public final byte[] payload;

  /**
   * Version is always 2 and extension always false, whatever the parsed header held.
   */
  private RtpPacket(Builder builder) {
    this.version = 2;
    this.padding = builder.padding;
    this.extension = false;
    this.marker = builder.marker;
    this.payloadType = builder.payloadType;
    this.sequenceNumber = builder.sequenceNumber;
    this.timestamp = builder.timestamp;
    this.ssrc = builder.ssrc;
    this.csrc = builder.csrc;
    this.csrcCount = (byte) (builder.csrc.length / 4);
    this.payload = builder.payload;
  }

  /**
   * Returns the sequence number incremented by 1. This takes the possibility of integer overflow
   * into account.
   */
  public static int nextSequenceNumber(int sequenceNumber) {
    // IntMath.mod gives a non-negative result, so 65535 becomes 0, and below, 0 steps back to
    // 65535.
    return IntMath.mod(sequenceNumber + 1, 65536);
  }

  /**
   * Returns the sequence number decremented by 1. This takes the possibility of integer overflow
   * into account.
   */
  public static int previousSequenceNumber(int sequenceNumber) {
    return IntMath.mod(sequenceNumber - 1, 65536);
  }

  /**
   * Parses a RtpPacket out of a {@link ParsableByteArray}
   *
   * @param data The {@code ParsableByteArray} from which the packet will be parsed
   * @return {@code null} if the {@code data} doesn't represent an RTP packet. A {@code RtpPacket}
   *     if parsing is successful.
   */
  public static RtpPacket parse(ParsableByteArray data) {
    // Fewer than 12 bytes cannot hold the fixed header, so null is returned before anything is
    // read.
    if (data.bytesLeft() < 12) {
      return null;
    }
    // The top two bits are the version, bit 5 is padding and the low four bits are the CSRC count.
    // For example, a first byte of 0x80 gives version 2, no padding and no CSRCs.
    int packetStart = data.readUnsignedByte();
    boolean padding = ((packetStart >> 5) & 0x01) == 1;
    byte csrcCount = (byte) (packetStart & 0x0F);
    byte version = (byte) (packetStart >> 6);
    if (version != 2) {
      return null;
    }
    packetStart = data.readUnsignedByte();
    // The top bit is the marker and the low seven bits are the payload type.
    boolean marker = ((packetStart >> 7) & 0x01) == 1;
    byte payloadType = (byte) (packetStart & 0x7F);
    int sequenceNumber = data.readUnsignedShort();
    // Read unsigned into a long, so timestamps above 2^31 stay positive.
    long timestamp = data.readUnsignedInt();
    int ssrc = data.readInt();
    byte[] csrc;
    if (csrcCount > 0) {
      csrc = new byte[csrcCount * 4];
      for (int i = 0; i < csrcCount; i++) {
        data.readBytes(csrc, i * 4, 4);
      }
    } else {
      csrc = EMPTY_BYTES;
    }
    // Everything after the CSRC list becomes payload. The padding flag is only recorded, and any
    // padding bytes stay in the array.
    byte[] payload = new byte[data.bytesLeft()];
    data.readBytes(payload, 0, data.bytesLeft());

    // The marker flag goes through setExtension, which stores it in the builder's marker field.
    return new Builder()
        .setPadding(padding)
        .setExtension(marker)
        .setPayloadType(payloadType)
        .setSequenceNumber(sequenceNumber)
        .setTimestamp(timestamp)
        .setSsrc(ssrc)
        .setCsrc(csrc)
        .setPayload(payload)
        .build();
  }

  /**
   * Payload, CSRCs and padding are not compared, so packets that differ only in those are equal;
   * hashCode uses the same five fields.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || RtpPacket.class != obj.getClass()) {
      return false;
    }

    RtpPacket other = (RtpPacket) obj;

    return this.payloadType == other.payloadType
        && this.sequenceNumber == other.sequenceNumber
        && this.marker == other.marker
        && this.timestamp == other.timestamp
        && this.ssrc == other.ssrc;
  }

  @Override
  public int hashCode() {
    int result = 17;
    result = 31 * result + payloadType;
    result = 31 * result + sequenceNumber;
    result = 31 * result + (marker ? 1 : 0);
    result = 31 * result + (int) (timestamp ^ (timestamp >>> 32));
    result = 31 * result + ssrc;
    return result;
  }

  @Override
  public String toString() {
    return Util.formatInvariant(
        "RtpPacket(payloadType=%d, seq=%d, timestamp=%d, ssrc=%x, marker=%b)",
        payloadType, sequenceNumber, timestamp, ssrc, marker);
  }

  /** A {@link RtpPacket} builder. */
  public static final class Builder {
    private boolean padding;
    private boolean marker;
    private byte payloadType;
    private int sequenceNumber;
    private long timestamp;
    private int ssrc;
    private byte[] csrc;
    private byte[] payload;

    /**
     * The CSRC list and payload default to empty arrays, so build works without setting them.
     */
    public Builder() {
      this.csrc = EMPTY_BYTES;
      this.payload = EMPTY_BYTES;
    }

    public RtpPacket build() {
      return new RtpPacket(this);
    }

    public Builder setCsrc(byte[] csrc) {
      Assertions.checkNotNull(csrc);
      this.csrc = csrc;
      return this;
    }

    public Builder setExtension(boolean marker) {
      this.marker = marker;
      return this;
    }

    public Builder setPadding(boolean padding) {
      this.padding = padding;
      return this;
    }

    public Builder setPayload(byte[] payload) {
      Assertions.checkNotNull(payload);
      this.payload = payload;
      return this;
    }

    public Builder setPayloadType(byte payloadType) {
      this.payloadType = payloadType;
      return this;
    }

    /**
     * Values outside 0..65535 fail the assertion. parse passes an unsigned 16-bit read, which is
     * always in range.
     */
    public Builder setSequenceNumber(int sequenceNumber) {
      Assertions.checkArgument(
          sequenceNumber >= 0 && sequenceNumber <= 65535);
      this.sequenceNumber = sequenceNumber & 0xFFFF;
      return this;
    }

    public Builder setSsrc(int ssrc) {
      this.ssrc = ssrc;
      return this;
    }

    public Builder setTimestamp(long timestamp) {
      this.timestamp = timestamp;
      return this;
    }
  }
}
