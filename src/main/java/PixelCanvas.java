/*
 * Shows a pixel buffer, held either as 24-bit RGB ints or as ARGB4444 shorts, through one of three
 * drawing paths: Nokia DirectGraphics, MIDP 2.0 drawRGB, or one fillRect per pixel.
 * detectRenderMode and getCapabilities probe what the platform offers. The caller picks a path
 * with setRenderMode and hands in a buffer with setShortBuffer or setIntBuffer. paint then
 * converts the buffer to the format that path needs and caches the converted array. resetBuffers
 * drops both arrays and forces an immediate white clear.
 */
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class PixelCanvas extends Canvas {
    /**
     * The values 1, 2 and 4 are distinct bits, so getCapabilities can OR them together. -1 matches
     * the initial renderMode, under which paint draws no image.
     */
    public int MODE_NONE = -1;
    public int MODE_DIRECT_GRAPHICS = 4;
    public int MODE_DRAW_RGB = 2;
    public int MODE_FILL_RECT = 1;
    public int MODE_RESERVED = 8;

    public boolean directGraphicsSupported = false;
    public boolean drawRgbSupported = false;
    public boolean fillRectSupported = false;

    public boolean unusedFlag = false;
    public boolean hidden;
    public boolean needsClear;

    private int[] intPixels;
    private short[] shortPixels;
    private int pixelBits;
    private int bufferHeight;
    private int bufferWidth;
    private int renderMode = -1;
    private boolean capabilitiesDetected;

    public void resetBuffers() {
        shortPixels = null;
        intPixels = null;
        needsClear = true;
        hidden = false;
        repaint();
        serviceRepaints();
    }

    public int detectRenderMode() {
        // A profile string containing "2.0" is taken as MIDP 2.0, which provides Graphics.drawRGB.
        drawRgbSupported = System.getProperty("microedition.profiles").indexOf("2.0") != -1;
        try {
            Class.forName("com.nokia.mid.ui.DirectGraphics");
            directGraphicsSupported = true;
        } catch (ClassNotFoundException ex) {
            directGraphicsSupported = false;
        }
        fillRectSupported = true;
        capabilitiesDetected = true;
        // Preference order is DirectGraphics, then drawRGB, then per-pixel fillRect, which is
        // marked as always available.
        if (directGraphicsSupported) {
            return MODE_DIRECT_GRAPHICS;
        } else if (drawRgbSupported) {
            return MODE_DRAW_RGB;
        } else {
            return MODE_FILL_RECT;
        }
    }

    public int getCapabilities() {
        int capabilities = 0;
        // Detection runs here only if it has not run yet. Its returned mode is discarded and only
        // the flags are read.
        if (!capabilitiesDetected) {
            detectRenderMode();
        }
        if (fillRectSupported) {
            capabilities |= MODE_FILL_RECT;
        }
        if (drawRgbSupported) {
            capabilities |= MODE_DRAW_RGB;
        }
        if (directGraphicsSupported) {
            capabilities |= MODE_DIRECT_GRAPHICS;
        }
        return capabilities;
    }

    public void setRenderMode(int mode) {
        renderMode = mode;
    }

    public int getRenderMode() {
        return renderMode;
    }

    public void setShortBuffer(short[] pixels, int width, int height) {
        shortPixels = pixels;
        pixelBits = 12;
        bufferWidth = width;
        bufferHeight = height;
    }

    public void setIntBuffer(int[] pixels, int width, int height) {
        intPixels = pixels;
        pixelBits = 24;
        bufferWidth = width;
        bufferHeight = height;
    }

    public void paint(Graphics g) {
        int canvasWidth = getWidth();
        int canvasHeight = getHeight();
        // The first paint after resetBuffers only clears to white and skips the image; the next
        // paint draws it.
        if (needsClear) {
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, canvasWidth, canvasHeight);
            needsClear = false;
        } else {
            if (renderMode == MODE_DIRECT_GRAPHICS) {
                int x;
                if (intPixels != null) {
                    if (shortPixels == null) {
                        // The converted array is allocated once and refilled on every paint. It
                        // keeps its size until resetBuffers clears it.
                        shortPixels = new short[(bufferWidth * bufferHeight)];
                    }
                    // convert 24-bit RGB to opaque ARGB4444
                    for (x = 0; x < bufferWidth * bufferHeight; x++) {
                        // Keeps the top nibble of each channel and sets alpha to 0xF, so 0xFF8040
                        // becomes 0xFF84.
                        shortPixels[x] = (short) (((((intPixels[x] >> 12) & 0xf00) | 0xf000) | ((intPixels[x] >> 8) & 0xf0)) | ((intPixels[x] >> 4) & 0xf));
                    }
                }
                if (shortPixels != null) {
                    // Centres the image: a 240-wide canvas with a 176-wide buffer gives x = 32.
                    DirectUtils.getDirectGraphics(g).drawPixels(shortPixels, false, 0, bufferWidth, (canvasWidth - bufferWidth) >> 1, (canvasHeight - bufferHeight) >> 1, bufferWidth, bufferHeight, 0, 4444);
                }
            } else if (renderMode == MODE_DRAW_RGB) {
                if (shortPixels != null) {
                    if (intPixels == null) {
                        intPixels = new int[(bufferWidth * bufferHeight)];
                    }
                    // expand ARGB4444 to opaque 24-bit RGB
                    for (int x = 0; x < bufferWidth * bufferHeight; x++) {
                        // Moves each nibble to the top of its byte and leaves the low nibble zero,
                        // so 0xFF84 becomes 0xFFF08040 and 0xFF8040 round-trips as 0xF08040.
                        intPixels[x] = ((0xff000000 | ((shortPixels[x] << 12) & 0xf00000)) | ((shortPixels[x] << 8) & 0xf000)) | ((shortPixels[x] << 4) & 0xf0);
                    }
                }
                if (intPixels != null) {
                    g.drawRGB(intPixels, 0, bufferWidth, (canvasWidth - bufferWidth) >> 1, (canvasHeight - bufferHeight) >> 1, bufferWidth, bufferHeight, false);
                }
            } else if (renderMode == MODE_FILL_RECT) {
                if (shortPixels != null) {
                    int index = 0;
                    for (int y = 0; y < bufferHeight; y++) {
                        for (int x = 0; x < bufferWidth; x++) {
                            // Shifts each 4-bit channel into the top of a 0-255 value, so 0xFF84
                            // gives red 0xF0, green 0x80 and blue 0x40. The short buffer is used
                            // when both buffers are set.
                            g.setColor((shortPixels[index] >> 4) & 0xf0, shortPixels[index] & 0xf0, (shortPixels[index] << 4) & 0xf0);
                            // Pixels are drawn at their buffer coordinates, one 1x1 rectangle
                            // each, without the centring offsets.
                            g.fillRect(x, y, 1, 1);
                            index++;
                        }
                    }
                } else if (intPixels != null) {
                    int index = 0;
                    for (int y = 0; y < bufferHeight; y++) {
                        for (int x = 0; x < bufferWidth; x++) {
                            g.setColor((intPixels[index] >> 16) & 255, (intPixels[index] >> 8) & 255, intPixels[index] & 255);
                            g.fillRect(x, y, 1, 1);
                            index++;
                        }
                    }
                }
            }
        }
    }

    public void hideNotify() {
        // resetBuffers sets this back to false.
        hidden = true;
    }
}
