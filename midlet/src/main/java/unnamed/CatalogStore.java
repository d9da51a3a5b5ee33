/*
 * Turns XML byte arrays into catalog and news lists. parseCatalogs reads the "catalogs" element
 * and appends one Catalog per child to a vector kept by the single instance from getInstance. The
 * static parseNews builds and returns a new vector of NewsItem from the "news" element. Both stop
 * at the first error: parseCatalogs drops any Throwable silently, and parseNews prints the stack
 * trace. Either way, the entries parsed before the error are kept.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.util.Vector;

/**
 * Holds the parsed catalog list and parses catalog and news listings.
 */
public final class CatalogStore {

    /**
     * Grows across calls, because each parseCatalogs appends without checking. Parsing the same
     * listing twice gives duplicate catalogs.
     */
    private Vector catalogs = new Vector(30);

    /**
     * Parses the given catalog listing and appends the catalogs to the
     * catalog collection. Parse errors are ignored.
     *
     * @param data
     * @return always false.
     */
    public boolean parseCatalogs(final byte[] data) {
        try {
            final XmlElement root = XmlParser.parse(new ByteArrayInputStream(data), "UTF-8");

            final XmlNode catalogNode = root.getChild("catalogs");
            final int nodesCount = catalogNode.getChildCount();

            for (int i = 0; i < nodesCount; i++) {

                final XmlNode node = catalogNode.getChild(i);

                final String catId = node.getChild("id").getText();
                final String catName = node.getChild("name").getText();
                // Only the exact text "1" marks a catalog as premium; "true" or " 1" gives false.
                final boolean premium = "1".equals(node.getChild("p").getText());

                // The id is trimmed before parsing, so " 12 " gives 12. A non-numeric id throws
                // and ends the loop, keeping the catalogs added before it.
                catalogs.addElement(new Catalog(Integer.parseInt(catId.trim()),
                    catName, premium));

            }

        } catch (Throwable err) {
        }
        return false;
    }


    public static Vector parseNews(final byte[] data) {
        final Vector news = new Vector(30);
        try {
            final XmlElement root = XmlParser.parse(new ByteArrayInputStream(data), "UTF-8");

            final XmlNode newsNode = root.getChild("news");
            final int nodesCount = newsNode.getChildCount();

            for (int i = 0; i < nodesCount; i++) {
                final NewsItem item = new NewsItem();

                final XmlNode node = newsNode.getChild(i);

                item.newsId = node.getChild("id").getText();
                item.title = node.getChild("title").getText();
                item.description = node.getChild("des").getText();
                // A non-numeric nimage value throws NumberFormatException, which the catch below
                // takes. The returned vector then holds only the items before that node.
                item.imageCount = Integer.parseInt(node.getChild("nimage").getText());
                item.date = node.getChild("pname").getText();

                news.addElement(item);

            }

        } catch (Exception err) {

            err.printStackTrace();
        }

        // Never null: a failure at the root or "news" element returns an empty vector.
        return news;


    }

    public Vector getCatalogs() {
        return catalogs;
    }

    /**
     * Created on the first call, so getCatalogs always returns the same growing vector.
     */
    public static CatalogStore getInstance() {
        if (CatalogStore.instance == null) {
            CatalogStore.instance = new CatalogStore();
        }
        return CatalogStore.instance;
    }

    private CatalogStore() {

    }

    private static CatalogStore instance;

}
