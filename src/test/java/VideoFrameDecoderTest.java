/*
 * Builds chunks by hand and checks the ARGB4444 pixels that VideoFrameDecoder gives after setup,
 * an optional loadPlane, parseHeader and decodeStep. Most tests use one kind of op (DC fill, block
 * copy, motion vector, codebook or residual) over a frame of one to four 8x8 blocks. A mixed frame
 * checks that passes 1 and 2 give the same pixels as pass 0. decodeStep returns true for each
 * frame it decodes and false once the chunk's frames are used up.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VideoFrameDecoderTest {
    /**
     * Mode word for setup under which op 245 draws a DC block, 191 copies the block to the left
     * and 190 the block above; mode 0x05030000 moves DC to 247 and copy-left to 193.
     */
    private static final int KEY = 0x06000000;

    /**
     * A chunk as parseHeader reads it: frames-1 in the high nibble of byte 0, the frame codes
     * (zero), a reserved byte, the op stream's length (little-endian), the ops, one flag byte a
     * frame, the config bytes and the coefficient bytes.
     */
    static byte[] chunk(int frames, int[] ops, int[] flags, int[] configs, int[] coeffs) {
        // For one frame the header is 1 + 2 + 2 + 3 = 8 bytes, with the op length in bytes 6 and 7
        // and the ops from byte 8.
        int header = 1 + 2 * frames + 2 + 3;
        byte[] bytes = new byte[header + ops.length + flags.length + configs.length + coeffs.length];
        // Frame counts 1 to 16 fit the nibble; 2 frames store 1 << 4 = 0x10.
        bytes[0] = (byte) ((frames - 1) << 4);
        // Little-endian: low byte, then high byte.
        bytes[header - 2] = (byte) ops.length;
        bytes[header - 1] = (byte) (ops.length >> 8);
        int p = header;
        for (int[] part : new int[][] {ops, flags, configs, coeffs}) {
            for (int value : part) {
                // Values keep only their low byte, so 245 and 0xF7 can both be written as ints.
                bytes[p++] = (byte) value;
            }
        }
        return bytes;
    }

    static VideoFrameDecoder decoder(int width, int height, int mode) {
        VideoFrameDecoder decoder = new VideoFrameDecoder();
        // The flag byte is 4 for every decoder built here; only nonKeyFramesEndWithTheirChunk uses
        // 0.
        decoder.setup(width, height, 4, mode);
        return decoder;
    }

    /** Decodes a one-frame chunk by the given pass and checks that the chunk is then done. */
    static short[] decode(VideoFrameDecoder decoder, byte[] chunk, int pass) {
        assertEquals(1, decoder.parseHeader(chunk, 0, chunk.length));
        // An Analyzer is handed over only on pass 2; the second call must return false, proving
        // the chunk held exactly one frame.
        assertTrue(decoder.decodeStep(pass, pass == 2 ? new Analyzer() : null));
        assertFalse(decoder.decodeStep(pass, null));
        return decoder.getPixels();
    }

    static void assertRect(short[] pixels, int width, int x, int y, int w, int h, int colour) {
        for (int row = y; row < y + h; row++) {
            for (int col = x; col < x + w; col++) {
                // The colour is cast to short, so 0xF111 matches the sign-extended pixel.
                assertEquals("pixel " + col + "," + row, (short) colour, pixels[row * width + col]);
            }
        }
    }

    static void assertBlock(short[] pixels, int width, int x, int y, int colour) {
        assertRect(pixels, width, x, y, 8, 8, colour);
    }

    @Test
    public void greyDcBlocksWalkTheSecondRowRightToLeft() {
        short[] px = decode(decoder(16, 16, KEY), chunk(1, new int[] {245, 245, 245, 245}, new int[] {0},
                new int[0], new int[] {0x11, 0, 0x22, 0, 0x33, 0, 0x44, 0}), 0);
        // Each DC block takes two coefficient bytes, the first being its grey level (0x11 gives
        // 0xF111); blocks fill top-left, top-right, bottom-right, then bottom-left.
        assertBlock(px, 16, 0, 0, 0xF111);
        assertBlock(px, 16, 8, 0, 0xF222);
        assertBlock(px, 16, 8, 8, 0xF333);
        assertBlock(px, 16, 0, 8, 0xF444);
    }

    @Test
    public void configByteGivesDcBlockItsColour() {
        // config 0xF0 makes the edge steep, so the DC block reads u and v as bytes:
        // luma 128, u 16 -> 28, v -16 -> -22, g -6: (106, 134, 156)
        short[] px = decode(decoder(8, 8, KEY), chunk(1, new int[] {245}, new int[] {0x80},
                new int[] {0xF0}, new int[] {0x80, 0x90, 0x70}), 0);
        // (106, 134, 156) keeps the top nibbles 6, 8 and 9.
        assertBlock(px, 8, 0, 0, 0xF689);
    }

    @Test
    public void copyOpsRepeatTheLeftColumnAndTheRowAbove() {
        short[] px = decode(decoder(16, 16, KEY), chunk(1, new int[] {245, 191, 245, 190}, new int[] {0},
                new int[0], new int[] {0x11, 0, 0x33, 0}), 0);
        // Block (8,0) copies its left neighbour, (8,8) is a fresh DC block, and (0,8) copies the
        // block above it, (0,0).
        assertBlock(px, 16, 8, 0, 0xF111);
        assertBlock(px, 16, 8, 8, 0xF333);
        assertBlock(px, 16, 0, 8, 0xF111);
    }

    @Test
    public void motionVectorOpsCopyWholeAndHalfPixels() {
        // op 56: (0, -4) half pixels; op 67: (1, -4), averaging each pixel with its right neighbour
        short[] px = decode(decoder(16, 16, KEY), chunk(1, new int[] {245, 245, 56, 67}, new int[] {0},
                new int[0], new int[] {0x22, 0, 0x66, 0}), 0);
        // -4 half pixels is two whole rows up, so only rows 8 and 9 come from the block above and
        // are checked.
        assertRect(px, 16, 8, 8, 8, 2, 0xF666);
        assertRect(px, 16, 0, 8, 7, 2, 0xF222);
        // Column 7 averages its 0x222 with the 0x666 at column 8: each nibble is (2 + 6) / 2 = 4.
        assertRect(px, 16, 7, 8, 1, 2, 0xF444);
    }

    @Test
    public void vqBlockDrawsSamplesFromThePlane() {
        VideoFrameDecoder decoder = decoder(8, 8, KEY);
        byte[] plane = new byte[32];
        for (int i = 0; i < 32; i++) {
            // Two 16-byte entries, one for each 4x4 quadrant: entry 0 gives its four 2x2 cells
            // 0x40, 0x60, 0x80 and 0xA0, and entry 1 is 0x20 throughout.
            plane[i] = (byte) (i < 16 ? 0x40 + (i / 4) * 0x20 : 0x20);
        }
        decoder.loadPlane(plane, 0, 32, 0);
        // entries 0, 1, 1, 0 for the quadrants; u 16 -> 28, v 0: each pixel (s, s - 5, s + 28)
        short[] px = decode(decoder, chunk(1, new int[] {250}, new int[] {0}, new int[0],
                new int[] {0, 1, 1, 0, 0x90, 0x80}), 0);
        for (int q = 0; q < 8; q += 4) {
            // 0x40 is 64, so (64, 59, 92) keeps the nibbles 4, 3 and 5.
            assertRect(px, 8, q, q, 2, 2, 0xF435);
            assertRect(px, 8, q + 2, q, 2, 2, 0xF657);
            assertRect(px, 8, q, q + 2, 2, 2, 0xF879);
            assertRect(px, 8, q + 2, q + 2, 2, 2, 0xFA9B);
        }
        // Entry 1 for the off-diagonal quadrants: 32 gives (32, 27, 60), whose nibbles are 2, 1
        // and 3.
        assertRect(px, 8, 4, 0, 4, 4, 0xF213);
        assertRect(px, 8, 0, 4, 4, 4, 0xF213);
    }

    @Test
    public void residualAddsBothNibblePlanesToTheBlock() {
        VideoFrameDecoder decoder = decoder(8, 8, KEY);
        byte[] plane = new byte[16];
        int[] rows = {0x7F, 0x07, 0xF7, 0x77};
        for (int i = 0; i < 16; i++) {
            plane[i] = (byte) rows[i / 4];
        }
        decoder.loadPlane(plane, 0, 16, 3);
        // 0x88: the top-left quadrant takes entry 0 of both planes, high nibble * 2 - 14 plus
        // low nibble * 3 - 21: rows +24, -14, +16 and 0
        short[] px = decode(decoder, chunk(1, new int[] {245, 242}, new int[] {0}, new int[0],
                new int[] {0x80, 0, 0x88, 0, 0}), 0);
        assertRect(px, 8, 0, 0, 4, 1, 0xF9AA);
        assertRect(px, 8, 0, 1, 4, 1, 0xF777);
        assertRect(px, 8, 0, 2, 4, 1, 0xF999);
        assertRect(px, 8, 0, 3, 4, 1, 0xF888);
        // Only the top-left quadrant changes; the other three keep the DC grey 0x888.
        assertRect(px, 8, 4, 0, 4, 8, 0xF888);
        assertRect(px, 8, 0, 4, 4, 4, 0xF888);
    }

    @Test
    public void opcodeTable0503PutsDcAt247AndCopyLeftAt193() {
        short[] px = decode(decoder(16, 8, 0x05030000), chunk(1, new int[] {247, 193}, new int[] {0},
                new int[0], new int[] {0x55, 0}), 0);
        // Under this table op 193 copies the left block, so both blocks show 0x555.
        assertBlock(px, 16, 0, 0, 0xF555);
        assertBlock(px, 16, 8, 0, 0xF555);
    }

    @Test
    public void opcodeTable0503TakesThePixelResidualAt246() {
        // 0x80 with 0x11, 0x11: each 2x2 cell of the top-left quadrant gains 0x011
        short[] px = decode(decoder(8, 8, 0x05030000), chunk(1, new int[] {247, 246}, new int[] {0},
                new int[0], new int[] {0x55, 0, 0x80, 0x11, 0x11}), 0);
        assertRect(px, 8, 0, 0, 4, 4, 0xF566);
        // The other three quadrants keep the DC colour 0x555.
        assertRect(px, 8, 4, 0, 4, 8, 0xF555);
    }

    @Test
    public void cosineResidualKeepsItsDcBesideTheLastBasis() {
        // flags 0x81: DC index 15 adds 0x211, basis index 7 adds nothing
        short[] px = decode(decoder(8, 8, KEY), chunk(1, new int[] {245, 243}, new int[] {0}, new int[0],
                new int[] {0x11, 0, 0x81, 0xF7}), 0);
        // The DC block's 0x111 plus 0x211 gives 0x322.
        assertBlock(px, 8, 0, 0, 0xF322);
    }

    @Test
    public void analyzingPassSharesAResidualByItsOwnFlags() {
        // the fourth DC block has luma 0 and is followed by a delta residual on one quadrant
        VideoFrameDecoder decoder = decoder(16, 16, KEY);
        decoder.loadPlane(new byte[] {0x77}, 0, 1, 3);
        short[] px = decode(decoder, chunk(1, new int[] {245, 245, 245, 245, 241}, new int[] {0}, new int[0],
                new int[] {0x11, 0, 0x22, 0, 0x33, 0, 0, 0, 0x80, 0}), 2);
        // Checks that the third DC block, at (8,8), keeps 0x333.
        assertBlock(px, 16, 8, 8, 0xF333);
    }

    @Test
    public void nonKeyFramesEndWithTheirChunk() {
        VideoFrameDecoder decoder = new VideoFrameDecoder();
        decoder.setup(8, 8, 0, KEY);
        byte[] chunk = chunk(2, new int[0], new int[] {0, 0}, new int[0], new int[0]);
        // Two frames with no ops still take one step each before decodeStep reports the chunk
        // done.
        assertEquals(2, decoder.parseHeader(chunk, 0, chunk.length));
        assertTrue(decoder.decodeStep(0, null));
        assertTrue(decoder.decodeStep(0, null));
        assertFalse(decoder.decodeStep(0, null));
    }

    /** DC, copy, motion and residual ops over a 16x16 frame. */
    static short[] mixedFrame(int pass) {
        VideoFrameDecoder decoder = decoder(16, 16, KEY);
        // Four one-byte samples loaded in mode 3, as in the residual test.
        decoder.loadPlane(new byte[] {(byte) 0xF7, 0x07, 0x7F, 0x77}, 0, 4, 3);
        return decode(decoder, chunk(1, new int[] {245, 241, 191, 45, 245}, new int[] {0x80}, new int[] {0xF0},
                new int[] {0x40, 0x90, 0x70, 0x80, 0, 0x20, 0x60, 0x80}), pass);
    }

    @Test
    public void analyzingPassGivesThePixelsOfPassZero() {
        // Pass 2 with an Analyzer must leave exactly the pixels of pass 0.
        assertArrayEquals(mixedFrame(0), mixedFrame(2));
    }

    @Test
    public void noStatisticsPassGivesThePixelsOfPassZero() {
        // Pass 1 takes no Analyzer and must match pass 0 as well.
        assertArrayEquals(mixedFrame(0), mixedFrame(1));
    }

    @Test
    public void framesOfOneChunkContinueTheStreams() {
        VideoFrameDecoder decoder = decoder(16, 8, KEY);
        // Both frames read one op and coefficient stream: frame 1 takes 245, 245 with 0x88 and
        // 0x44, and frame 2 takes 183, 245 with 0x22.
        byte[] chunk = chunk(2, new int[] {245, 245, 183, 245}, new int[] {0, 0}, new int[0],
                new int[] {0x88, 0, 0x44, 0, 0x22, 0});
        assertEquals(2, decoder.parseHeader(chunk, 0, chunk.length));
        assertTrue(decoder.decodeStep(0, null));
        assertBlock(decoder.getPixels(), 16, 0, 0, 0xF888);
        assertBlock(decoder.getPixels(), 16, 8, 0, 0xF444);
        assertTrue(decoder.decodeStep(0, null));
        // Op 183 leaves block (0,0) as frame 1 drew it.
        assertBlock(decoder.getPixels(), 16, 0, 0, 0xF888);
        assertBlock(decoder.getPixels(), 16, 8, 0, 0xF222);
        assertFalse(decoder.decodeStep(0, null));
    }
}
