/*
 * Shows a PixelCanvas in the render mode it detects, prints the canvas, Bluetooth and media
 * capabilities, then plays a bundled clip on a thread of its own. run reads the clip's header into
 * a VideoFrameDecoder through setup and loadPlane. For each chunk it calls parseHeader and decodes
 * as many frames as that returns, handing each frame's pixels to the canvas and repainting before
 * the next. The canvas field is shared between the UI thread and the playback thread.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MediaMIDlet extends MIDlet implements Runnable {
    private PixelCanvas canvas;

    public void startApp() {
        // startApp may be called again after pauseApp; the non-null canvas makes later calls
        // return, so no second canvas or playback thread is made.
        if (canvas != null) {
            return;
        }
        canvas = new PixelCanvas();
        canvas.setRenderMode(canvas.detectRenderMode());
        Display.getDisplay(this).setCurrent(canvas);
        System.out.println("canvas capabilities " + canvas.getCapabilities() + ", mode " + canvas.getRenderMode());
        BluetoothProperties bluetooth = new BluetoothProperties();
        // Reads indices 0 to 9 only; the tests show index 10 has a key but throws on getProperty.
        for (int i = 0; i < 10; i++) {
            System.out.println(bluetooth.getPropertyKey(i) + ": " + bluetooth.getProperty(i));
        }
        MediaCapabilities media = new MediaCapabilities();
        String[][] formats = media.getSupportedFormats();
        // Both null checks let a device that reports no format list, or a null row, print nothing
        // instead of failing.
        for (int i = 0; formats != null && i < formats.length; i++) {
            for (int j = 0; formats[i] != null && j < formats[i].length; j++) {
                System.out.println("format " + formats[i][j]);
            }
        }
        System.out.println("volume control: " + media.hasVolumeControl());
        new Thread(this).start();
    }

    /**
     * Plays /video.bin: width and height (shorts), flag (byte), mode (int), the planes (a count,
     * then each one's loadPlane mode, length and bytes), then chunks to the end (length, bytes).
     */
    public void run() {
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/video.bin"));
            int width = in.readShort();
            int height = in.readShort();
            VideoFrameDecoder decoder = new VideoFrameDecoder();
            // setup has to run before loadPlane and parseHeader; the flag byte and the mode int go
            // straight from the stream into it.
            decoder.setup(width, height, in.readByte(), in.readInt());
            int planes = in.readByte();
            for (int i = 0; i < planes; i++) {
                int mode = in.readByte();
                byte[] plane = new byte[in.readShort()];
                in.readFully(plane);
                decoder.loadPlane(plane, 0, plane.length, mode);
            }
            // Clears the canvas buffers, so paints before the first frame only fill white.
            canvas.resetBuffers();
            // Each chunk is a short length and then that many bytes; available() ending at zero
            // stops playback at the resource's end.
            while (in.available() > 0) {
                byte[] chunk = new byte[in.readShort()];
                in.readFully(chunk);
                int frames = decoder.parseHeader(chunk, 0, chunk.length);
                for (int i = 0; i < frames; i++) {
                    // Pass 0 with no Analyzer is the plain decode used for display.
                    decoder.decodeStep(0, null);
                    canvas.setShortBuffer(decoder.getPixels(), width, height);
                    canvas.repaint();
                    // serviceRepaints waits for the paint to finish, so the 200 ms sleep paces the
                    // clip at about five frames a second.
                    canvas.serviceRepaints();
                    Thread.sleep(200);
                }
            }
            in.close();
        } catch (Exception ex) {
            // Any failure, such as a resource cut short in the middle of a chunk, ends playback
            // here, and the canvas keeps its last frame.
            System.out.println("video stopped: " + ex);
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }
}
