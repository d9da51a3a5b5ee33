package unnamed;

import com.jcraft.jzlib.GZIPInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Gzip (RFC 1952) decoding; JZlib does the inflating.
 */
public final class GzipDecoder {
    private GzipDecoder() {
    }

    /**
     * Returns the decoded bytes.
     *
     * @throws IOException if the data is not gzip (does not start with 1F 8B) or is corrupt.
     */
    public static byte[] decode(final byte[] data) throws IOException {
        if ((data == null) || (data.length < 18) || ((data[0] & 0xff) != 0x1f) || ((data[1] & 0xff) != 0x8b)) {
            throw new IOException("not gzip");
        }
        final GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
        final ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 4);
        final byte[] buf = new byte[1024];
        try {
            int n;
            while ((n = in.read(buf, 0, buf.length)) > 0) {
                out.write(buf, 0, n);
            }
        } catch (RuntimeException e) {
            throw new IOException("bad gzip");
        } finally {
            in.close();
        }
        return out.toByteArray();
    }
}
