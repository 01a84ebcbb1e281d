package audio.ogg;

import com.google.android.exoplayer2.metadata.Metadata;

import g3.i0_2;

import i4.u_2;

import j1.f3_2;
import j1.t1_2;

import java.util.ArrayList;
import java.util.Arrays;

import o1.h0_2;

import org.checkerframework.checker.nullness.qual.EnsuresNonNullIf;

/**
 * Reads Vorbis headers and audio packets from an ogg stream.
 */
@Deprecated
/* package */ final class VorbisReader extends OggExtractorBase
{
    private VorbisSetup vorbisSetup;
    private h0_2.c_2 identificationHeader;
    private h0_2.a_2 commentHeader;

    private int prevBlockSize;
    private boolean hasPreviousPacket;

    /**
     * Returns false instead of throwing when parsing fails.
     */
    public static boolean isIdentificationHeader(i0_2 data)
    {
        try
        {
            return h0_2.m(1, data, true);
        }
        catch (f3_2 e)
        {
            return false;
        }
    }

    @Override
    protected void setGranulePosition(long granulePos)
    {
        super.setGranulePosition(granulePos);
        // A nonzero granule means the next packet counts as following a previous one. Its previous
        // size comes from identificationHeader.g.
        hasPreviousPacket = granulePos != 0;
        prevBlockSize = (identificationHeader != null) ? identificationHeader.g : 0;
    }

    @Override
    protected long getGranuleCount(i0_2 packet)
    {
        byte[] packetBuffer = packet.e();
        if ((packetBuffer[0] & 0x01) == 1)
        {
            return -1; // Not an audio packet.
        }
        int packetMode = getPacketBlockSize(packet.e()[0], g3.a_2.i(vorbisSetup));
        // The first packet after a reset yields 0 granules. After that, a packet yields a quarter
        // of the previous plus the current size; 256 and 2048 give 576.
        int packetBlockSize = hasPreviousPacket ? (prevBlockSize + packetMode) / 4 : 0;
        // The count is appended to the packet before it is output.
        writeGranulePosition(packet, packetBlockSize);
        hasPreviousPacket = true;
        prevBlockSize = packetMode;
        return packetBlockSize;
    }

    @Override
    @EnsuresNonNullIf(expression = "#3.format", result = false)
    protected boolean readSetupPacket(
            i0_2 packet, long packetPosition, SetupData setup) throws f3_2
    {
        // Once setup exists, every further packet is payload, and setup.format has already been
        // set.
        if (vorbisSetup != null)
        {
            g3.a_2.e(setup.format);
            return false;
        }
        // Null means one of the first two headers was consumed. Returning true keeps reading
        // headers.
        vorbisSetup = createSetup(packet);
        if (vorbisSetup == null)
        {
            return true;
        }
        h0_2.c_2 idHeader = vorbisSetup.identificationHeader;

        // Order is identification header bytes, then the whole setup header.
        ArrayList<byte[]> initializationData = new ArrayList<>();
        initializationData.add(idHeader.j);
        initializationData.add(vorbisSetup.setupHeaderData);
        Metadata metadata = h0_2.c(u_2.n(vorbisSetup.commentHeader.b));

        setup.format =
                new t1_2.b_2()
                        .g0("audio/vorbis")
                        .I(idHeader.e)
                        .b0(idHeader.d)
                        .J(idHeader.b)
                        .h0(idHeader.c)
                        .V(initializationData)
                        .Z(metadata)
                        .G();
        return true;
    }

    @Override
    protected void reset(boolean resetSetupData)
    {
        super.reset(resetSetupData);
        if (resetSetupData)
        {
            // reset(false) keeps the parsed headers, so payload can follow without reparsing.
            vorbisSetup = null;
            identificationHeader = null;
            commentHeader = null;
        }
        prevBlockSize = 0;
        hasPreviousPacket = false;
    }

    /**
     * Parses the identification, comment and setup headers in turn, one per call.
     *
     * @param packet Packet to read setup data from.
     * @return {@link VorbisSetup} of the provided {@code packet}, or null if the packet isn't the
     *     final setup header of the stream.
     * @throws f3_2 If a header can't be parsed.
     */
    /* package */ VorbisSetup createSetup(i0_2 packet)
            throws f3_2
    {
        // Headers must come in order: identification, comment, setup, one per call.
        if (identificationHeader == null)
        {
            identificationHeader = h0_2.j(packet);
            return null;
        }
        else if (commentHeader == null)
        {
            commentHeader = h0_2.h(packet);
            return null;
        }

        // Copies the complete setup packet for the initialization data before parsing it.
        byte[] packetData = new byte[packet.g()];
        System.arraycopy(packet.e(), 0, packetData, 0, packet.g());
        h0_2.b_2[] iLogModes = h0_2.k(packet, identificationHeader.b);
        int iLogModes2 = h0_2.a(iLogModes.length - 1);
        return new VorbisSetup(identificationHeader, commentHeader, packetData, iLogModes, iLogModes2);
    }

    /* package */ static void writeGranulePosition(i0_2 packet, long granule)
    {
        // Makes room for 4 extra bytes after the current limit.
        if (packet.b() < packet.g() + 4)
        {
            // Ensure that the array is large enough
            com.zenmelin.workout.quarotia.R(Arrays.copyOf(packet.e(), packet.g() + 4));
        }
        else
        {
            // Set the new limit
            packet.T(packet.g() + 4);
        }
        // And write it.
        byte[] packetData = packet.e();
        // The low 32 bits are stored little-endian. Granule 0x12345 becomes bytes 45 23 01 00.
        packetData[packet.g() - 4] = (byte) (granule & 0xFF);
        packetData[packet.g() - 3] = (byte) ((granule >>> 8) & 0xFF);
        packetData[packet.g() - 2] = (byte) ((granule >>> 16) & 0xFF);
        packetData[packet.g() - 1] = (byte) ((granule >>> 24) & 0xFF);
    }

    /**
     * Returns the block size of a vorbis audio packet.
     *
     * @param packetFirstByte The first byte of the audio packet.
     * @param vorbisSetup The setup of the stream.
     */
    private static int getPacketBlockSize(byte packetFirstByte, VorbisSetup vorbisSetup)
    {
        // The mode number starts at bit 1; bit 0 was checked as the audio flag. The mode's flag a
        // picks identificationHeader.h over g.
        int modeNumber = extractBits(packetFirstByte, vorbisSetup.modeBits, 1);
        long modBits;
        if (!vorbisSetup.modes[modeNumber].a)
        {
            modBits = vorbisSetup.identificationHeader.g;
        }
        else
        {
            modBits = vorbisSetup.identificationHeader.h;
        }
        return (int) modBits;
    }

    /** Returns {@code length} bits of {@code value}, starting at bit {@code start}. */
    /* package */ static int extractBits(byte value, int length, int start)
    {
        // Example: value 0x6A, length 3, start 1 gives 0x35 & 7 = 5. The mask also drops
        // sign-extended bits of a negative byte. Length 0 gives 0.
        return (value >> start) & (255 >>> (8 - length));
    }

    /** Stores the parsed headers and the mode data. */
    /* package */ static final class VorbisSetup
    {
        public final h0_2.c_2 identificationHeader;
        public final h0_2.a_2 commentHeader;
        public final byte[] setupHeaderData;
        public final h0_2.b_2[] modes;
        public final int modeBits;

        public VorbisSetup(
                h0_2.c_2 identificationHeader,
                h0_2.a_2 commentHeader,
                byte[] setupHeaderData,
                h0_2.b_2[] modes,
                int modeBits)
        {
            this.identificationHeader = identificationHeader;
            this.commentHeader = commentHeader;
            this.setupHeaderData = setupHeaderData;
            this.modes = modes;
            this.modeBits = modeBits;
        }
    }
}
