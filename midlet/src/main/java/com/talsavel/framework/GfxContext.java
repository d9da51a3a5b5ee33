/*
 * A thin wrapper that forwards each drawing and clip call to a javax.microedition.lcdui.Graphics
 * object. setGraphics must be called before any other method, because every other method uses that
 * field directly.
 */
package com.talsavel.framework;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Context graphics, bọc quanh Graphics
 */
public final class GfxContext {

    /**
     * Replaced by setGraphics; the colour, font and clip live in this Graphics, not in the
     * wrapper.
     */
    private Graphics graphics;

    public final void setFont(Font font) {
        graphics.setFont(font);
    }

    public final int getClipHeight() {
        return graphics.getClipHeight();
    }

    public final int getClipX() {
        return graphics.getClipX();
    }

    public final int getClipY() {
        return graphics.getClipY();
    }

    public final int getClipWidth() {
        return graphics.getClipWidth();
    }

    public final void setClip(int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    /**
     * Narrows the clip to its intersection with this rectangle, whereas setClip replaces the clip
     * outright.
     */
    public final void clipRect(int x, int y, int width, int height) {
        graphics.clipRect(x, y, width, height);
    }

    public final void drawString(String text, int x, int y, int anchor) {
        graphics.drawString(text, x, y, anchor);
    }

    public final void drawImage(Image img, int x, int y, int anchor) {
        graphics.drawImage(img, x, y, anchor);
    }

    public final void setGraphics(Graphics g) {
        graphics = g;
    }

    public final void setColor(int color) {
        graphics.setColor(color);
    }

    public final void fillRect(int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }

    public final void drawRect(int x, int y, int width, int height) {
        graphics.drawRect(x, y, width, height);
    }

    public final void drawImageRegion(Image src, int xSrc, int ySrc, int width, int height,
        int transform, int xDest, int yDest, int anchor) {

        // transform takes the Sprite constants, for example TRANS_ROT90, and the image is turned
        // before it is anchored at xDest and yDest.
        graphics.drawRegion(src, xSrc, ySrc, width, height, transform, xDest, yDest, anchor);
    }
}
