package unnamed;

import java.util.Vector;

/**
 * Start-tag event (type 64): the element's namespace, name and attributes, and the start tag that
 * encloses it.
 */
public final class StartTagEvent extends TagEvent {
    private final Vector attributes;

    public StartTagEvent(StartTagEvent parent, String namespace, String name, Vector attributes) {
        super(64, parent, namespace, name);
        this.attributes = attributes;
    }

    public final Vector getAttributes() {
        return attributes;
    }

    public String toString() {
        return "StartTag <" + name + ">";
    }
}
