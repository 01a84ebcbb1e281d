package audio.ogg;

import g3.b1_2;
import g3.i0_2;

import j1.f3_2;
import j1.t1_2;

import java.io.IOException;

import o1.a0_2;
import o1.b0_2;
import o1.e0_2;
import o1.m_2;
import o1.n_2;

import org.checkerframework.checker.nullness.qual.EnsuresNonNull;
import org.checkerframework.checker.nullness.qual.EnsuresNonNullIf;
import org.checkerframework.checker.nullness.qual.RequiresNonNull;

/**
 * Reads the setup headers and then the payload packets of an ogg stream.
 */
@Deprecated
/* package */ abstract class OggExtractorBase
{
    /**
     * States run in order: headers, then payload, until input ends. reset(false) enters
     * STATE_READ_SETUP_HEADERS. That state calls input.o with the end-of-headers position and
     * moves straight to payload.
     */
    private static final int STATE_READ_HEADERS = 0;
    private static final int STATE_READ_SETUP_HEADERS = 1;
    private static final int STATE_READ_PAYLOAD = 2;
    private static final int STATE_END_OF_INPUT = 3;

    private final e_2 pageReader = new e_2();

    private n_2 extractorOutput;
    private e0_2 trackOutput;
    private g_2 oggSeeker;

    private long position;
    private long seekGranule;
    private long granulePosition;

    private SetupData setupData;
    private int state;
    private int sampleRate;
    private long lastPageSize;
    private boolean seekMapSent;
    private boolean formatSet;

    public OggExtractorBase()
    {
        setupData = new SetupData();
    }

    @EnsuresNonNull({"trackOutput", "extractorOutput"})
    private void ensureOutputs()
    {
        g3.a_2.i(trackOutput);
        b1_2.j(extractorOutput);
    }

    /**
     * Reads packets from the provided {@code input} until the setup headers have been read.
     *
     * @return True if the setup headers have been read, false if the input ended before.
     */
    @EnsuresNonNullIf(expression = "setupData.format", result = true)
    private boolean readSetupHeaders(m_2 input) throws IOException
    {
        while (pageReader.d(input))
        {
            // A positive lastPageSize makes readSamples take pageReader.c() without reading a new
            // page first. The page that ends the headers is therefore not read twice.
            lastPageSize = input.getPosition() - position;
            // False means the headers were already complete, so this packet is payload. position
            // is left at its start.
            if (!readSetupPacket(pageReader.c(), position, setupData))
            {
                return true;
            }
            position = input.getPosition();
        }
        // Input ended before the headers were complete, so every later read returns -1.
        state = STATE_END_OF_INPUT;
        return false;
    }

    /** Reads the headers and initializes the {@link #oggSeeker} so we can accept a seek request. */
    @RequiresNonNull("trackOutput")
    private int initSeeker(m_2 input) throws IOException
    {
        if (!readSetupHeaders(input))
        {
            return -1;
        }
        t1_2 format = this.setupData.format;
        // sampleRate is the divisor in convertGranuleToTime, so it must be set before any payload
        // is read.
        sampleRate = format.D;
        // Headers are read again after reset(true). formatSet keeps the format from reaching
        // trackOutput twice.
        if (!formatSet)
        {
            trackOutput.f(format);
            formatSet = true;
        }
        g_2 setupDataSeeker = this.setupData.seeker;
        if (setupDataSeeker != null)
        {
            // A seeker from the headers wins. Otherwise a length of -1 leaves the stream
            // unseekable.
            oggSeeker = setupDataSeeker;
        }
        else if (input.getLength() != -1L)
        {
            f_2 firstPayloadPageHeader = pageReader.b();
            boolean firstPayloadPageIsLastPage = (firstPayloadPageHeader.b & 0x04) != 0;
            oggSeeker =
                    new a_2(
                            this,
                            position,
                            input.getLength(),
                            firstPayloadPageHeader.h + firstPayloadPageHeader.i,
                            firstPayloadPageHeader.c,
                            firstPayloadPageIsLastPage);
        }
        else
        {
            oggSeeker = new UnseekableSeeker();
        }
        // The seeker must exist before switching to payload, because read() requires it there.
        state = STATE_READ_PAYLOAD;
        pageReader.f();
        return 0;
    }

    @RequiresNonNull({"trackOutput", "oggSeeker", "extractorOutput"})
    private int readSamples(m_2 input, a0_2 positionHolder)
            throws IOException
    {
        // 0 or more is a byte position to move to, returned as 1. -1 means continue. Below -1
        // encodes a granule as -(granule + 2); for example, -7 gives granule 5.
        long seekPosition = oggSeeker.a(input);
        if (seekPosition >= 0)
        {
            positionHolder.a = seekPosition;
            return 1;
        }
        if (seekPosition < -1)
        {
            setGranulePosition(-(seekPosition + 2));
        }
        // The seek map is sent once, after the seeker has seen the input.
        if (!seekMapSent)
        {
            b0_2 seekMap = g3.a_2.i(oggSeeker.b());
            extractorOutput.p(seekMap);
            seekMapSent = true;
        }
        if (lastPageSize > 0 || pageReader.d(input))
        {
            lastPageSize = 0;
            i0_2 packet = pageReader.c();
            long granulesInPacket = getGranuleCount(packet);
            // Packets ending before seekGranule are dropped. Example: seekGranule 1000,
            // granulePosition 900 and a 128-granule packet give 1028, so the packet is output with
            // the time of granule 900. After that, seekGranule -1 lets every packet through.
            if (granulesInPacket >= 0 && granulePosition + granulesInPacket >= seekGranule)
            {
                long timeUs = convertGranuleToTime(granulePosition);
                trackOutput.a(packet, packet.g());
                trackOutput.d(timeUs, 1, packet.g(), 0, null);
                seekGranule = -1;
            }
            granulePosition += granulesInPacket;
            return 0;
        }
        else
        {
            state = STATE_END_OF_INPUT;
            return -1;
        }
    }

    /** Returns the start time of a given granule timestamp. */
    protected long convertGranuleToTime(long granulePosition)
    {
        // Multiplies before dividing to keep precision. Example: granule 44100 at 44100 Hz gives
        // 1000000 us. A sampleRate of 0 throws ArithmeticException.
        return granulePosition * 1000000L / sampleRate;
    }

    /** Returns the granule timestamp of a given time. */
    protected long convertTimeToGranule(long timeUs)
    {
        // Example: 500000 us at 48000 Hz gives granule 24000.
        return sampleRate * timeUs / 1000000L;
    }

    /**
     * Starts from byte 0 with the headers read again.
     */
    void init(n_2 extractorOutput, e0_2 trackOutput)
    {
        this.extractorOutput = extractorOutput;
        this.trackOutput = trackOutput;
        reset(true);
    }

    /** Sets the current granule position. */
    protected void setGranulePosition(long granulePosition)
    {
        this.granulePosition = granulePosition;
    }

    /** Returns the number of granules in the given packet, or a negative value if it has no samples. */
    protected abstract long getGranuleCount(i0_2 packet);

    final int read(m_2 input, a0_2 positionHolder)
            throws IOException
    {
        ensureOutputs();
        switch (state)
        {
            case STATE_READ_HEADERS:
                return initSeeker(input);
            case STATE_READ_SETUP_HEADERS:
                input.o((int) position);
                state = STATE_READ_PAYLOAD;
                return 0;
            case STATE_READ_PAYLOAD:
                b1_2.j(oggSeeker);
                return readSamples(input, positionHolder);
            case STATE_END_OF_INPUT:
                return -1;
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * Reads the setup headers. {@code setupData.format} must be set if headers have been read
     * completely.
     *
     * @param packet The packet to read from.
     * @param packetPosition The position of {@code packet} in bytes.
     * @param setupData A {@link SetupData} instance, with {@code setupData.format} set if headers
     *     have been read completely.
     * @return True if the packet was consumed as a header packet, false if the headers have
     *     already been read completely.
     * @throws f3_2 If parsing setup headers fails.
     */
    @EnsuresNonNullIf(expression = "#3.format", result = false)
    protected abstract boolean readSetupPacket(i0_2 packet, long packetPosition, SetupData setupData)
            throws f3_2;

    /**
     * Resets the stream reading state. If {@code headerData} is true, the {@link #setupData} is
     * reset too and the headers are read again.
     */
    protected void reset(boolean headerData)
    {
        // True drops the parsed headers and reads from byte 0. False keeps them and goes back to
        // payload.
        if (headerData)
        {
            setupData = new SetupData();
            position = 0;
            state = STATE_READ_HEADERS;
        }
        else
        {
            state = STATE_READ_SETUP_HEADERS;
        }
        // -1 means no pending seek target.
        seekGranule = -1;
        granulePosition = 0;
    }

    final void seek(long timeUs, long timeApproxUs)
    {
        pageReader.e();
        if (timeUs == 0)
        {
            // Seeking to the start: the headers are read again unless the seek map was already sent.
            reset(!seekMapSent);
        }
        else if (state != STATE_READ_HEADERS)
        {
            seekGranule = convertTimeToGranule(timeApproxUs);
            b1_2.j(oggSeeker).c(seekGranule);
            state = STATE_READ_PAYLOAD;
        }
    }

    /** Stores the format and seeker set up from the headers. */
    static class SetupData
    {
        t1_2 format;
        g_2 seeker;
    }

    /**
     * Used when the length is unknown and the headers give no seeker. a always returns -1, so
     * readSamples never asks for a new position.
     */
    private static final class UnseekableSeeker implements g_2
    {
        @Override
        public long a(m_2 input)
        {
            return -1;
        }

        @Override
        public b0_2 b()
        {
            return new b0_2.b_2(-9223372036854775807L);
        }

        @Override
        public void c(long position)
        {
        }
    }
}
