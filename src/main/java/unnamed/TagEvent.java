package unnamed;

/**
 * Tag event: an end tag, and the base of StartTagEvent. The text passed to super is null, so
 * getText returns null. node is the start tag that an end tag closes, or that encloses a start
 * tag.
 */
public class TagEvent extends ParseEvent {
    StartTagEvent node;
    String namespace;
    String name;

    public TagEvent(int type, StartTagEvent node, String namespace, String name) {
        super(type, null);
        this.node = node;
        // A null namespace is stored as "", so getNamespace never returns null.
        this.namespace = namespace == null ? "" : namespace;
        this.name = name;
    }

    public final String getName() {
        return this.name;
    }

    public final String getNamespace() {
        return this.namespace;
    }

    public final StartTagEvent getNode() {
        return this.node;
    }

    public String toString() {
        return "EndTag </" + this.name + ">";
    }
}
