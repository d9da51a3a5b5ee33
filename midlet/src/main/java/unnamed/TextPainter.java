/*
 * Wraps a platform Font for text measurement and drawing. The constructor always uses the
 * monospace face, whatever face is passed; style and size are used as given.
 */
package unnamed;

import com.talsavel.framework.Painter;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * System font metrics proxy.
 */
public final class TextPainter extends TextMetrics {
    private Font font;

    public TextPainter(final int face, final int style, final int size) {
        font = Font.getFont(Font.FACE_MONOSPACE, style, size);
    }

    public int textWidth(final String text) {
        return font.stringWidth(text);
    }

    public int charWidth(final char ch) {
        return font.charWidth(ch);
    }

    public int textHeight() {
        return font.getHeight();
    }

    /**
     * The font is set on the Painter for each call, and the top-left anchor makes (x, y) the
     * text's top-left corner.
     */
    public void drawText(final Painter gfx, final String text, final int x, final int y) {
        applyFont(gfx);
        gfx.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    private void applyFont(final Painter gfx) {
        gfx.setFont(font);
    }

}
