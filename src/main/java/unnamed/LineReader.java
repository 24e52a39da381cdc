package unnamed;

import java.io.IOException;
import java.io.Reader;

/**
 * A Reader over another one that can also return whole lines.
 */
public final class LineReader extends Reader {
    private final Reader in;

    public LineReader(Reader in) {
        this.in = in;
    }

    public int read(char[] cbuf, int off, int len) throws IOException {
        return in.read(cbuf, off, len);
    }

    /**
     * The next line without its "\n" or "\r\n"; null at the end of the stream.
     */
    public final String readLine() throws IOException {
        StringBuffer line = new StringBuffer();
        int c = in.read();
        if (c == -1) {
            return null;
        }
        while (c != -1 && c != '\n') {
            line.append((char)c);
            c = in.read();
        }
        int len = line.length();
        if (len > 0 && line.charAt(len - 1) == '\r') {
            line.setLength(len - 1);
        }
        return line.toString();
    }

    public void close() throws IOException {
        in.close();
    }
}
