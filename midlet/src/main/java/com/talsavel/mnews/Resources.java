/*
 * Loads fonts and images from /res each time it is constructed and exposes them as public fields.
 * Bitmap fonts are tried first, with device fonts as the fallback, and the title font's height can
 * raise the shared Layout.barHeight.
 */
package com.talsavel.mnews;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import unnamed.BitmapFont;
import unnamed.TextMetrics;
import unnamed.TextPainter;

public final class Resources {
    private static boolean loaded = false;

    public TextMetrics contentFont, titleFont, menuFont;
    public Image titleBackground, progressBar, placeholderImage, waitingImage;

    public int itemHeight;
    public int itemWidth;

    public final int getItemHeight() {
        return this.itemHeight;
    }

    public final int getItemWidth() {
        return this.itemWidth;
    }

    public Resources() {

        /* Load Fonts. */

        try {
            // If any of the three bitmap fonts fails, all three are replaced by device fonts, so
            // the two kinds are never mixed.
            this.contentFont = new BitmapFont("/res/cFont.bmf");
            this.titleFont = new BitmapFont("/res/tFont.bmf");
            this.menuFont = new BitmapFont("/res/mFont.bmf");
        } catch (Exception e) {
            this.contentFont = new TextPainter(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
                Font.SIZE_MEDIUM);
            this.titleFont = new TextPainter(Font.FACE_MONOSPACE, Font.STYLE_BOLD,
                Font.SIZE_LARGE);
            this.menuFont = new TextPainter(Font.FACE_MONOSPACE, Font.STYLE_BOLD,
                Font.SIZE_LARGE);
        }

        try {
            // loadImage returns null instead of throwing, so a missing image leaves its field null
            // and the later images are still tried.
            this.progressBar = loadImage("bar.png");
            this.titleBackground = loadImage("title_bg.png");
            this.waitingImage = loadImage("waiting_img.png");
        } catch (Exception e) {
        }

        // Layout.barHeight is shared, so a taller title font raises it for every screen, with 4
        // pixels of padding.
        if (Layout.barHeight < titleFont.textHeight()) {
            // The bar is only raised when it is strictly shorter than the font, e.g. barHeight 12
            // with textHeight 14 becomes 18, while barHeight 14 stays unchanged.
            Layout.barHeight = titleFont.textHeight() + 4;
        }

        System.out.println(Layout.barHeight);
    }

    public static Image loadImage(String name) {
        /* Avoid OutOfMemoryError. */
        try {
            // Names are relative to /res/, e.g. "bar.png" loads "/res/bar.png".
            return Image.createImage(new StringBuffer().append("/res/").append(
				name).toString());
        } catch (Throwable e) {
            // Catching Throwable also covers Errors such as running out of memory, which map to
            // null.
            return null;
        }

    }
}
