package mnews.unit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.talsavel.framework.Painter;

import unnamed.BitmapFont;
import unnamed.TextMetrics;
import unnamed.TextWrapper;

/** Text placement (TextMetrics anchors), word wrap (TextWrapper) and the bitmap font fallback. */
public class TextLayoutTest {

    /** Every char is the same width; drawText records where the text lands. */
    static class FixedFont extends TextMetrics {
        final int w;
        final int h;
        final List<String> drawn = new ArrayList<>();
        Painter lastPainter;

        FixedFont(int w, int h) {
            this.w = w;
            this.h = h;
        }

        public int charWidth(char ch) {
            return w;
        }

        public int textWidth(String text) {
            return w * text.length();
        }

        public int textHeight() {
            return h;
        }

        public void drawText(Painter gfx, String text, int x, int y) {
            lastPainter = gfx;
            drawn.add(text + "@" + x + "," + y);
        }
    }

    static List<String> wrap(String text, int width) {
        List<String> lines = new ArrayList<>();
        TextWrapper wrapper = new TextWrapper(new FixedFont(2, 10), new FixedFont(3, 12), text, width);
        while (wrapper.hasMoreElements()) {
            lines.add(wrapper.nextElement().toString());
        }
        return lines;
    }

    @Test
    public void drawTextAlignedMovesTopLeftByAnchor() {
        // Text "abcd" is 8 px wide and 10 px high, anchored at (100, 50).
        int[][] cases = {
            // anchor, expected x, expected y
            {0, 100, 50},                  // nothing given: LEFT | TOP
            {16 | 4, 100, 50},             // TOP | LEFT
            {1 | 2, 96, 45},               // HCENTER | VCENTER
            {8 | 32, 92, 40},              // RIGHT | BOTTOM
            {1 | 64, 96, 40},              // HCENTER | BASELINE counts as BOTTOM
            {6, 100, 45},                  // VCENTER | LEFT, as the lists draw their rows
        };
        Painter painter = new Painter();
        for (int[] c : cases) {
            FixedFont font = new FixedFont(2, 10);
            font.drawTextAligned(painter, "abcd", 100, 50, c[0]);
            assertEquals("anchor " + c[0], Arrays.asList("abcd@" + c[1] + "," + c[2]), font.drawn);
            assertSame(painter, font.lastPainter);
        }
    }

    @Test
    public void wrapsAtLastSpaceOrCutsLongWords() {
        assertEquals(Arrays.asList("aaa bbb ", "ccc"), wrap("aaa bbb ccc", 18));
        assertEquals(Arrays.asList("abcde", "fghij"), wrap("abcdefghij", 10)); // each char counted once
        assertEquals(Arrays.asList("ab\n", "cd"), wrap("ab\ncd", 100));
        assertEquals(Arrays.asList("aaaa ", "b"), wrap("aaaa b", 10)); // a last 1-char piece is kept
    }

    @Test
    public void dollarLineIsBoldUntilLineBreak() {
        // '$' starts a bold paragraph measured with the bold metrics (3 px); its wrapped pieces
        // carry a leading '$'; after the line break the text is normal again.
        assertEquals(Arrays.asList("$ab ", "$cd ef\n", "gh"), wrap("$ab cd ef\ngh", 20));
        assertEquals("a bold line right after another", Arrays.asList("$a\n", "$bcde", "$f"), wrap("$a\n$bcdef", 15));
    }

    @Test
    public void missingBitmapFontThrowsSoCallersFallBack() {
        try {
            new BitmapFont("/cFont.bmf");
            fail("no .bmf ships, so BitmapFont must throw");
        } catch (IOException expected) {
        }
    }
}
