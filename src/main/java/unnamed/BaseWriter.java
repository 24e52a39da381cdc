package unnamed;

import java.io.Writer;

/**
 * A Writer that keeps the state of the element being written.
 */
public abstract class BaseWriter extends Writer {
    protected WriterState current;
}
