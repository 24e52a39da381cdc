/*
 * Declares two handle overloads, one taking an EventReader and one a BaseWriter.
 */
package unnamed;

import java.io.IOException;

public interface ParseEventHandler {
    void handle(EventReader eventReader) throws IOException;

    void handle(BaseWriter baseWriter) throws IOException;
}
