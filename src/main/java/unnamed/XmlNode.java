package unnamed;

import java.io.IOException;
import java.util.Vector;

/**
 * A node with children: elements, and text as elements without a name. Whitespace between
 * elements is left out.
 */
public class XmlNode {
    private final Vector children = new Vector();

    public final XmlElement getChild(int index) {
        return (XmlElement)children.elementAt(index);
    }

    public final int getChildCount() {
        return children.size();
    }

    final void addChild(XmlElement child) {
        children.addElement(child);
    }

    /**
     * Reads events into children up to this node's end tag or the end of the document.
     */
    final void readChildren(EventReader reader) throws IOException {
        while (true) {
            ParseEvent event = reader.nextEvent();
            switch (event.getType()) {
            case 64:
                XmlElement element = new XmlElement(event.getName(), null);
                addChild(element);
                element.readChildren(reader);
                break;
            case 128:
                addChild(new XmlElement(null, event.getText()));
                break;
            case 8:
            case 16:
                return;
            default:
                break;
            }
        }
    }
}
