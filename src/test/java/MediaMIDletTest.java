/*
 * Launches MediaMIDlet headlessly, checks that its canvas is displayed in the detected mode, then
 * polls until the 32x32 square at the canvas centre shows the clip's last frame: four by four
 * blocks of 8x8 pixels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MediaMIDletTest {
    /** The clip's last frame, block by block: C1 (218, 82, 128), C2 (128, 106, 241), G grey 128. */
    private static final int C1 = 0xFFDD5588;
    private static final int C2 = 0xFF8866FF;
    private static final int G = 0xFF888888;
    private static final int[][] LAST_FRAME = {
        {C2, C2, C2, C2},
        {C2, G, C1, C2},
        {C1, C2, G, C2},
        {C2, C1, C2, G}
    };

    @Test
    public void startShowsTheCanvasAndPlaysTheClipToItsLastFrame() throws Exception {
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "MediaMIDlet"});
        Displayable current = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        assertTrue(current instanceof PixelCanvas);
        PixelCanvas canvas = (PixelCanvas) current;
        assertEquals(canvas.detectRenderMode(), canvas.getRenderMode());

        int[] expected = new int[32 * 32];
        for (int i = 0; i < expected.length; i++) {
            // The block row is i / 256 (8 rows of 32 pixels) and the block column is (i % 32) / 8;
            // for example i = 300 is row 9, column 12, so block [1][1], grey G.
            expected[i] = LAST_FRAME[i / 256][(i % 32) / 8];
        }
        int[] painted = new int[32 * 32];
        // Polls up to 100 times, 100 ms apart, so about ten seconds; the all-zero starting array
        // cannot equal expected, because every expected pixel is opaque.
        for (int wait = 0; wait < 100 && !Arrays.equals(expected, painted); wait++) {
            Thread.sleep(100);
            Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
            canvas.paint(image.getGraphics());
            // Reads the square centred on the canvas, where the centred render modes draw the
            // frame.
            image.getRGB(painted, 0, 32, (canvas.getWidth() - 32) >> 1, (canvas.getHeight() - 32) >> 1, 32, 32);
        }
        for (int i = 0; i < expected.length; i++) {
            // Comparing hex strings makes a failure show readable colours.
            assertEquals("pixel " + i % 32 + "," + i / 32, Integer.toHexString(expected[i]), Integer.toHexString(painted[i]));
        }
    }
}
