package unnamed;

import java.io.IOException;

/**
 * A whole document read from an EventReader.
 */
public final class XmlDocument extends XmlNode {
    public final void parse(EventReader reader) throws IOException {
        readChildren(reader);
    }

    /**
     * The first element of the document, or null.
     */
    public final XmlElement getRootElement() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChild(i).getName() != null) {
                return getChild(i);
            }
        }
        return null;
    }
}
