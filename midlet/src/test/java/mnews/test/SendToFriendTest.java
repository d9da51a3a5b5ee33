/*
 * Reaches the phone number TextBox from the second main menu row and checks its title, its numeric
 * constraint and its 15-character limit. Sending it empty raises the error alert and sends no SMS,
 * and back returns to the same box. A typed number raises the info alert and sends exactly one SMS
 * to that number carrying the SHARE_CLIENT string, then back lands on the game canvas in menu
 * state. The second test checks that back on the box sends nothing, even with a number typed.
 */
package mnews.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Send to a friend: the phone number box; an empty number shows the error alert; a number sends the invite. */
public class SendToFriendTest extends MenuTestBase {

    /**
     * Starts the app on every call, so each test begins from a fresh main menu.
     */
    private TextBox numberBox() throws Exception {
        startAtMainMenu();
        press(KEY_DOWN, KEY_FIRE);                             // 2. send to a friend
        // Polls up to 3 s, since the display switches to the box only after the key is handled.
        waitFor("the number box", 3000, () -> currentDisplayable() instanceof TextBox);
        return (TextBox) currentDisplayable();
    }

    /**
     * Allows 5 s because the alert appears only after the send attempt has finished.
     */
    private Alert alert() throws Exception {
        waitFor("an alert", 5000, () -> currentDisplayable() instanceof Alert);
        return (Alert) currentDisplayable();
    }

    @Test
    public void anEmptyNumberShowsTheErrorAndANumberGetsTheInvite() throws Exception {
        TextBox box = numberBox();
        assertEquals("Nhap so dien thoai", box.getTitle());
        // Masks off the modifier flags so only the base constraint is compared with NUMERIC.
        assertEquals(TextField.NUMERIC, box.getConstraints() & TextField.CONSTRAINT_MASK);
        assertEquals(15, box.getMaxSize());
        command("Dong y");
        Alert error = alert();
        assertEquals("Loi", error.getTitle());
        assertEquals("Vui long nhap so dien thoai hop le", error.getString());
        assertSame(AlertType.ERROR, error.getType());
        command("Quay lai");                                   // back to the box
        // The very same TextBox instance comes back, not a new box.
        assertSame(box, currentDisplayable());
        // The empty number must stop before any SMS goes out.
        assertTrue(smsSent().isEmpty());

        box.setString("0912345678");                           // typed into the phone's own number box
        command("Dong y");
        Alert result = alert();
        assertEquals("Thong tin", result.getTitle());
        assertEquals("Gui tin nhan thanh cong", result.getString());
        assertEquals(1, smsSent().size());
        assertEquals("0912345678", smsSent().get(0).number);
        assertEquals(string("SHARE_CLIENT"), smsSent().get(0).text);
        command("Quay lai");
        // After the result alert, back goes to the game loop's canvas, not to the number box.
        assertSame(call(gameLoop(), "getCanvas"), currentDisplayable());
        assertEquals(STATE_MENU, mainState());
        assertNoErrors();
    }

    @Test
    public void backOnTheNumberBoxReturnsToTheMenuWithNoSms() throws Exception {
        TextBox box = numberBox();
        box.setString("0912345678");
        command("Quay lai");
        assertSame(call(gameLoop(), "getCanvas"), currentDisplayable());
        assertEquals("MainScreen", currentScreenName());
        // One down from row 0 chose the entry, so the cursor is still on row 1.
        assertEquals(1, menuCursor());
        assertTrue(smsSent().isEmpty());
        assertNoErrors();
    }
}
