package unnamed;

/**
 * A document that cannot be read, with the position where reading stopped.
 */
public final class ParseFailure extends RuntimeException {
    public ParseFailure(String message, Exception cause, int line, int column) {
        super(message + " (line " + line + ", column " + column + ")" + (cause == null ? "" : ": " + cause));
    }
}
