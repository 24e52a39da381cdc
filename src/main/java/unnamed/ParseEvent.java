/*
 * Base type for parse events that carry an integer type, a text and an index starting at -1.
 * Attribute access rests on getAttributes, which throws in this base class, so getAttributeCount
 * and the lookups work only in a subclass that overrides it. getName and getNamespace return null
 * here. The private lookups scan the attribute vector in order and return the first match on name
 * and namespace.
 */
package unnamed;

import java.util.Vector;

public class ParseEvent {
    private static String unsupportedMessage = "Method not supported for the given event type!";
    int index = -1;
    int type;
    String text;

    public ParseEvent(int type, String text) {
        this.type = type;
        this.text = text;
    }

    public final int getIndex() {
        return this.index;
    }

    public int getType() {
        return this.type;
    }

    private void setIndex(int i) {
        this.index = i;
    }

    private XmlAttribute getAttributeAt(int i) {
        return (XmlAttribute)this.getAttributes().elementAt(i);
    }

    /**
     * Matches only attributes whose namespace equals the empty string, so a name in any other
     * namespace is not found. An attribute with a null namespace also fails, because the empty
     * string is the receiver of equals.
     */
    private XmlAttribute findAttribute(String name) {
        String ns = "";
        String attrName = name;
        Vector attributes = this.getAttributes();
        int count = this.getAttributeCount();

        for(int i = 0; i < count; ++i) {
            XmlAttribute attribute = (XmlAttribute)attributes.elementAt(i);
            if (attribute.getName().equals(attrName) && ns.equals(attribute.getNamespace())) {
                return attribute;
            }
        }

        return null;
    }

    private XmlAttribute findAttributeWithValue(String namespace, String name) {
        String ns = namespace;
        String attrName = name;
        Vector attributes = this.getAttributes();
        int count = this.getAttributeCount();

        for(int i = 0; i < count; ++i) {
            XmlAttribute attribute = (XmlAttribute)attributes.elementAt(i);
            if (attribute.getName().equals(attrName) && ns.equals(attribute.getNamespace())) {
                return attribute;
            }
        }

        return null;
    }

    public final int getAttributeCount() {
        Vector vector;
        // A null vector from getAttributes counts as zero attributes.
        return (vector = this.getAttributes()) == null ? 0 : vector.size();
    }

    public Vector getAttributes() {
        throw new RuntimeException(unsupportedMessage);
    }

    public String getName() {
        return null;
    }

    public String getNamespace() {
        return null;
    }

    /**
     * A missing attribute raises a RuntimeException that names the attribute and includes this
     * event's toString text.
     */
    private String getRequiredAttribute(String name) {
        XmlAttribute attr = this.findAttribute(name);
        if (attr == null) {
            throw new RuntimeException("Attribute " + name + " in " + this + " expected!");
        } else {
            return attr.getValue();
        }
    }

    private String getAttributeOrDefault(String name, String defaultValue) {
        XmlAttribute attr = this.findAttribute(name);
        return attr == null ? defaultValue : attr.getValue();
    }

    public final String getText() {
        return this.text;
    }

    public String toString() {
        return "ParseEvent type=" + this.type + " text='" + this.text + "'";
    }
}
