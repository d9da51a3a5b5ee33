package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * UTF-8 bytes to String.
 */
public final class Utf8Text {
    private Utf8Text() {
    }

    /** Decodes UTF-8 bytes; "" for null. */
    public static String decode(final byte[] data) {
        if (data == null) {
            return "";
        }
        try {
            return new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new String(data);
        }
    }
}
