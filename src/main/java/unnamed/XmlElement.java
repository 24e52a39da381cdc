package unnamed;

/**
 * An element, or a piece of text when it has no name.
 */
public final class XmlElement extends XmlNode {
    private final String name;
    private final String text;

    XmlElement(String name, String text) {
        this.name = name;
        this.text = text;
    }

    public final String getName() {
        return name;
    }

    /**
     * The text itself, or for an element the text of its direct text children.
     */
    public final String getText() {
        if (name == null) {
            return text;
        }
        String content = "";
        for (int i = 0; i < getChildCount(); i++) {
            if (getChild(i).getName() == null) {
                content += getChild(i).getText();
            }
        }
        return content;
    }
}
