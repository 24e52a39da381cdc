package unnamed;

/**
 * The link button that a server message may offer.
 */
public final class MessageButton {
    private String url;
    private String caption;

    public final void setUrl(String url) {
        this.url = url;
    }

    public final void setCaption(String caption) {
        this.caption = caption;
    }
}
