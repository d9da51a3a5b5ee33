package mnews.unit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.talsavel.framework.IntervalTimer;
import com.talsavel.framework.ScrollableList;

/** ScrollableList key handling (the menus' navigation) and the IntervalTimer it scrolls by. */
public class ScrollableListTest {

    static final int UP = -1, DOWN = -2, FIRE = -16;
    static final int KEY_0 = -524288, KEY_1 = -1024, KEY_2 = -2048, KEY_3 = -4096, KEY_9 = -262144;

    final List<Integer> commands = new ArrayList<>();
    ScrollableList list;

    ScrollableList newList(int... ids) {
        list = new ScrollableList((type, command, source) -> {
            assertEquals(5551, type);
            assertSame(list, source);
            commands.add(command);
        }, new TextLayoutTest.FixedFont(2, 10), new TextLayoutTest.FixedFont(2, 12));
        list.setBounds(0, 20, 176, 100);
        for (int id : ids) {
            list.addItem(id, "Mục " + id);
        }
        return list;
    }

    @Test
    public void arrowsWrapAndFireSelects() {
        newList(10, 20, 30);
        assertTrue(list.handleKey(FIRE));
        assertTrue(list.handleKey(UP));      // top wraps to the bottom
        list.handleKey(FIRE);
        assertTrue(list.handleKey(DOWN));    // bottom wraps to the top
        list.handleKey(DOWN);
        list.handleKey(FIRE);
        assertFalse(list.handleKey(-7));     // other keys are not the list's
        assertEquals(Arrays.asList(10, 30, 20), commands);

        newList().handleKey(FIRE);           // an empty list fires nothing
        list.handleKey(UP);
        list.handleKey(FIRE);
        assertEquals(3, commands.size());
    }

    @Test
    public void typedItemNumberSelects() throws InterruptedException {
        newList(10, 20, 30);
        list.handleKey(KEY_0);
        assertTrue(list.handleKey(KEY_2));   // two digits pick item 2 at once
        assertEquals(Arrays.asList(20), commands);

        list.handleKey(KEY_1);
        list.handleKey(UP);                  // any other key drops the pending digit
        list.handleKey(KEY_3);               // one digit waits a second after the last key
        list.commitDigits();
        assertEquals(1, commands.size());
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
        IntervalTimer timer = new IntervalTimer(50);
        assertFalse(timer.isExpired());
        Thread.sleep(80);
        assertTrue(timer.isExpired());
        assertTrue(timer.isExpired());
        timer.restart();
        assertFalse(timer.isExpired());
    }
}
