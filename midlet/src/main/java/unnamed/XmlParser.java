package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads an XML document into an XmlElement tree; kXML does the tokenizing.
 */
public final class XmlParser {
    private XmlParser() {
    }

    /**
     * Parses the stream and returns the document node; the document element is its child.
     *
     * @throws IOException on a read error or malformed XML.
     */
    public static XmlElement parse(final InputStream in, final String encoding) throws IOException {
        final XmlElement root = new XmlElement();
        final LoadCallback cb = new XmlTreeBuilder(root);
        final KXmlParser parser = new KXmlParser();
        try {
            // kXML does not skip a UTF-8 byte order mark when the encoding is given.
            if (in.markSupported()) {
                in.mark(3);
                if ((in.read() != 0xEF) || (in.read() != 0xBB) || (in.read() != 0xBF)) {
                    in.reset();
                }
            }
            parser.setInput(in, encoding);
            cb.onStartDocument();
            int event = parser.next();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    final Hashtable attrs = new Hashtable();
                    for (int i = 0, n = parser.getAttributeCount(); i < n; i++) {
                        attrs.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                    }
                    cb.onStartTag(parser.getName(), attrs);
                } else if (event == XmlPullParser.END_TAG) {
                    cb.onEndTag();
                } else if ((event == XmlPullParser.TEXT) && (parser.getDepth() > 0) && !parser.isWhitespace()) {
                    cb.onText(parser.getText());
                }
                event = parser.next();
            }
        } catch (XmlPullParserException e) {
            throw new IOException(e.getMessage());
        }
        // A reply without any element (plain text, empty) is not an XML document.
        if (root.getChildCount() == 0) {
            throw new IOException("no XML element");
        }
        return root;
    }
}
