package mnews.test;

import java.util.Vector;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** What the main-menu, page, exit and show-id tests share: reaching the menu and reading its state. */
public abstract class MenuTestBase extends MidletTestBase {

    /** MainScreen's screenState values: the main menu (its STATE_SPLASH) and the thanks page. */
    static final int STATE_MENU = 2, STATE_THANKS = 6;
    /** Menu rows, 0-based: 1. channels, 2. send, 3. account, 4. help, 5. about. */
    static final int ROW_HELP = 3, ROW_ABOUT = 4;

    /** Starts the MIDlet, skips the splash with a key and returns the MainScreen showing the menu. */
    protected Object startAtMainMenu() throws Exception {
        startMidlet();
        waitForScreen("MainScreen", 10000);
        press(KEY_FIRE);
        waitFor("the main menu", 3000, () -> mainState() == STATE_MENU);
        return currentScreen();
    }

    protected int mainState() throws Exception {
        return ((Integer) field(currentScreen(), "screenState")).intValue();
    }

    /** MainScreen's menu (a framework ScrollableList). */
    protected Object menu() throws Exception {
        return field(screen(0), "menu");
    }

    protected int menuCursor() throws Exception {
        return ((Integer) field(menu(), "cursor")).intValue();
    }

    /**
     * Presses the keys, then waits until the game loop has taken them all (it takes one a frame; keyQueue.size()
     * locks the queue, which the loop holds while the screen handles the key).
     */
    protected void pressAndTake(int... keyCodes) throws Exception {
        press(keyCodes);
        waitFor("the keys to be taken", 3000, () -> ((Vector<?>) field(gameLoop(), "keyQueue")).size() == 0);
    }

    /** Waits for two more paints of the canvas (GameCanvas counts them in frameCount, 0 to 100 and round). */
    protected void waitForPaints() throws Exception {
        Object canvas = call(gameLoop(), "getCanvas");
        for (int i = 0; i < 2; i++) {
            int before = intField(canvas, "frameCount");
            waitFor("a paint", 3000, () -> intField(canvas, "frameCount") != before);
        }
    }

    protected int rotation() throws Exception {
        return ((Integer) field(gameLoop(), "rotation")).intValue();
    }

    protected static int intField(Object target, String name) throws Exception {
        return ((Integer) field(target, name)).intValue();
    }

    /** The title in a screen's header bar (BaseScreen.title; MainScreen has a field of that name too). */
    protected String headerTitle(Object screen) throws Exception {
        java.lang.reflect.Field f = midletClass("com.talsavel.mnews.BaseScreen").getDeclaredField("title");
        f.setAccessible(true);
        return (String) f.get(screen);
    }

    /** A string of the app's table (res/vn.dat), by key. */
    protected String string(String key) throws Exception {
        return (String) call(midletClass("com.talsavel.framework.Resources"), "getString", key);
    }

    /** The lines the text page (ListScreen, or MainScreen's message page) holds, joined by spaces. */
    protected static String lines(Object scrollingTextView) throws Exception {
        StringBuilder s = new StringBuilder();
        for (Object line : (Vector<?>) field(scrollingTextView, "items")) {
            s.append(line).append(' ');
        }
        return s.toString();
    }

    /** Waits until the slide onto the current screen has ended (scrollOffset back to 0). */
    protected void waitForSlide() throws Exception {
        waitFor("the slide to end", 3000, () -> intField(currentScreen(), "scrollOffset") == 0);
    }

    /** Touches the screen at x, y and lifts the finger there. */
    protected void tap(int x, int y) throws InterruptedException {
        DisplayAccess d = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
        d.pointerPressed(x, y);
        Thread.sleep(60);
        d.pointerReleased(x, y);
        Thread.sleep(120);
    }

    /** BaseScreen.getScreen(slot) of the running MIDlet (0 MainScreen, 1 the text page ListScreen). */
    protected Object screen(int slot) throws Exception {
        return call(midletClass("com.talsavel.mnews.BaseScreen"), "getScreen", slot);
    }
}
