/*
 * Paints 2x2 buffers through PixelCanvas in each render mode on a headless emulator and checks the
 * ARGB pixels that come out. Short buffers are ARGB4444 and int buffers are 24-bit RGB. Direct
 * graphics repeats each nibble, so both buffer kinds show four bits per channel. drawRGB and
 * fillRect put a short's nibble in the top of the channel and keep ints whole. The direct graphics
 * and drawRGB modes centre the picture, while fillRect draws from the top left.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class PixelCanvasTest {
    /**
     * ARGB4444 values; 0xF5A3, for example, is alpha F, then red 5, green A and blue 3.
     */
    private static final short[] SHORTS = {(short) 0xFF84, (short) 0xF0F0, (short) 0xF00F, (short) 0xF5A3};
    private static final int[] INTS = {0xFF8040, 0x00FF00, 0x0000FF, 0x123456};

    @BeforeClass
    public static void startDevice() {
        org.microemu.app.Headless.main(new String[] {"--rms", "memory"});
    }

    /** Paints a 2x2 buffer in the given mode and returns the 2x2 pixels at x, y of the picture. */
    static int[] paint(int mode, short[] shorts, int[] ints, boolean centred) {
        PixelCanvas canvas = new PixelCanvas();
        canvas.setRenderMode(mode);
        if (shorts != null) {
            // Clones, so a canvas that keeps the array cannot change the shared constants between
            // tests.
            canvas.setShortBuffer(shorts.clone(), 2, 2);
        } else {
            canvas.setIntBuffer(ints.clone(), 2, 2);
        }
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        canvas.paint(image.getGraphics());
        // The offset of a centred 2x2 picture; the shift rounds down when the canvas size is odd.
        int x = centred ? (canvas.getWidth() - 2) >> 1 : 0;
        int y = centred ? (canvas.getHeight() - 2) >> 1 : 0;
        int[] argb = new int[4];
        image.getRGB(argb, 0, 2, x, y, 2, 2);
        return argb;
    }

    static void assertPixels(int[] expected, int[] actual) {
        for (int i = 0; i < 4; i++) {
            assertEquals("pixel " + i, Integer.toHexString(expected[i]), Integer.toHexString(actual[i]));
        }
    }

    @Test
    public void directGraphicsIsDetectedFirst() {
        PixelCanvas canvas = new PixelCanvas();
        assertEquals(canvas.MODE_DIRECT_GRAPHICS, canvas.detectRenderMode());
        // Detection picks direct graphics first on this emulator, with a capability value of 7.
        assertEquals(7, canvas.getCapabilities());
    }

    @Test
    public void directGraphicsPaintsArgb4444Centred() {
        int mode = new PixelCanvas().MODE_DIRECT_GRAPHICS;
        // Each nibble is repeated: 0xF5A3 gives 0xFF55AA33.
        assertPixels(new int[] {0xFFFF8844, 0xFF00FF00, 0xFF0000FF, 0xFF55AA33}, paint(mode, SHORTS, null, true));
        // 24-bit pixels keep the top nibble of each channel
        assertPixels(new int[] {0xFFFF8844, 0xFF00FF00, 0xFF0000FF, 0xFF113355}, paint(mode, null, INTS, true));
    }

    @Test
    public void drawRgbPaintsCentred() {
        int mode = new PixelCanvas().MODE_DRAW_RGB;
        // drawRGB puts each nibble in the high half of its channel, so 0xF5A3 gives 0xFF50A030
        // rather than 0xFF55AA33, while ints pass through with full alpha.
        assertPixels(new int[] {0xFFF08040, 0xFF00F000, 0xFF0000F0, 0xFF50A030}, paint(mode, SHORTS, null, true));
        assertPixels(new int[] {0xFFFF8040, 0xFF00FF00, 0xFF0000FF, 0xFF123456}, paint(mode, null, INTS, true));
    }

    @Test
    public void fillRectPaintsFromTheTopLeft() {
        int mode = new PixelCanvas().MODE_FILL_RECT;
        // Same colours as drawRGB, but read at 0,0 because fillRect does not centre.
        assertPixels(new int[] {0xFFF08040, 0xFF00F000, 0xFF0000F0, 0xFF50A030}, paint(mode, SHORTS, null, false));
        assertPixels(new int[] {0xFFFF8040, 0xFF00FF00, 0xFF0000FF, 0xFF123456}, paint(mode, null, INTS, false));
    }

    @Test
    public void afterResetBuffersTheNextPaintOnlyFillsWhite() {
        PixelCanvas canvas = new PixelCanvas();
        canvas.setRenderMode(canvas.MODE_FILL_RECT);
        canvas.setShortBuffer(SHORTS.clone(), 2, 2);
        canvas.resetBuffers();
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        Graphics g = image.getGraphics();
        // Blackens the image first, so white pixels show that the paint itself filled the
        // background.
        g.setColor(0);
        g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        canvas.paint(g);
        int[] argb = new int[4];
        image.getRGB(argb, 0, 2, 0, 0, 2, 2);
        // After resetBuffers no buffer is drawn: all four pixels are the white fill.
        assertPixels(new int[] {0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF}, argb);
    }
}
