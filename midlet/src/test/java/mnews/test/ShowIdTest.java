package mnews.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;

import org.junit.Test;

/** Job 15: keys 0 0 0 then # show the copy id over any screen (GameCanvas); # again hides it. */
public class ShowIdTest extends MenuTestBase {

    private boolean overlayUp() throws Exception {
        return Boolean.TRUE.equals(field(call(gameLoop(), "getCanvas"), "unlocked"));
    }

    private String copyId() throws Exception {
        return (String) call(call(midletClass("com.talsavel.mnews.AccountStore"), "getInstance"), "getAccountId");
    }

    /** Whether row y of the phone's screen has a pixel of this colour between x0 and x1. */
    private static boolean rowHas(BufferedImage img, int y, int x0, int x1, int rgb) {
        for (int x = x0; x < x1; x++) {
            if ((img.getRGB(x, y) & 0xffffff) == rgb) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void zeroZeroZeroPoundShowsTheCopyIdAndPoundHidesIt() throws Exception {
        startAtMainMenu();
        press(KEY_FIRE);                      // channels: getid gives this copy its id
        waitFor("a copy id", 10000, () -> !"".equals(copyId()));
        waitFor("the channels request to end", 10000, () -> "NewsListScreen".equals(currentScreenName())
            || Boolean.TRUE.equals(field(screen(0), "showingPrompt")));
        int before = rotation();

        press('0', '0', '0', KEY_POUND);
        assertTrue(overlayUp());
        assertEquals("that # is the overlay's, not the app's", before, rotation());
        Thread.sleep(150);                    // a frame painted with the overlay
        BufferedImage shown = ImageIO.read(screenshot("show-id"));
        int lineH = ((Integer) call(field(field(gameLoop(), "context"), "contentFont"), "textHeight")).intValue();
        int top = shown.getHeight() / 2 - lineH * 2;
        assertTrue("the orange frame", rowHas(shown, top + 1, 1, 4, 0xff6d0c));
        int idLine = 0;
        for (int y = top + 2 * lineH; y < top + 3 * lineH; y++) {
            idLine += rowHas(shown, y, 5, shown.getWidth() - 5, 0) ? 1 : 0;
        }
        assertTrue("the copy id " + copyId() + " written on its line", idLine > 0);

        press(KEY_POUND);
        assertFalse(overlayUp());
        assertEquals(before, rotation());
        Thread.sleep(150);
        assertFalse("gone from the screen", rowHas(ImageIO.read(screenshot("show-id-hidden")), top + 1, 1, 4, 0xff6d0c));
        assertNoErrors();
    }

    @Test
    public void anyOtherSequenceLeavesPoundToTheApp() throws Exception {
        startAtMainMenu();
        press('0', '0', KEY_POUND);
        assertFalse(overlayUp());
        assertEquals("# rotates as usual", 1, rotation());
        press('0', '0', '0', KEY_DOWN, KEY_POUND);
        assertFalse(overlayUp());
        assertEquals(2, rotation());
        assertNoErrors();
    }
}
