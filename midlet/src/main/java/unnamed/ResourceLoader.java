/*
 * Reads a classpath resource into memory, decodes it as UTF-8 and drops a leading byte order mark.
 * It then splits the text into lines at '\n', removing a trailing '\r' from each line. Each line
 * whose '=' comes after at least one character becomes an entry: the key is trimmed, and the value
 * is unescaped but not trimmed. Lines without '=' or starting with '=' are skipped, and a later
 * duplicate key replaces the earlier one.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Loads a string table resource: UTF-8 lines of KEY=value; "\n" in a value is a line break.
 */
public final class ResourceLoader {
    private ResourceLoader() {
    }

    /**
     * Returns the table of the resource at path.
     *
     * @throws IOException if the resource is missing or unreadable.
     */
    public static Hashtable load(final String path) throws IOException {
        final InputStream in = ResourceLoader.class.getResourceAsStream(path);
        if (in == null) {
            throw new IOException("missing " + path);
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            final byte[] buf = new byte[512];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        } finally {
            in.close();
        }
        String text = Utf8Text.decode(out.toByteArray());
        // The UTF-8 byte order mark decodes to U+FEFF; left in place, it would become part of the
        // first key.
        if ((text.length() > 0) && (text.charAt(0) == '\uFEFF')) {
            text = text.substring(1);
        }
        final Hashtable table = new Hashtable();
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end);
            // When the last line has no '\n', end equals the length, so start passes it and the
            // loop ends.
            start = end + 1;
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            final int eq = line.indexOf('=');
            // eq > 0 skips a line such as "=x", which has an empty key.
            if (eq > 0) {
                table.put(line.substring(0, eq).trim(), unescape(line.substring(eq + 1)));
            }
        }
        return table;
    }

    private static String unescape(final String value) {
        // Values without a backslash-n pair are returned unchanged, with no copy made.
        if (value.indexOf("\\n") < 0) {
            return value;
        }
        final StringBuffer sb = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            // Only the pair backslash-n is replaced. For example, "a\nb" written in the file
            // becomes "a", a line break, then "b". A lone trailing backslash, and any other escape
            // such as "\t", stays as written.
            if ((c == '\\') && (i + 1 < value.length()) && (value.charAt(i + 1) == 'n')) {
                sb.append('\n');
                i++;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
