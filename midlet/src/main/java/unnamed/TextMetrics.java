package unnamed;

import javax.microedition.lcdui.Graphics;

import com.talsavel.framework.Painter;

/**
 * Font base: metrics and drawing of a text string, with lcdui-style anchors.
 */
public abstract class TextMetrics {
    /** Width of one character in pixels. */
    public abstract int charWidth(char ch);

    /** Width of a string in pixels. */
    public abstract int textWidth(String text);

    /** Line height in pixels. */
    public abstract int textHeight();

    /** Draws the text with its top-left corner at (x, y). */
    public abstract void drawText(Painter gfx, String text, int x, int y);

    /**
     * Draws the text at (x, y) placed by an lcdui anchor: HCENTER, RIGHT or LEFT, and TOP,
     * VCENTER or BOTTOM (BASELINE counts as BOTTOM); a missing part means LEFT / TOP.
     */
    public final void drawTextAligned(Painter gfx, String text, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= textWidth(text) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= textWidth(text);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= textHeight() / 2;
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            y -= textHeight();
        }
        drawText(gfx, text, x, y);
    }
}
