package mnews.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.function.IntPredicate;

import javax.imageio.ImageIO;

import org.junit.Test;

/** Keys 0 0 0 then # show the copy id over any screen (GameCanvas); # again hides it. */
public class ShowIdTest extends NetTestBase {

    private boolean overlayUp() throws Exception {
        return Boolean.TRUE.equals(field(call(gameLoop(), "getCanvas"), "unlocked"));
    }

    /** Whether row y of the phone's screen has a pixel between x0 and x1 that the test likes. */
    private static boolean rowHas(BufferedImage img, int y, int x0, int x1, IntPredicate rgb) {
        for (int x = x0; x < x1; x++) {
            if (rgb.test(img.getRGB(x, y) & 0xffffff)) {
                return true;
            }
        }
        return false;
    }

    private static final IntPredicate ORANGE = rgb -> rgb == 0xff6d0c;
    /** The overlay's black text, as the emulator smooths it. */
    private static final IntPredicate DARK = rgb -> (rgb >> 16) + (rgb >> 8 & 0xff) + (rgb & 0xff) < 200;

    @Test
    public void zeroZeroZeroPoundShowsTheCopyIdAndPoundHidesIt() throws Exception {
        startAtMainMenu();
        openCategories();                     // getid gives this copy its id
        assertFalse("".equals(accountId()));
        int before = rotation();

        pressAndTake('0', '0', '0', KEY_POUND);
        assertTrue(overlayUp());
        assertEquals("that # is the overlay's, not the app's", before, rotation());
        waitForPaints();
        BufferedImage shown = ImageIO.read(screenshot("show-id"));
        int lineH = ((Integer) call(field(field(gameLoop(), "assets"), "contentFont"), "textHeight")).intValue();
        int top = shown.getHeight() / 2 - lineH * 2;
        assertTrue("the orange frame", rowHas(shown, top + 1, 1, 4, ORANGE));
        int idLine = 0;
        for (int y = top + 2 * lineH; y < top + 3 * lineH; y++) {
            idLine += rowHas(shown, y, 5, shown.getWidth() - 5, DARK) ? 1 : 0;
        }
        assertTrue("the copy id " + accountId() + " written on its line", idLine > 0);

        pressAndTake(KEY_POUND);
        assertFalse(overlayUp());
        assertEquals(before, rotation());
        waitForPaints();
        assertFalse("gone from the screen", rowHas(ImageIO.read(screenshot("show-id-hidden")), top + 1, 1, 4, ORANGE));
        assertNoErrors("RecordStoreNotFoundException"); // the first getid replaces a store that is not there yet
    }

    @Test
    public void anyOtherSequenceLeavesPoundToTheApp() throws Exception {
        startAtMainMenu();
        pressAndTake('0', '0', KEY_POUND);
        assertFalse(overlayUp());
        assertEquals("# rotates as usual", 1, rotation());
        pressAndTake('0', '0', '0', KEY_DOWN, KEY_POUND);
        assertFalse(overlayUp());
        assertEquals(2, rotation());
        assertNoErrors();
    }
}
