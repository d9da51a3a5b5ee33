/*
 * Runs XmlParser.parse over UTF-8 byte streams built from strings and checks the XmlElement tree
 * it returns. The result is a node holding the top-level elements as children, with entities
 * decoded in attributes and text. One test reads a getmessage-shaped reply that starts with a byte
 * order mark and a declaration, one reads text split around a child element, and one feeds replies
 * that must fail with IOException.
 */
package mnews.unit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import unnamed.XmlElement;
import unnamed.XmlParser;

/** XmlParser.parse builds the tree every reply parser reads; bad replies throw IOException. */
public class XmlParserTest {

    static XmlElement parse(String xml) throws IOException {
        // The encoding is passed by name and matches the bytes, which are always UTF-8 here.
        return XmlParser.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), "UTF-8");
    }

    @Test
    public void replyIsReadIntoTree() throws IOException {
        // UTF-8 BOM in front, as some servers send it; getmessage shape with entities in attributes.
        XmlElement doc = parse("\uFEFF<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<messages>\n"
                + "  <item type=\"2\"><item textstr=\"Tin &amp; b&#224;i &lt;m&#7899;i&gt;\"/></item>\n"
                + "  <item type=\"3\"><item textstr=\"\"><item number=\"8x85\" syntax=\"TIN\"/></item></item>\n"
                + "</messages>");
        // parse returns a node above the root element, so messages is its single child.
        assertEquals(1, doc.getChildCount());
        XmlElement messages = doc.getChild("messages");
        assertEquals("messages", messages.getTagName());
        assertEquals(2, messages.getChildCount());
        assertEquals("2", messages.getChild(0).getAttribute("type"));
        // Inside the attribute value, &amp;, &lt;, &gt; and the numeric references &#224; and
        // &#7899; are all decoded.
        assertEquals("Tin & bài <mới>", messages.getChild(0).getChild(0).getAttribute("textstr"));
        assertEquals("", messages.getChild(1).getChild(0).getAttribute("textstr"));
        assertEquals("8x85", messages.getChild(1).getChild(0).getChild(0).getAttribute("number"));
        // A missing attribute, an index past the last child and an absent tag name each give null
        // rather than throwing.
        assertNull(messages.getChild(0).getAttribute("missing"));
        assertNull(messages.getChild(2));
        assertNull(messages.getChild("news"));
        // Indentation between elements is not text.
        assertEquals("", messages.getText());
    }

    @Test
    public void textSplitByChildElementIsJoinedInOrder() throws IOException {
        XmlElement content = parse("<content>Hà Nội &amp; <b>TP.HCM</b> mưa lớn.\nTin 2</content>")
                .getChild("content");
        assertEquals(1, content.getChildCount());
        assertEquals("b", content.getChild(0).getTagName());
        // The child holds only its own text.
        assertEquals("TP.HCM", content.getChild(0).getText()); // text after </b> stays in <content>
        // The parent's text includes the child's text in document order, with the entity decoded
        // and the newline kept.
        assertEquals("Hà Nội & TP.HCM mưa lớn.\nTin 2", content.getText());
    }

    @Test
    public void badRepliesThrowIOException() {
        // Each reply fails for a different reason: a closing tag that does not match its open tag,
        // text with no element at all, and no input at all.
        String[] bad = {
            "<catalogs><item><id>1</id></catalogs>", // mismatched tags
            "Tài khoản: 12345",                      // plain text reply (getaccount), no element
            "",                                      // empty body
        };
        for (String reply : bad) {
            try {
                parse(reply);
                fail("no IOException for: " + reply);
            } catch (IOException expected) {
            }
        }
    }
}
