/*
 * Part of the news server stand-in (stands in for the product's news service): the sample data,
 * read from the classpath files /stubs/data/news.xml and /stubs/data/messages.xml (stubs/data/ in the tree).
 */
package stubs.server;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

final class NewsData {

    static final class Category {
        String id, name;
        boolean premium;
        final List<Article> articles = new ArrayList<Article>();
    }

    static final class Article {
        String id, date, title, summary, content;
        int images;
    }

    static final class Option {
        String number, price, notify, syntax;
    }

    final List<Category> categories = new ArrayList<Category>();
    final List<Option> options = new ArrayList<Option>();
    String infoText, updateText, optionsText, expiredText, activeText;

    static NewsData load() {
        try {
            NewsData d = new NewsData();
            Element news = read("news.xml");
            NodeList cats = news.getElementsByTagName("category");
            for (int i = 0; i < cats.getLength(); i++) {
                Element c = (Element) cats.item(i);
                Category cat = new Category();
                cat.id = c.getAttribute("id");
                cat.name = c.getAttribute("name");
                cat.premium = "1".equals(c.getAttribute("p"));
                NodeList arts = c.getElementsByTagName("article");
                for (int j = 0; j < arts.getLength(); j++) {
                    Element a = (Element) arts.item(j);
                    Article art = new Article();
                    art.id = a.getAttribute("id");
                    art.date = a.getAttribute("date");
                    art.images = Integer.parseInt(a.getAttribute("images"));
                    art.title = text(a, "title");
                    art.summary = text(a, "summary");
                    art.content = text(a, "content");
                    cat.articles.add(art);
                }
                d.categories.add(cat);
            }
            Element msg = read("messages.xml");
            d.infoText = text(msg, "info");
            d.updateText = text(msg, "update");
            d.expiredText = text(msg, "expired");
            d.activeText = text(msg, "active");
            Element opts = (Element) msg.getElementsByTagName("options").item(0);
            d.optionsText = opts.getAttribute("text");
            NodeList os = opts.getElementsByTagName("option");
            for (int i = 0; i < os.getLength(); i++) {
                Element o = (Element) os.item(i);
                Option opt = new Option();
                opt.number = o.getAttribute("number");
                opt.price = o.getAttribute("price");
                opt.notify = o.getAttribute("notify");
                opt.syntax = o.getAttribute("syntax");
                d.options.add(opt);
            }
            return d;
        } catch (Exception e) {
            throw new IllegalStateException("cannot read the news server data: " + e, e);
        }
    }

    Category category(String id) {
        for (Category c : categories) {
            if (c.id.equals(id)) {
                return c;
            }
        }
        return null;
    }

    Article article(String id) {
        for (Category c : categories) {
            for (Article a : c.articles) {
                if (a.id.equals(id)) {
                    return a;
                }
            }
        }
        return null;
    }

    private static Element read(String name) throws Exception {
        InputStream in = NewsData.class.getResourceAsStream("/stubs/data/" + name);
        if (in == null) {
            throw new IllegalStateException("missing /stubs/data/" + name);
        }
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            return doc.getDocumentElement();
        } finally {
            in.close();
        }
    }

    private static String text(Element parent, String tag) {
        NodeList l = parent.getElementsByTagName(tag);
        return l.getLength() == 0 ? null : l.item(0).getTextContent().trim();
    }
}
