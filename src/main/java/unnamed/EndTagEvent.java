package unnamed;

/**
 * End-tag event. The text passed to super is null, so getText returns null.
 */
public class EndTagEvent extends ParseEvent {
    ParseContext node;
    String content;
    String name;

    public EndTagEvent(int type, ParseContext node, String content, String name) {
        super(type, null);
        this.node = node;
        // Null content is stored as "", so getContent never returns null.
        this.content = content == null ? "" : content;
        this.name = name;
    }

    public final String getName() {
        return this.name;
    }

    public final String getContent() {
        return this.content;
    }

    public final ParseContext getNode() {
        return this.node;
    }

    public String toString() {
        return "EndTag </" + this.name + ">";
    }
}
