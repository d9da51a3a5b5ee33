package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * UTF-8 bytes to String, and String to form-encoded UTF-8.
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

    /** Percent-encodes the UTF-8 bytes of a form key or value; letters, digits and "-_.*" stay. */
    public static String encode(final String text) {
        byte[] data;
        try {
            data = text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            data = text.getBytes();
        }
        final StringBuffer out = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            final int b = data[i] & 0xFF;
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || "-_.*".indexOf(b) >= 0) {
                out.append((char) b);
            } else {
                out.append('%').append(Integer.toHexString(0x100 | b).substring(1).toUpperCase());
            }
        }
        return out.toString();
    }
}
