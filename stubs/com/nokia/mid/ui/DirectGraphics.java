/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no package registry serves: only the
 * drawPixels form that PixelCanvas calls. DirectUtils.getDirectGraphics hands one out.
 */
package com.nokia.mid.ui;

public interface DirectGraphics {
    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format);
}
