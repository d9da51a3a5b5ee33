/*
 * Checks the string table shipped at /res/vn.dat against the MIDlet's own sources. keysUsedByCode
 * scans each .java file under src/main/java for literal Resources.getString keys. The first test
 * then loads the table through ResourceLoader and requires every found key to be present with a
 * non-empty value from Resources. The second test covers a missing table, a missing key and a null
 * record.
 */
package mnews.unit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;

import com.talsavel.framework.Resources;

import unnamed.ResourceLoader;
import unnamed.Utf8Text;

/** The shipped string table /res/vn.dat, read by ResourceLoader and served by framework.Resources. */
public class ResourcesTest {

    /** Every literal key passed to Resources.getString in the MIDlet's sources. */
    static Set<String> keysUsedByCode() throws IOException {
        // Matches only a single literal key made of letters, digits and underscores; a key built
        // at run time or held in a variable is not seen.
        Pattern call = Pattern.compile("Resources\\.getString\\(\"([A-Za-z0-9_]+)\"\\)");
        Set<String> keys = new TreeSet<>();
        // The path is relative, so the test must run with the midlet module as its working
        // directory.
        try (Stream<Path> files = Files.walk(Paths.get("src", "main", "java"))) {
            for (Path p : (Iterable<Path>) files::iterator) {
                if (p.toString().endsWith(".java")) {
                    Matcher m = call.matcher(new String(Files.readAllBytes(p), StandardCharsets.UTF_8));
                    while (m.find()) {
                        keys.add(m.group(1));
                    }
                }
            }
        }
        return keys;
    }

    @Test
    public void shippedTableHasEveryKeyTheCodeUses() throws IOException {
        Hashtable table = ResourceLoader.load("/res/vn.dat");
        Set<String> used = keysUsedByCode();
        // Guards the check below: a wrong working directory would find no files, leave used empty
        // and let the missing-key check pass with nothing checked.
        assertFalse("no Resources.getString calls found", used.isEmpty());
        Set<String> missing = new TreeSet<>();
        for (String key : used) {
            // A key counts as missing if the table lacks it or Resources serves it empty, since
            // Resources also returns "" for unknown keys.
            if (!table.containsKey(key) || Resources.getString(key).length() == 0) {
                missing.add(key);
            }
        }
        assertEquals("keys used by the code but missing in vn.dat", new TreeSet<String>(), missing);
        // "\n" in a value is a line break; values are UTF-8 text.
        String retry = (String) table.get("MENU_RETRY");
        // The value must contain a real newline after its first character and no backslash, so the
        // loader has turned the file's escape into a line break.
        assertTrue(retry, retry.indexOf('\n') > 0 && retry.indexOf('\\') < 0);
        assertEquals("Lỗi", table.get("TITLE_ERROR"));
        // Resources must serve exactly the value the loader read.
        assertEquals(table.get("MENU_RETRY"), Resources.getString("MENU_RETRY"));
    }

    @Test
    public void missingTableAndKey() {
        try {
            ResourceLoader.load("/res/none.dat");
            fail("missing resource must throw");
        } catch (IOException expected) {
        }
        assertEquals("", Resources.getString("NO_SUCH_KEY"));
        // An empty RMS record reads back as null; AccountStore.load decodes it to "".
        assertEquals("", Utf8Text.decode(null));
    }
}
