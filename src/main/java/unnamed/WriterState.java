package unnamed;

/**
 * An open element of a BaseWriter: its namespace, its name and the element around it.
 */
public final class WriterState {
    final WriterState parent;
    final Namespace namespace;
    final String name;

    WriterState(WriterState parent, Namespace namespace, String name) {
        this.parent = parent;
        this.namespace = namespace;
        this.name = name;
    }
}
