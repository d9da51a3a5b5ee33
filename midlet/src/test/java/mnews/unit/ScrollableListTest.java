/*
 * Drives ScrollableList, ListView and NewsTextView with raw key codes and the fixed-width fonts
 * from TextLayoutTest, recording in commands the command ids their listener receives. Private
 * layout state such as visibleRows, visibleCount, overflowed, topRow and scrollRemaining is read
 * or set by reflection, through get or directly. Painting goes to RecordingGraphics, which keeps
 * only drawRegion calls as strings, so Painter and GfxContext can be compared on the exact region
 * they pass down. IntervalTimer is checked on its own with real sleeps.
 */
package mnews.unit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import com.talsavel.framework.GfxContext;
import com.talsavel.framework.IntervalTimer;
import com.talsavel.framework.ListView;
import com.talsavel.framework.Painter;
import com.talsavel.framework.ScrollableList;
import com.talsavel.mnews.NewsTextView;

/**
 * ScrollableList and ListView key handling (the menus' navigation) and row painting, the article view's scroll
 * keys, the IntervalTimer the lists scroll by, and the image regions the painters draw.
 */
public class ScrollableListTest {

    /**
     * Raw key codes as passed to handleKey; the tests expect each KEY_n to act as digit n.
     */
    static final int UP = -1, DOWN = -2, FIRE = -16;
    static final int KEY_0 = -524288, KEY_1 = -1024, KEY_2 = -2048, KEY_3 = -4096, KEY_9 = -262144;

    /**
     * JUnit builds a new test instance for each method, so commands starts empty in each test but
     * is not cleared when newList is called again within one.
     */
    final List<Integer> commands = new ArrayList<>();
    ScrollableList list;

    ScrollableList newList(int... ids) {
        // The lambda reads the field list when it is called, so it compares the source with the
        // list most recently built.
        list = new ScrollableList((type, command, source) -> {
            // Every command must arrive with type 5551 and with the list itself as its source.
            assertEquals(5551, type);
            assertSame(list, source);
            commands.add(command);
        }, new TextLayoutTest.FixedFont(2, 10), new TextLayoutTest.FixedFont(2, 12));
        // The list spans y 20 to 120 and is 176 wide; rows are laid out within these bounds.
        list.setBounds(0, 20, 176, 100);
        for (int id : ids) {
            list.addItem(id, "Mục " + id);
        }
        return list;
    }

    @Test
    public void arrowsWrapAndFireSelects() {
        newList(10, 20, 30);
        // Traced with ids 10, 20, 30: FIRE on the first row sends 10, UP wraps to 30 and FIRE
        // sends it, DOWN wraps to 10, DOWN moves to 20 and FIRE sends it, giving 10, 30, 20.
        assertTrue(list.handleKey(FIRE));
        assertTrue(list.handleKey(UP));      // top wraps to the bottom
        list.handleKey(FIRE);
        assertTrue(list.handleKey(DOWN));    // bottom wraps to the top
        list.handleKey(DOWN);
        list.handleKey(FIRE);
        assertFalse(list.handleKey(-7));     // other keys are not the list's
        assertEquals(Arrays.asList(10, 30, 20), commands);

        // commands keeps its three earlier entries, so a size still at 3 shows that the empty list
        // sent nothing.
        newList().handleKey(FIRE);           // an empty list fires nothing
        list.handleKey(UP);
        list.handleKey(FIRE);
        assertEquals(3, commands.size());
    }

    @Test
    public void typedItemNumberSelects() throws InterruptedException {
        newList(10, 20, 30);
        // Typed digits form a 1-based item number: 0 then 2 reads as 02, the second item, id 20.
        list.handleKey(KEY_0);
        assertTrue(list.handleKey(KEY_2));   // two digits pick item 2 at once
        assertEquals(Arrays.asList(20), commands);

        list.handleKey(KEY_1);
        list.handleKey(UP);                  // any other key drops the pending digit
        list.handleKey(KEY_3);               // one digit waits a second after the last key
        // This call comes within the second after KEY_3, so it must not fire yet.
        list.commitDigits();
        assertEquals(1, commands.size());
        // 1100 ms passes the one-second wait, so the next commit sends item 3, id 30.
        Thread.sleep(1100);
        list.commitDigits();
        list.commitDigits();                 // the typed number is used once
        assertEquals(Arrays.asList(20, 30), commands);

        list.handleKey(KEY_9);
        list.handleKey(KEY_9);               // "99": no such item
        assertEquals(2, commands.size());
        list.handleKey(KEY_0);
        list.handleKey(KEY_1);               // the dropped number leaves no digits behind
        assertEquals(Arrays.asList(20, 30, 10), commands);
    }

    @Test
    public void intervalTimerLatchesUntilRestart() throws InterruptedException {
        // A 50 ms interval, counted from construction.
        IntervalTimer timer = new IntervalTimer(50);
        assertFalse(timer.isExpired());
        Thread.sleep(80);
        assertTrue(timer.isExpired());
        // Once expired, the timer stays expired on repeated checks until restart begins a new
        // interval.
        assertTrue(timer.isExpired());
        timer.restart();
        assertFalse(timer.isExpired());
    }

    static Object get(Object target, String name) throws ReflectiveOperationException {
        // Starts at the runtime class and moves up one superclass at a time until the field is
        // found; the name must exist somewhere in that chain, because the loop has no other exit.
        for (Class<?> k = target.getClass(); ; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                // setAccessible lets the test read private fields of the framework classes.
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
    }

    /** Records the image regions drawn; the other calls the lists make draw nothing. */
    static class RecordingGraphics extends Graphics {
        /**
         * Each drawRegion call as source x,y, size, transform, destination and anchor, in call
         * order.
         */
        final List<String> regions = new ArrayList<>();

        /**
         * These empty overrides let paint make its other calls without drawing anything.
         */
        public void setClip(int x, int y, int w, int h) {
        }

        public void setColor(int rgb) {
        }

        public void fillRect(int x, int y, int w, int h) {
        }

        public void drawRect(int x, int y, int w, int h) {
        }

        public void drawLine(int x1, int y1, int x2, int y2) {
        }

        public void drawRegion(Image src, int xSrc, int ySrc, int w, int h, int transform, int xDest, int yDest,
                int anchor) {
            regions.add(xSrc + "," + ySrc + " " + w + "x" + h + " t" + transform + " at " + xDest + "," + yDest
                + " a" + anchor);
        }
    }

    /**
     * Wraps the Graphics in a Painter, the type that paint and drawRegion take.
     */
    static Painter painter(Graphics g) {
        Painter p = new Painter();
        p.setGraphics(g);
        return p;
    }

    @Test
    public void listViewDropsAnUnknownTypedNumberAndStaysOnAnEmptyList() throws Exception {
        // This listener records only command ids and checks neither type nor source.
        ListView view = new ListView((type, command, source) -> commands.add(command),
            new TextLayoutTest.FixedFont(2, 10), new TextLayoutTest.FixedFont(2, 12));
        view.setBounds(0, 20, 176, 100);
        for (int id : new int[] {10, 20, 30}) {
            view.addItem(id, "Mục " + id);
        }
        view.handleKey(KEY_9);
        view.handleKey(KEY_9);               // "99": no such item, and its digits go
        view.handleKey(KEY_0);
        view.handleKey(KEY_1);
        assertEquals(Arrays.asList(10), commands);

        // A null listener and no items: both UP and paint must run without error.
        ListView empty = new ListView(null, new TextLayoutTest.FixedFont(2, 10), new TextLayoutTest.FixedFont(2, 12));
        empty.setBounds(0, 20, 176, 100);
        empty.handleKey(UP);
        empty.paint(painter(new RecordingGraphics()), 0); // no row -1 to paint
    }

    @Test
    public void rowsThatFitBelowAHeaderMarkNoOverflow() throws Exception {
        ListView view = new ListView(null, new TextLayoutTest.FixedFont(2, 10), new TextLayoutTest.FixedFont(2, 12));
        // Bounds start at y 40, lower than newList's 20, as under a header; the row counts read
        // next follow from these bounds.
        view.setBounds(0, 40, 176, 100);
        // newList replaces the field list, which is then moved to the same bounds before its row
        // count is read.
        newList().setBounds(0, 40, 176, 100);
        // Exactly as many items are added as fit, so painting must not flag an overflow.
        for (int i = 0; i < (Integer) get(view, "visibleCount"); i++) {
            view.addItem(i, "Mục " + i);
        }
        for (int i = 0; i < (Integer) get(list, "visibleRows"); i++) {
            list.addItem(i, "Mục " + i);
        }
        view.paint(painter(new RecordingGraphics()), 0);
        list.paint(painter(new RecordingGraphics()), 0);
        assertFalse(ListView.class.getSimpleName(), (Boolean) get(view, "overflowed"));
        assertFalse(ScrollableList.class.getSimpleName(), (Boolean) get(list, "overflowed"));
    }

    @Test
    public void twoRowKeyNearTheEndMovesOnlyToTheLastPage() throws Exception {
        // A 60x60 article view, small enough that the twenty-word body wraps into more rows than
        // fit.
        NewsTextView view = new NewsTextView(null, new TextLayoutTest.FixedFont(2, 10), new TextLayoutTest.FixedFont(2, 12));
        view.setBounds(0, 0, 60, 60);
        view.setContent("Tin", "một hai ba bốn năm sáu bảy tám chín mười một hai ba bốn năm sáu bảy tám", "Nguồn");
        int rows = view.items.size(), visible = (Integer) get(view, "visibleRows");
        Field top = ScrollableList.class.getDeclaredField("topRow");
        top.setAccessible(true);
        // topRow is set one row short of the last page: with, say, 12 rows and 5 visible, topRow
        // is 6 while the last page starts at 7.
        top.set(view, rows - visible - 1);
        view.handleKey(-131072);             // key 8: two rows down, one left
        // Key 8 asks for two rows, but only one remains before the last page, so one row of scroll
        // is left pending.
        assertEquals(1, get(view, "scrollRemaining"));
    }

    @Test
    public void painterAndGfxContextDrawTheRegionAsked() {
        RecordingGraphics g = new RecordingGraphics();
        // HCENTER | VCENTER is 1 | 2, so it is recorded as anchor 3.
        painter(g).drawRegion(null, 5, 6, 30, 40, 2, 100, 120, Graphics.HCENTER | Graphics.VCENTER);
        GfxContext context = new GfxContext();
        context.setGraphics(g);
        context.drawImageRegion(null, 5, 6, 30, 40, 2, 100, 120, Graphics.HCENTER | Graphics.VCENTER);
        // Both calls pass their arguments through unchanged, so the two recorded strings are
        // identical.
        assertEquals(Arrays.asList("5,6 30x40 t2 at 100,120 a3", "5,6 30x40 t2 at 100,120 a3"), g.regions);
    }
}
