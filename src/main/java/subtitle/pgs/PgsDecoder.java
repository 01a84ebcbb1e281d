/*
 * Turns one PGS subtitle packet into a list of bitmap cues. decode inflates the packet in place if
 * it is zlib-compressed, then walks its segments in order. Palette, object and presentation
 * segments feed one shared BitmapBuilder, and a type 128 segment makes the builder emit a cue from
 * what it has gathered and start over. The builder is reset at the start of every packet, so an
 * incomplete set never carries into the next packet. The cues are wrapped in a PgsSubtitle that
 * shows all of them at once.
 */
package subtitle.pgs;

import android.graphics.Bitmap;

import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.SimpleSubtitleDecoder;
import com.google.android.exoplayer2.text.Subtitle;
import com.google.android.exoplayer2.util.ParsableByteArray;
import com.google.android.exoplayer2.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.Inflater;

/**
 * Decodes Presentation Graphic Stream (PGS) subtitle. PGS文字信息
 */
@Deprecated
public final class PgsDecoder extends SimpleSubtitleDecoder {

  /**
   * Holds the packet being parsed; after a successful inflation it reads the inflated bytes
   * instead of the caller's array.
   */
  private final ParsableByteArray buffer;
  /**
   * Receives the inflated bytes and is reused for every packet.
   */
  private final ParsableByteArray inflated;
  /**
   * Carries palette, object and window state from one segment to the next within a packet.
   */
  private final BitmapBuilder builder;

  /**
   * Created on the first compressed packet and kept for later ones.
   */
  private Inflater inflater;

  public PgsDecoder() {
    super("PgsDecoder");
    buffer = new ParsableByteArray();
    inflated = new ParsableByteArray();
    builder = new BitmapBuilder();
  }

  @Override
  protected Subtitle decode(byte[] inputBuffer, int size, boolean reset) {
    buffer.reset(inputBuffer, size);
    inflatePacket(buffer);
    // Drops anything left over from the previous packet, including a set that never reached its
    // type 128 segment.
    builder.reset();
    List<Cue> bitmaps = new ArrayList<Cue>();
    // Three bytes is the segment header, one type byte plus a two-byte length, so fewer cannot
    // start another segment.
    while (buffer.bytesLeft() >= 3) {
      Cue cue = parseSegment(buffer, builder);
      if (cue != null) {
        bitmaps.add(cue);
      }
    }
    return new PgsSubtitle(Collections.unmodifiableList(bitmaps));
  }

  /**
   * Reads one segment header, hands the payload to the matching builder method, and always leaves
   * the buffer at the start of the next segment; returns a cue only for type 128 segments that
   * produce one.
   */
  private static Cue parseSegment(ParsableByteArray buffer, BitmapBuilder builder) {
    int limit = buffer.limit();
    int type = buffer.readUnsignedByte();
    int segmentLength = buffer.readUnsignedShort();
    // Example: a header at offset 0 with length 10 has its payload at 3 to 12, so the next segment
    // starts at 13.
    int nextSegmentStartPosition = buffer.getPosition() + segmentLength;
    // A length that runs past the data ends parsing: moving to the limit makes the loop in decode
    // stop.
    if (nextSegmentStartPosition > limit) {
      buffer.setPosition(limit);
      return null;
    }
    Cue bitmap = null;
    switch (type) {
      case 20:
        builder.readPalette(buffer, segmentLength);
        break;
      case 21:
        builder.readObject(buffer, segmentLength);
        break;
      case 22:
        builder.readPresentation(buffer, segmentLength);
        break;
      case 128:
        // May be null when the set is incomplete; the builder is cleared either way.
        bitmap = builder.buildBitmap();
        builder.reset();
        break;
      default:
        break;
    }
    // The readers return early on short payloads or read fewer bytes than the length, so jumping
    // here keeps the walk aligned with segment boundaries.
    buffer.setPosition(nextSegmentStartPosition);
    return bitmap;
  }

  private void inflatePacket(ParsableByteArray packet) {
    // 120 is the usual first byte of a zlib stream header; empty packets are also left alone.
    if (packet.bytesLeft() <= 0 || packet.peekUnsignedByte() != 120) {
      // The packet isn't zlib-compressed.
      return;
    }
    if (inflater == null) {
      inflater = new Inflater();
    }
    // If inflation fails the packet keeps its original bytes and is parsed as they are.
    if (Util.inflate(packet, inflated, inflater)) {
      packet.reset(inflated.getData(), inflated.limit());
    }
  }

  /**
   * Builds a {@link Bitmap} from pieces parsed from the PGS stream.
   */
  private static final class BitmapBuilder {

    /**
     * Its limit is the expected size of the run-length data and its position how many bytes have
     * arrived so far, which lets an object span several segments.
     */
    private final ParsableByteArray objectData;
    /**
     * 256 ARGB entries indexed by the palette byte of the pixel data; 0 is fully transparent.
     */
    private final int[] palette;

    /**
     * Video frame size from the presentation segment, used as the divisor for every cue fraction.
     */
    private int videoWidth;
    private int videoHeight;

    private int objectWidth;
    private int objectHeight;

    /**
     * Top-left corner of the object in video pixels.
     */
    private int windowX;
    private int windowY;

    private boolean paletteReady;

    public BitmapBuilder() {
      objectData = new ParsableByteArray();
      palette = new int[256];
    }

    /**
     * The first fragment carries the total size and dimensions and sizes objectData; later
     * fragments append to it until it is full.
     */
    private void readObject(ParsableByteArray buffer, int segmentLength) {
      if (segmentLength < 4) {
        return;
      }
      buffer.skipBytes(3); // id (2), version number (1).
      // The top bit of the fourth byte marks the fragment that carries the size header.
      boolean isBaseSegment = (buffer.readUnsignedByte() & 0x80) != 0;
      segmentLength -= 4;
      if (isBaseSegment) {
        if (segmentLength < 7) {
          return;
        }
        // The length counts the four width and height bytes, so a value of 1004 leaves room for
        // 1000 bytes of pixel data.
        int dataLength = buffer.readUnsignedInt24();
        if (dataLength < 4) {
          return;
        }
        objectWidth = buffer.readUnsignedShort();
        objectHeight = buffer.readUnsignedShort();
        // Restarts the buffer, so a new first fragment discards any earlier partial object.
        objectData.reset(dataLength - 4);
        // Seven bytes were consumed: three for the length and two each for width and height.
        segmentLength -= 7;
      }
      int position = objectData.getPosition();
      int limit = objectData.limit();
      // Bytes beyond the expected size are not copied; the caller's jump to the next segment skips
      // them.
      if (position < limit && segmentLength > 0) {
        int bytesToRead = Math.min(segmentLength, limit - position);
        buffer.readBytes(objectData.getData(), position, bytesToRead);
        objectData.setPosition(position + bytesToRead);
      }
    }

    private void readPresentation(ParsableByteArray buffer, int segmentLength) {
      // 19 bytes cover the video width and height (4), 11 skipped bytes and the window position
      // (4).
      if (segmentLength < 19) {
        return;
      }
      videoWidth = buffer.readUnsignedShort();
      videoHeight = buffer.readUnsignedShort();
      buffer.skipBytes(11); // Skip to the window position.
      windowX = buffer.readUnsignedShort();
      windowY = buffer.readUnsignedShort();
    }

    private void readPalette(ParsableByteArray buffer, int segmentLength) {
      // Two id bytes plus five bytes per entry; e.g. 12 bytes leave remainder 2 and give 12 / 5 =
      // 2 entries.
      if (segmentLength % 5 != 2) {
        return;
      }
      buffer.skipBytes(2); // id (2)
      // Indexes missing from this segment become transparent instead of keeping colors from an
      // earlier palette.
      Arrays.fill(palette, 0);
      int entryCount = segmentLength / 5;
      for (int i = 0; i < entryCount; i++) {
        int index = buffer.readUnsignedByte();
        int y = buffer.readUnsignedByte();
        int cr = buffer.readUnsignedByte();
        int cb = buffer.readUnsignedByte();
        int a = buffer.readUnsignedByte();

        // Converts YCrCb to RGB with the BT.601 coefficients, Cr and Cb centred on 128; e.g. y
        // 128, cr 128, cb 128 gives grey 128,128,128 with alpha taken as read.
        double yDouble = (double) y;
        int cr1 = cr - 128;
        int cb1 = cb - 128;

        // Each channel is clamped to 0..255 before it is packed as ARGB with alpha in the top
        // byte.
        palette[index] =
                (a << 24)
                        | (Util.constrainValue((int) (yDouble + (1.402 * cr1)), 0, 255) << 16)
                        | (Util.constrainValue((int) (yDouble - (0.34414 * cb1) - (0.71414 * cr1)), 0, 255) << 8)
                        | Util.constrainValue((int) (yDouble + (1.772 * cb1)), 0, 255);
      }
      paletteReady = true;
    }

    public Cue buildBitmap() {
      // A cue needs known video and object sizes, an object whose bytes have all arrived and a
      // palette.
      if (videoWidth == 0
              || videoHeight == 0
              || objectWidth == 0
              || objectHeight == 0
              || objectData.limit() == 0
              || objectData.getPosition() != objectData.limit()
              || !paletteReady) {
        return null;
      }
      // Rewinds so the run-length data is decoded from its first byte.
      objectData.setPosition(0);

      int[] argbBitmapPixels = new int[objectWidth * objectHeight];
      int argbBitmapPixelIndex = 0;
      while (argbBitmapPixelIndex < argbBitmapPixels.length) {
        int colorIndex = objectData.readUnsignedByte();
        // A non-zero byte is a single pixel of that palette index.
        if (colorIndex != 0) {
          argbBitmapPixels[argbBitmapPixelIndex++] = palette[colorIndex];
        } else {
          int switchBits = objectData.readUnsignedByte();
          // A zero pair marks the end of a line and adds no pixels; row breaks follow from the
          // pixel count alone.
          if (switchBits != 0) {
            int runLength;
            int color = 0;
            // With bit 0x40 clear the run length is six bits; with it set it is 14 bits from the
            // low six bits and the next byte, e.g. 0x00 0x4A 0x05 gives (10 << 8) | 5 = 2565.
            if ((switchBits & 0x40) == 0) {
              runLength = (switchBits & 0x3F);
            } else {
              runLength = (((switchBits & 0x3F) << 8) | objectData.readUnsignedByte());
            }
            // With bit 0x80 set an explicit palette index follows; otherwise the run is colour 0,
            // fully transparent, e.g. 0x00 0x85 0x07 gives five pixels of palette[7].
            if ((switchBits & 0x80) != 0) {
              color = palette[objectData.readUnsignedByte()];
            }
            // Clamps so a run longer than the pixels left stops at the end of the array.
            int runEnd = Math.min(argbBitmapPixelIndex + runLength, argbBitmapPixels.length);
            Arrays.fill(argbBitmapPixels, argbBitmapPixelIndex, runEnd, color);
            argbBitmapPixelIndex = runEnd;
          }
        }
      }

      Bitmap bitmap = Bitmap.createBitmap(argbBitmapPixels, objectWidth, objectHeight, Bitmap.Config.ARGB_8888);

      // Position and size are fractions of the video frame with start anchors; e.g. windowX 480 in
      // a 1920-wide video gives position 0.25.
      return new Cue.Builder().setBitmap(bitmap)
            .setPosition((float) windowX / videoWidth).setPositionAnchor(0)
            .setLine((float) windowY / videoHeight, 0).setLineAnchor(0)
            .setSize((float) objectWidth / videoWidth)
            .setBitmapHeight((float) objectHeight / videoHeight)
            .build();
    }

    /**
     * The palette array is not cleared here, but marking it not ready means the next set must
     * bring its own palette segment.
     */
    public void reset() {
      videoWidth = 0;
      videoHeight = 0;
      windowX = 0;
      windowY = 0;
      objectWidth = 0;
      objectHeight = 0;
      objectData.reset(0);
      paletteReady = false;
    }
  }
}
