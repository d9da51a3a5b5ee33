package unnamed;

import com.talsavel.framework.Painter;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font read from a .bmf resource.
 * <p>
 * Format (big-endian): int line height, short glyph count, then per glyph a char, short x,
 * short width; then the PNG strip holding every glyph side by side (rest of the resource).
 * A missing or unreadable resource throws IOException, so callers fall back to TextPainter.
 */
public final class BitmapFont extends TextMetrics {
    private final int height;

    private final char[] chars;

    private final short[] offsets;

    private final short[] widths;

    private final Image strip;

    public BitmapFont(final String resourcePath) throws IOException {
        final InputStream in = getClass().getResourceAsStream(resourcePath);
        if (in == null) {
            throw new IOException("missing font " + resourcePath);
        }
        try {
            final DataInputStream din = new DataInputStream(in);
            height = din.readInt();
            final int count = din.readShort();
            if ((height <= 0) || (count <= 0)) {
                throw new IOException("bad font " + resourcePath);
            }
            chars = new char[count];
            offsets = new short[count];
            widths = new short[count];
            for (int i = 0; i < count; i++) {
                chars[i] = din.readChar();
                offsets[i] = din.readShort();
                widths[i] = din.readShort();
            }
            try {
                strip = Image.createImage(din);
            } catch (RuntimeException e) {
                throw new IOException("bad font " + resourcePath);
            }
        } finally {
            in.close();
        }
    }

    private int indexOf(final char ch) {
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == ch) {
                return i;
            }
        }
        return -1;
    }

    public int charWidth(final char ch) {
        final int i = indexOf(ch);
        return i < 0 ? 0 : widths[i];
    }

    public int textWidth(final String text) {
        int w = 0;
        for (int i = 0; i < text.length(); i++) {
            w += charWidth(text.charAt(i));
        }
        return w;
    }

    public int textHeight() {
        return height;
    }

    public void drawText(final Painter gfx, final String text, int x, final int y) {
        final int clipX = gfx.getClipX();
        final int clipY = gfx.getClipY();
        final int clipWidth = gfx.getClipWidth();
        final int clipHeight = gfx.getClipHeight();
        for (int i = 0; i < text.length(); i++) {
            final int glyph = indexOf(text.charAt(i));
            if (glyph < 0) {
                continue;
            }
            // Blit the glyph: clip to its cell, draw the strip shifted by the glyph offset.
            gfx.setClip(clipX, clipY, clipWidth, clipHeight);
            gfx.clipRect(x, y, widths[glyph], height);
            gfx.drawImage(strip, x - offsets[glyph], y, Graphics.TOP | Graphics.LEFT);
            x += widths[glyph];
        }
        gfx.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
