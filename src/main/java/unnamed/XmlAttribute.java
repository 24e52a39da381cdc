/*
 * Holds the namespace, name and value of one start-tag attribute; XmlTokenizer builds these for
 * each StartTagEvent, and they never change once made.
 */
package unnamed;

/**
 * One attribute of a start tag.
 */
public final class XmlAttribute {
    private final String namespace;
    private final String name;
    private final String value;

    public XmlAttribute(String namespace, String name, String value) {
        this.namespace = namespace;
        this.name = name;
        this.value = value;
    }

    public final String getNamespace() {
        return namespace;
    }

    public final String getName() {
        return name;
    }

    public final String getValue() {
        return value;
    }
}
