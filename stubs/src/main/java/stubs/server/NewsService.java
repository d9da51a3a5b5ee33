/*
 * Part of the news server stand-in (stands in for the product's news service and its billing):
 * computes each reply from the request, the accounts it has issued and the sample data (NewsData).
 * Every account is unpaid (status 2 "expired", list and article locks on) unless test code marks it paid.
 */
package stubs.server;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Answers the news client's endpoints from sample data and an in-memory account table. handle
 * dispatches on the endpoint name: getid, getcatalog and getimage need no account, while the
 * others look the account up by copy_id and reply the text "2" when it is unknown or, for
 * getmessage and getaccount, when a given rid differs. getid numbers accounts from 10001 and
 * derives rid and token from that count; ids issued after useAccountsFile continue past the
 * highest one loaded and are appended to that file. setPaid grants 30 days, which sets the lock
 * flags and texts that messages and accountText return.
 */
final class NewsService {

    static final class Account {
        String copyId, rid, buildId, version, agent, token;
        Date created = new Date();
        Date paidUntil; // null = unpaid
        int messageRequests;
    }

    /** A computed reply: status 200 or 404, the body (not yet compressed) and its type. */
    static final class Reply {
        final int status;
        final byte[] body;
        final String type;

        Reply(int status, byte[] body, String type) {
            this.status = status;
            this.body = body;
            this.type = type;
        }
    }

    static final String[] ENDPOINTS = {"getid", "getmessage", "getaccount", "getcatalog", "getnews", "getcontent", "getimage"};

    private final NewsData data;
    private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    private int issued;
    private Path accountsFile; // null = the accounts live as long as the process
    volatile String currentVersion = "1.0.0";
    volatile String downloadUrl = "http://127.0.0.1/mnews.jad";

    NewsService(NewsData data) {
        this.data = data;
    }

    synchronized Account account(String copyId) {
        return copyId == null ? null : accounts.get(copyId.trim());
    }

    Reply handle(String endpoint, String[] args, Map<String, String> p) throws IOException {
        if ("getid".equals(endpoint)) {
            return xml(getId(p));
        }
        if ("getcatalog".equals(endpoint)) {
            return xml(catalog());
        }
        if ("getimage".equals(endpoint)) {
            return image(args);
        }
        Account a = account(p.get("copy_id"));
        if (a == null || ("getmessage".equals(endpoint) || "getaccount".equals(endpoint))
                && p.containsKey("rid") && !a.rid.equals(p.get("rid").trim())) {
            return text("2"); // unknown copy id (or a rid that does not go with it)
        }
        if ("getmessage".equals(endpoint)) {
            return xml(messages(a, p));
        }
        if ("getaccount".equals(endpoint)) {
            return text(accountText(a));
        }
        String id = args.length > 0 ? args[0] : "";
        if ("getnews".equals(endpoint)) {
            return xml(news(data.category(id)));
        }
        if ("getcontent".equals(endpoint)) {
            NewsData.Article art = data.article(id);
            return xml("<content>" + esc(art == null ? "" : art.content) + "</content>");
        }
        return new Reply(404, new byte[0], "text/plain");
    }

    /**
     * Keeps the issued accounts in file, one line an account: copy id, rid, token, build id, version and
     * created (ms) split by tabs. Loads those issued earlier (a missing file is an empty one); new ids go on
     * after the highest one loaded.
     */
    synchronized void useAccountsFile(Path file) throws IOException {
        accountsFile = file;
        if (!Files.exists(file)) {
            return;
        }
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            String[] f = line.split("\t", -1);
            Account a = new Account();
            a.copyId = f[0];
            a.rid = f[1];
            a.token = f[2];
            a.buildId = f[3].isEmpty() ? null : f[3];
            a.version = f[4].isEmpty() ? null : f[4];
            a.created = new Date(Long.parseLong(f[5]));
            accounts.put(a.copyId, a);
            issued = Math.max(issued, Integer.parseInt(a.copyId) - 10000);
        }
    }

    private synchronized String getId(Map<String, String> p) throws IOException {
        Account a = new Account();
        issued++;
        a.copyId = String.valueOf(10000 + issued);
        a.rid = Integer.toHexString(0x51f00 + issued * 7919);
        a.token = "t" + Integer.toHexString(a.copyId.hashCode() * 31 + issued);
        a.buildId = p.get("build_id");
        a.version = p.get("version");
        accounts.put(a.copyId, a);
        if (accountsFile != null) {
            String line = String.join("\t", a.copyId, a.rid, a.token, a.buildId == null ? "" : a.buildId,
                a.version == null ? "" : a.version, String.valueOf(a.created.getTime())) + "\n";
            Files.write(accountsFile, line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
                StandardOpenOption.APPEND);
        }
        return "<getid id=\"" + a.copyId + "\" rid=\"" + a.rid + "\"/>";
    }

    private String messages(Account a, Map<String, String> p) {
        boolean first;
        synchronized (this) {
            first = a.messageRequests++ == 0;
            if (p.get("agent") != null) {
                a.agent = p.get("agent");
            }
        }
        boolean paid = isPaid(a);
        StringBuilder s = new StringBuilder("<messages>");
        if (a.version != null && compareVersions(a.version, currentVersion) < 0) {
            message(s, 1, data.updateText.replace("{url}", downloadUrl), null);
        }
        if (first && data.infoText != null) {
            message(s, 2, data.infoText, null);
        }
        StringBuilder opts = new StringBuilder();
        for (NewsData.Option o : data.options) {
            opts.append("<item number=\"").append(esc(o.number)).append("\" price=\"").append(esc(o.price))
                .append("\" notify=\"").append(esc(o.notify)).append("\" syntax=\"").append(esc(o.syntax)).append("\"/>");
        }
        message(s, 3, data.optionsText, opts.toString());
        message(s, 4, paid ? data.activeText : data.expiredText, null);
        // status: 0 = in force, 2 = expired; type: lock flags, 1 = category list, 2 = articles, 3 = both
        message(s, 5, "", "<item notify=\"" + (paid ? 0 : 2) + "\" type=\"" + (paid ? 0 : 3) + "\" token=\"" + a.token
            + "\" expired=\"" + date(paid ? a.paidUntil : a.created) + "\"/>");
        return s.append("</messages>").toString();
    }

    private static void message(StringBuilder s, int type, String text, String children) {
        s.append("<item type=\"").append(type).append("\"><item textstr=\"").append(esc(text)).append('"');
        if (children == null) {
            s.append("/></item>");
        } else {
            s.append('>').append(children).append("</item></item>");
        }
    }

    private String accountText(Account a) {
        boolean paid = isPaid(a);
        return "Mã thuê bao: " + a.copyId + "\n"
            + "Trạng thái: " + (paid ? "đang hoạt động" : "chưa đăng ký / hết hạn") + "\n"
            + (paid ? "Hạn dùng: " + date(a.paidUntil) + "\n" : "")
            + "Phiên bản: " + a.version + "\n"
            + (paid ? data.activeText : data.expiredText);
    }

    private String catalog() {
        StringBuilder s = new StringBuilder("<catalogs>");
        for (NewsData.Category c : data.categories) {
            s.append("<item><id>").append(esc(c.id)).append("</id><name>").append(esc(c.name))
                .append("</name><p>").append(c.premium ? 1 : 0).append("</p></item>");
        }
        return s.append("</catalogs>").toString();
    }

    private static String news(NewsData.Category c) {
        StringBuilder s = new StringBuilder("<news>");
        if (c != null) {
            for (NewsData.Article a : c.articles) {
                s.append("<item><id>").append(esc(a.id)).append("</id><title>").append(esc(a.title))
                    .append("</title><des>").append(esc(a.summary)).append("</des><nimage>").append(a.images)
                    .append("</nimage><pname>").append(esc(a.date)).append("</pname></item>");
            }
        }
        return s.append("</news>").toString();
    }

    /** getimage/<newsId>/<n>/<maxW>/<maxH>: picture n of the article, 4:3, fitted inside maxW x maxH, as PNG. */
    private Reply image(String[] args) throws IOException {
        NewsData.Article art = args.length == 4 ? data.article(args[0]) : null;
        int n, w, h;
        try {
            n = Integer.parseInt(args[1]);
            w = Integer.parseInt(args[2]);
            h = Integer.parseInt(args[3]);
        } catch (RuntimeException e) {
            return new Reply(404, new byte[0], "text/plain");
        }
        if (art == null || n < 0 || n >= art.images || w <= 0 || h <= 0) {
            return new Reply(404, new byte[0], "text/plain");
        }
        int iw = Math.min(w, h * 4 / 3), ih = Math.max(1, iw * 3 / 4);
        iw = Math.max(1, iw);
        BufferedImage img = new BufferedImage(iw, ih, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        float hue = ((art.id.hashCode() * 37 + n * 101) & 0xff) / 255f;
        g.setPaint(new GradientPaint(0, 0, Color.getHSBColor(hue, 0.35f, 1f), 0, ih, Color.getHSBColor(hue, 0.6f, 0.7f)));
        g.fillRect(0, 0, iw, ih);
        g.setColor(new Color(255, 220, 90));
        g.fillOval(iw * 2 / 3, ih / 8, ih / 4, ih / 4);
        g.setColor(Color.getHSBColor((hue + 0.33f) % 1f, 0.6f, 0.5f));
        g.fillOval(-iw / 4, ih * 3 / 5, iw, ih);
        g.fillOval(iw / 3, ih * 2 / 3, iw, ih);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return new Reply(200, out.toByteArray(), "image/png");
    }

    synchronized void setPaid(String copyId, boolean paid) {
        Account a = accounts.get(copyId);
        if (a == null) {
            throw new IllegalArgumentException("no account " + copyId);
        }
        a.paidUntil = paid ? new Date(System.currentTimeMillis() + 30L * 24 * 3600 * 1000) : null;
    }

    private static boolean isPaid(Account a) {
        return a.paidUntil != null && a.paidUntil.after(new Date());
    }

    /** Compares dotted versions number by number ("1.0.9" < "1.0.10"); a missing or odd part counts as 0. */
    static int compareVersions(String a, String b) {
        String[] x = a.trim().split("\\."), y = b.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(num(x, i), num(y, i));
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private static int num(String[] parts, int i) {
        try {
            return i < parts.length ? Integer.parseInt(parts[i]) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String date(Date d) {
        return new SimpleDateFormat("dd/MM/yyyy").format(d);
    }

    private static Reply xml(String s) {
        return new Reply(200, s.getBytes(StandardCharsets.UTF_8), "text/xml; charset=utf-8");
    }

    private static Reply text(String s) {
        return new Reply(200, s.getBytes(StandardCharsets.UTF_8), "text/plain; charset=utf-8");
    }

    static String esc(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append("&quot;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }
}
