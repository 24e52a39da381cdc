package unnamed;

/**
 * A server message and its display priority.
 */
public final class LabeledItem {
    private String name;
    private int priority;

    public LabeledItem(String name) {
        this.name = name;
    }

    public final String getName() {
        return name;
    }

    public final void setPriority(int priority) {
        this.priority = priority;
    }
}
