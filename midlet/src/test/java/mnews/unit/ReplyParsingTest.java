/*
 * Feeds hand-built server replies, as UTF-8 bytes, to the model classes' parse methods and checks
 * what lands in the singletons CatalogStore, SubscriptionStore and AccountStore and in Message's
 * static list. Those stores outlive a single test, so list checks count from the size read before
 * parsing rather than from zero. Each test parses a well-formed reply and then a broken one, and
 * expects partial results, unchanged state or a thrown exception. The last test compresses a body
 * with java.util.zip and reads it back through GzipDecoder.
 */
package mnews.unit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

import com.talsavel.mnews.AccountStore;

import unnamed.Catalog;
import unnamed.CatalogStore;
import unnamed.GzipDecoder;
import unnamed.Message;
import unnamed.NewsItem;
import unnamed.Subscription;
import unnamed.SubscriptionStore;

/** The server replies (getcatalog, getnews, getid, getmessage, gzip bodies) read by the model classes. */
public class ReplyParsingTest {

    /**
     * Encodes as UTF-8 so the Vietnamese text reaches the parsers as the multi-byte sequences a
     * server would send.
     */
    static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void catalogsParsedUntilBadId() {
        // The test expects parseCatalogs to append to this same Vector, so the size change shows
        // through the reference fetched here.
        Vector catalogs = CatalogStore.getInstance().getCatalogs();
        // Earlier tests in the same JVM may have left catalogs in the singleton; counting from
        // here keeps the assertions independent of run order.
        int before = catalogs.size();
        CatalogStore.getInstance().parseCatalogs(utf8("<catalogs>"
                + "<item><id> 12</id><name>Thời sự</name><p>1</p></item>"
                + "<item><id>7</id><name> Thể thao</name><p> 1</p></item>"
                + "<item><id>8</id><name>Giải trí</name><p>0</p></item>"
                + "<item><id>x9</id><name>Lỗi</name><p>1</p></item>"
                + "<item><id>10</id><name>Sau lỗi</name><p>1</p></item>"
                + "</catalogs>"));
        // Five items are sent, but the fourth id "x9" is not a number: the first three are kept
        // and nothing after the bad id is, so the count grows by 3, not 4.
        assertEquals(before + 3, catalogs.size());
        Catalog first = (Catalog) catalogs.elementAt(before);
        // The id " 12" has a leading space yet reads as 12, so ids are expected to be trimmed
        // before parsing.
        assertEquals(12, first.getCatalogId());
        assertEquals("Thời sự", first.getCatalogName());
        assertTrue(first.isPremium());
        Catalog second = (Catalog) catalogs.elementAt(before + 1);
        // Names, unlike ids, keep their leading space.
        assertEquals(" Thể thao", second.getCatalogName());
        assertFalse("premium only for exactly \"1\"", second.isPremium());
        assertFalse(((Catalog) catalogs.elementAt(before + 2)).isPremium());
    }

    @Test
    public void newsParsedIntoCatalog() {
        // A fresh Catalog rather than one from the store, so its news list starts empty.
        Catalog catalog = new Catalog(12, "Thời sự", false);
        catalog.loadNews(utf8("<news>"
                + "<item><id>501</id><title>Mưa &amp; bão</title><des>Tóm tắt</des>"
                + "<nimage>3</nimage><pname>12/05/2011</pname></item>"
                + "<item><id>502</id><title>Hai</title><des/><nimage>0</nimage><pname>13/05</pname></item>"
                + "<item><id>503</id><title>Ba</title><des>x</des><nimage> 1</nimage><pname>14/05</pname></item>"
                + "</news>"));
        assertTrue(catalog.hasNews());
        // Three items are sent, but the third has nimage " 1" with a space and is not kept, so the
        // count is 2; catalog ids, by contrast, accept a leading space.
        assertEquals(2, catalog.getNewsCount());
        NewsItem item = (NewsItem) catalog.getNews().elementAt(0);
        assertEquals("501", item.newsId);
        // The &amp; entity in the title is decoded to a plain &.
        assertEquals("Mưa & bão", item.title);
        assertEquals("Tóm tắt", item.description);
        assertEquals(3, item.imageCount);
        assertEquals("12/05/2011", item.date);
        // An empty <des/> element gives "" rather than null.
        assertEquals("", ((NewsItem) catalog.getNews().elementAt(1)).description);

        // A bad reply gives an empty list, never null.
        catalog.loadNews(utf8("Service unavailable"));
        assertTrue(catalog.hasNews());
        assertEquals(0, catalog.getNewsCount());
    }

    @Test
    public void getIdSetsIdsOnlyWhenPresent() throws IOException {
        // AccountStore is a singleton, so the ids set here persist into later tests in the same
        // JVM.
        AccountStore account = AccountStore.getInstance();
        account.parseGetId(utf8("<getid id=\" C0PY42 \" rid=\"R7\"/>"));
        // The id attribute " C0PY42 " comes back trimmed.
        assertEquals("C0PY42", account.getAccountId());
        assertEquals("R7", account.getRecordId());
        account.parseGetId(utf8("<error>busy</error>"));
        // A reply with no getid element changes nothing: the record id set above survives.
        assertEquals("R7", account.getRecordId());
        try {
            // An unclosed tag makes the reply unreadable, and the IOException must reach the
            // caller.
            account.parseGetId(utf8("<getid id=\"1\""));
            fail("bad getid reply must throw");
        } catch (IOException expected) {
        }
    }

    @Test
    public void messagesOfEachType() throws IOException {
        Vector subscriptions = SubscriptionStore.getInstance().getSubscriptions();
        // Subscriptions are appended to the singleton store, so the count is taken before parsing.
        int before = subscriptions.size();
        AccountStore account = AccountStore.getInstance();
        // One reply holds one item of each type from 1 to 5; each wraps an inner item whose
        // textstr carries the text, and types 3 and 5 nest further items holding the offers and
        // the account state.
        Message.parseMessages(utf8("<messages>"
                + "<item type=\"1\"><item textstr=\"http://m.news.example/mnews.jad\"/></item>"
                + "<item type=\"2\"><item textstr=\"Chào bạn\"/></item>"
                + "<item type=\"3\"><item textstr=\"\">"
                + "<item number=\"8185\" price=\"1000đ\" notify=\"Gói ngày\" syntax=\"TIN NGAY\"/>"
                + "<item number=\"8785\" price=\"15000đ\" notify=\"Gói tháng\" syntax=\"TIN THANG\"/>"
                + "</item></item>"
                + "<item type=\"4\"><item textstr=\"Tài khoản hết hạn\"/></item>"
                + "<item type=\"5\"><item textstr=\"\">"
                + "<item notify=\"2\" type=\"3\" token=\"tok9\" expired=\"2011-06-01\"/></item></item>"
                + "</messages>"));
        Vector messages = Message.getMessages();
        // Only types 1 and 2 become Message objects; the test finds the other three types' data in
        // the stores instead.
        assertEquals(2, messages.size());
        assertEquals(1, ((Message) messages.elementAt(0)).getType());
        assertEquals("http://m.news.example/mnews.jad", ((Message) messages.elementAt(0)).getText());
        assertEquals(2, ((Message) messages.elementAt(1)).getType());
        assertEquals("Chào bạn", ((Message) messages.elementAt(1)).getText());

        // Type 3 lists two offers, so two subscriptions are added in reply order, which puts the
        // monthly one at before + 1.
        assertEquals(before + 2, subscriptions.size());
        Subscription s = (Subscription) subscriptions.elementAt(before + 1);
        assertEquals(Arrays.asList("8785", "15000đ", "Gói tháng", "TIN THANG"),
                Arrays.asList(s.getNumber(), s.getPrice(), s.getNotify(), s.getSyntax()));

        // Type 4's text becomes the account message.
        assertEquals("Tài khoản hết hạn", account.getMessage());
        // From type 5, notify "2" becomes the count, and with type "3" the test expects both read
        // and write to be allowed.
        assertEquals(2, account.getCount());
        assertTrue(account.isCanRead());
        assertTrue(account.isCanWrite());
        assertEquals("tok9", account.getToken());
        assertEquals("2011-06-01", account.getExpiry());

        // Each parse replaces the list; a bad type throws, which MainScreen turns into a retry.
        Message.parseMessages(utf8("<messages/>"));
        // An empty messages element clears the two messages kept earlier.
        assertEquals(0, Message.getMessages().size());
        try {
            // A non-numeric type surfaces as NumberFormatException, not IOException.
            Message.parseMessages(utf8("<messages><item type=\"x\"><item textstr=\"a\"/></item></messages>"));
            fail("bad message type must throw");
        } catch (NumberFormatException expected) {
        }
    }

    @Test
    public void gzipDecodedPlainAndCorruptThrow() throws IOException {
        byte[] plain = utf8("<catalogs><item><id>1</id><name>Thời sự</name><p>0</p></item></catalogs>");
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Closing the gzip stream writes its trailer, so the byte array is read only after the try
        // block ends.
        try (GZIPOutputStream gz = new GZIPOutputStream(buf)) {
            gz.write(plain);
        }
        byte[] gzipped = buf.toByteArray();
        assertArrayEquals(plain, GzipDecoder.decode(gzipped));

        byte[] corrupt = Arrays.copyOf(gzipped, gzipped.length);
        // A gzip header is 10 bytes long, so overwriting from index 10 onward keeps a valid header
        // and ruins only the compressed data and trailer; decode must detect this rather than
        // return garbage.
        for (int i = 10; i < corrupt.length; i++) {
            corrupt[i] = (byte) 0xff;
        }
        // The plain bytes have no gzip header at all; both inputs must fail with IOException.
        for (byte[] notGzip : new byte[][] {plain, corrupt}) {
            try {
                GzipDecoder.decode(notGzip);
                fail("IOException expected");
            } catch (IOException expected) {
            }
        }
    }
}
