package unnamed;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes the text of a property list: raw text, start tags and their attributes.
 */
public final class PlistWriter {
    private final Writer out;
    private boolean open = false;

    public PlistWriter(Writer out) {
        this.out = out;
    }

    public final void writeRaw(String text) throws IOException {
        closeTag();
        out.write(text);
    }

    /**
     * Opens the tag; the attributes that follow go inside it until the next write.
     */
    public final void startTag(String name) throws IOException {
        closeTag();
        out.write("<" + name);
        open = true;
    }

    public final void attribute(String namespace, String name, String value) throws IOException {
        out.write(" " + name + "=\"" + XmlEscaper.escape(value, 1) + "\"");
    }

    private void closeTag() throws IOException {
        if (open) {
            out.write(">");
            open = false;
        }
    }
}
