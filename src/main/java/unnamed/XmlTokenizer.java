/*
 * Turns XML from a Reader into ParseEvents, pulling one token from a namespace-aware kXML parser
 * each time an event is needed. peekEvent reads one event ahead and keeps it until nextEvent hands
 * it over, so repeated peeks read nothing new. Open start tags are chained through current so each
 * end tag can name the start tag it closes.
 */
package unnamed;

import java.io.IOException;
import java.io.Reader;
import java.util.Vector;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

/**
 * Reads a document as EventReader events (64 start tag, 16 end tag, 128 text, 256 whitespace,
 * 8 end of document), with a pull parser doing the tokenizing.
 */
public final class XmlTokenizer extends EventReader {
    private final KXmlParser parser = new KXmlParser();
    /**
     * One event of lookahead; null means nothing has been read ahead yet.
     */
    private ParseEvent next;
    /**
     * The innermost open start tag; each new start tag takes it as its parent.
     */
    private StartTagEvent current;

    public XmlTokenizer(Reader reader) throws IOException {
        try {
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(reader);
        } catch (Exception e) {
            throw fail(e);
        }
    }

    public final ParseEvent peekEvent() throws IOException {
        if (next == null) {
            next = read();
        }
        return next;
    }

    public final ParseEvent nextEvent() throws IOException {
        ParseEvent event = peekEvent();
        // Clearing the lookahead makes the following peek pull a fresh token.
        next = null;
        return event;
    }

    private ParseEvent read() throws IOException {
        try {
            switch (parser.next()) {
            case XmlPullParser.START_TAG:
                Vector attributes = new Vector();
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    attributes.addElement(new XmlAttribute(parser.getAttributeNamespace(i), parser.getAttributeName(i), parser.getAttributeValue(i)));
                }
                current = new StartTagEvent(current, parser.getNamespace(), parser.getName(), attributes);
                return current;
            case XmlPullParser.END_TAG:
                // The end event records the start tag it closes, then current steps out to that
                // tag's parent.
                StartTagEvent start = current;
                current = start.getNode();
                return new TagEvent(16, start, parser.getNamespace(), parser.getName());
            case XmlPullParser.TEXT:
                return new ParseEvent(parser.isWhitespace() ? 256 : 128, parser.getText());
            default:
                // Anything else that next returns is the end of the document.
                return new ParseEvent(8, null);
            }
        } catch (Exception e) {
            throw fail(e);
        }
    }

    private ParseFailure fail(Exception e) {
        return new ParseFailure("XML parse error", e, parser.getLineNumber(), parser.getColumnNumber());
    }
}
