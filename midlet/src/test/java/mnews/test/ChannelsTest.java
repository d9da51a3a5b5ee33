/*
 * Checks the start-up handshake through two things: the order of endpoints in the stub server's
 * request log, and the copy id and rid held by the account object. Both ids are kept in the RMS
 * store bamoi_config. Each test restarts the MIDlet to see what happens next: the same id is read
 * back, a replaced server rejects it, or a deleted record makes the store unreadable. The request
 * log belongs to the test's server, so it spans MIDlet restarts unless the server itself is
 * replaced.
 */
package mnews.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import stubs.server.NewsServer;

/**
 * Channels on the first start (getid, the copy id and rid stored in RMS, getmessage, getcatalog, the category
 * list); on the next start the stored copy id is read back and getid is skipped.
 */
public class ChannelsTest extends NetTestBase {

    @Test
    public void firstStartGetsAnIdAndTheNextStartReusesIt() throws Exception {
        startAtMainMenu();
        press(KEY_FIRE);                                       // 1. channels
        waitForInfoPage();
        press(KEY_SOFT_RIGHT);                                 // past the info page
        waitForScreen("NewsListScreen", 5000);
        // getid comes first because the copy id it returns is sent with getmessage.
        assertEquals("getid, getmessage, getcatalog", "[getid, getmessage, getcatalog]", endpoints().toString());
        NewsServer.Request getid = server.getRequests("getid").get(0);
        assertEquals("generic_jad_mnews", getid.params.get("build_id"));
        assertEquals("1.0.0", getid.params.get("version"));
        // The ids the app stored are read from its account object and then matched against the
        // parameters getmessage sent.
        String copyId = accountId(), rid = (String) call(account(), "getRecordId");
        assertEquals(copyId, server.getRequests("getmessage").get(0).params.get("copy_id"));
        assertEquals(rid, server.getRequests("getmessage").get(0).params.get("rid"));
        assertEquals("the category list", "[1. Thời sự, 2. Thể thao, 3. Kinh tế, 4. Giải trí]", categoryRows().toString());
        waitForSlide();
        press(KEY_SOFT_RIGHT);                                 // back to the menu, and channels again
        waitForScreen("MainScreen", 3000);
        waitForSlide();
        press(KEY_FIRE);
        waitForScreen("NewsListScreen", 3000);
        // The log still holds only the three requests of the first opening, so reopening the
        // categories reuses the kept list.
        assertEquals("the list is kept: no request", 3, server.getRequestLog().size());

        restartMidlet();
        assertEquals("the stored copy id read back", copyId, accountId());
        assertEquals(rid, call(account(), "getRecordId"));
        // The log size before the second opening, so the subList below holds only the requests
        // made after the restart.
        int served = server.getRequestLog().size();
        waitForScreen("MainScreen", 5000);
        press(KEY_FIRE);
        // The first FIRE after a restart brings the menu state; only the second FIRE opens
        // channels.
        waitFor("the main menu", 3000, () -> mainState() == STATE_MENU);
        press(KEY_FIRE);
        waitForScreen("NewsListScreen", 10000);
        List<NewsServer.Request> again = server.getRequestLog().subList(served, server.getRequestLog().size());
        assertEquals("no getid on the next start", "getmessage", again.get(0).endpoint);
        assertEquals(copyId, again.get(0).params.get("copy_id"));
        assertEquals("getcatalog", again.get(1).endpoint);
        // Exactly two requests: getmessage with the stored copy id, then getcatalog, and no getid.
        assertEquals(2, again.size());
        assertEquals(4, categoryRows().size());
        assertNoErrors("RecordStoreNotFoundException");
    }

    @Test
    public void aStoredCopyIdTheServerNoLongerKnowsShowsTheRetryPage() throws Exception {
        startAtMainMenu();
        openCategories();
        server.stop();                                         // a new server takes over: it does not know the copy id
        server = new NewsServer(0, 0);
        server.start();
        restartMidlet();
        waitForScreen("MainScreen", 5000);
        press(KEY_FIRE);
        waitFor("the main menu", 3000, () -> mainState() == STATE_MENU);
        press(KEY_FIRE);
        // State 3 is the yes/no page; the new server answered getmessage with "2", so getcatalog
        // was never sent.
        waitFor("the retry page", 5000, () -> mainState() == 3); // STATE_CONF_YES_NO
        assertEquals("[getmessage]", endpoints().toString());
        assertEquals("2", new String(server.getRequests("getmessage").get(0).reply, "UTF-8"));
        assertEquals(string("MENU_RETRY"), field(screen(0), "messageText"));
        assertNoErrors("RecordStoreNotFoundException");
    }

    @Test
    public void anUnreadableStoredIdIsDroppedAndTheNextChannelsGetsANewOne() throws Exception {
        startAtMainMenu();
        openCategories();
        // The store is opened without creating it, so this throws at once if the first start did
        // not make it.
        RecordStore store = RecordStore.openRecordStore("bamoi_config", false);
        store.deleteRecord(1);                                 // the copy id's record is gone: reading fails
        store.closeRecordStore();
        restartMidlet();
        String[] stores = RecordStore.listRecordStores();     // null: no store at all
        // listRecordStores returns null when no store exists, so both null and a list without
        // bamoi_config pass.
        assertFalse("the unreadable store is deleted", stores != null && Arrays.asList(stores).contains("bamoi_config"));
        waitForScreen("MainScreen", 5000);
        press(KEY_FIRE);
        waitFor("the main menu", 3000, () -> mainState() == STATE_MENU);
        press(KEY_FIRE);
        waitForInfoPage();
        // The log spans the restart: the first three requests come from the first start, and the
        // second three show a new id being fetched.
        assertEquals("[getid, getmessage, getcatalog, getid, getmessage, getcatalog]", endpoints().toString());
        // InvalidRecordIDException is allowed as the expected error from reading the deleted
        // record.
        assertNoErrors("RecordStoreNotFoundException", "InvalidRecordIDException");
    }

    /** The labels of the category list (NewsListScreen's list). */
    private Vector<String> categoryRows() throws Exception {
        Vector<String> rows = new Vector<String>();
        // screen(7) is the category list screen; each item becomes its label through
        // String.valueOf.
        for (Object item : (Vector<?>) field(field(screen(7), "list"), "items")) {
            rows.add(String.valueOf(item));
        }
        return rows;
    }
}
