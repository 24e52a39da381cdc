/*
 * Reads the wrapped stream in chunks of up to 512 bytes and serves byte and array reads from that
 * chunk, refilling only once it is used up. position and count bound the part not yet read.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream that reads another one through a buffer.
 */
public final class BufferedInput extends InputStream {
    private final InputStream in;
    private final byte[] buffer = new byte[512];
    private int position;
    private int count;

    public BufferedInput(InputStream in) {
        this.in = in;
    }

    private boolean fill() throws IOException {
        if (position >= count) {
            position = 0;
            // The end of the stream (-1) becomes a count of 0, so position < count is false and
            // both reads return -1.
            count = Math.max(in.read(buffer, 0, buffer.length), 0);
        }
        return position < count;
    }

    public int read() throws IOException {
        return fill() ? buffer[position++] & 0xFF : -1;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (!fill()) {
            return -1;
        }
        // Returns no more than the chunk still holds: with 100 bytes left and len 512, it returns
        // 100 without reading further.
        int n = Math.min(len, count - position);
        System.arraycopy(buffer, position, b, off, n);
        position += n;
        return n;
    }

    public void close() throws IOException {
        in.close();
    }
}
