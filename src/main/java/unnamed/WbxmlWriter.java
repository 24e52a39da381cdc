/*
 * Encodes tag, attribute and text events as WBXML. startTag keeps the element's name and
 * attributes pending, and the next startTag, write or endTag flushes them with one tag byte whose
 * bits say whether attributes and content follow. Names, attribute keys and values registered
 * through the register methods become one-byte codes. Unregistered names and keys go into a shared
 * string table as offsets, and unregistered values are written inline. Body bytes collect in
 * headerBuf and table bytes in stringBuf, so only the three header bytes reach the stream before
 * close.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Writes WBXML: bytes 1, 1, 4 (version, public id, charset), then at close the string table
 * length as a varint, the string table, and the body.
 */
public class WbxmlWriter extends BaseWriter {

    /**
     * Maps each string to its offset in stringBuf, so a repeated name or key is stored only once.
     */
    private Hashtable stringIndex = new Hashtable();
    private OutputStream out;
    private ByteArrayOutputStream headerBuf = new ByteArrayOutputStream();
    private ByteArrayOutputStream stringBuf = new ByteArrayOutputStream();
    private String pendingName;
    /**
     * Alternating key and value entries for the element that is still pending.
     */
    private Vector pendingPairs = new Vector();
    private Hashtable keyCodes = new Hashtable();
    private Hashtable valueCodes = new Hashtable();
    Hashtable nameCodes = new Hashtable();
    
    public WbxmlWriter(OutputStream stream) throws IOException {
        out = stream;
        headerBuf =  new ByteArrayOutputStream();
        stringBuf = new ByteArrayOutputStream();
        stream.write(1);
        stream.write(1);
        stream.write(4);
    }
    
    public void flush() {
    }
    
    public void close() throws IOException {
        writeVarInt(out, stringBuf.size());
        out.write(stringBuf.toByteArray());
        out.write(headerBuf.toByteArray());
        out.flush();
    }
    
    /**
     * flag is true when the element closes with no content. For example, an unregistered name with
     * attributes and content writes 196, the name's table offset, the pairs and a closing 1. A
     * registered name coded 7 with no attributes that closes at once writes just 7.
     */
    private void flushPending(boolean flag) throws IOException {
        // If pending state does not exist
        if (pendingName == null)
        {
            return;
        }
        int i = pendingPairs.size();
        // If name code is not found
        Integer integer;
        if ((integer = (Integer)nameCodes.get(pendingName)) == null)
        {
            headerBuf.write(i != 0 ? (flag ? 132 : 196) : (flag ? 4 : 68));
            writeStringRef(pendingName);
        } else {
            headerBuf.write(i != 0 ? (flag ? integer.intValue() | 128 : integer.intValue() | 192) : (flag ? integer.intValue() : integer.intValue() | 64));
        }
        for (int j = 0; j < i; j++) {
            Integer integer1 = (Integer)keyCodes.get(pendingPairs.elementAt(j));
            // An unregistered key falls back to byte 4 plus a table offset, and an unregistered
            // value falls back to byte 3 plus an inline zero-terminated string.
            if (integer1 == null) {
                headerBuf.write(4);
                writeStringRef((String)pendingPairs.elementAt(j));
            } else {
                headerBuf.write(integer1.intValue());
            }
            // attribute always adds entries in pairs, and ++j steps onto the value, so each pass
            // of the loop uses exactly one pair.
            integer1 = (Integer)valueCodes.get(pendingPairs.elementAt(++j));
            if (integer1 == null) {
                headerBuf.write(3);
                writeCString(headerBuf, (String)pendingPairs.elementAt(j));
            } else {
                headerBuf.write(integer1.intValue());
            }
        }

        // The byte 1 ends the attribute list. An element without attributes has no such byte.
        if (i > 0) {
            headerBuf.write(1);
        }
        pendingName = null;
        pendingPairs.removeAllElements();
    }

    public final void startTag(Namespace namespace, String s) throws IOException {
        current = new WriterState(current, namespace, s);
        // Flushing here writes the parent's tag with the content bit, since the parent now has a
        // child.
        flushPending(false);
        pendingName = s;
    }

    public final void attribute(String s, String s2) {
        pendingPairs.addElement(s);
        pendingPairs.addElement(s2);
    }

    /**
     * Text also marks a pending element as having content. Text always goes inline after byte 3,
     * never through the string table.
     */
    public void write(char[] chars, int i, int j) throws IOException {
        flushPending(false);
        headerBuf.write(3);
        writeCString(headerBuf, new String(chars, i, j));
    }

    public final void endTag() throws IOException {
        current = current.parent;
        // A still-pending element had no content, so its tag is written without the content bit
        // and it needs no end byte. Otherwise the byte 1 closes the open element.
        if (pendingName != null) {
            flushPending(true);
            return;
        } else {
            headerBuf.write(1);
            return;
        }
    }

    public final void skipAttribute(int i, String s) {
    }

    /**
     * Writes 7-bit groups with the most significant group first, and sets bit 128 on every group
     * but the last. For example, 300 writes 130 then 44.
     */
    private static void writeVarInt(OutputStream outputstream, int i) throws IOException {
        byte bytes[] = new byte[5];
        int j = 0;
        do {
            bytes[j++] = (byte)(i & 0x7f);
            i >>= 7;
        } while (i != 0);
        for (; j > 1; outputstream.write(bytes[j] | 0x80)) {
            j--;
        }

        outputstream.write(bytes[0]);
    }

    /**
     * Writes only the low byte of each char, then a terminating 0.
     */
    private static void writeCString(OutputStream outputstream, String s) throws IOException {
        for (int i = 0; i < s.length(); i++) {
            outputstream.write((byte)s.charAt(i));
        }

        outputstream.write(0);
    }

    /**
     * The first use of a string appends it to the table at the current table size, and later uses
     * reuse that offset. For example, "a" then "bc" get offsets 0 and 2.
     */
    private void writeStringRef(String s) throws IOException {
        Integer integer;
        if ((integer = (Integer)stringIndex.get(s)) == null) {
            integer = new Integer(stringBuf.size());
            stringIndex.put(s, integer);
            writeCString(stringBuf, s);
            stringBuf.flush();
        }
        writeVarInt(headerBuf, integer.intValue());
    }

    /**
     * Table index j gets code j+5 (index 0 gets 5), which keeps names clear of the fixed bytes 0
     * to 4. Null entries are skipped, and the first argument is ignored.
     */
    public final void registerNames(int i, String table[]) {
        for (int j = 0; j < table.length; j++) {
            if (table[j] != null) {
                Integer integer = new Integer(j + 5);
                nameCodes.put(table[j], integer);
            }
        }

    }

    /**
     * Same numbering as registerNames, starting at 5, but for attribute keys.
     */
    public final void registerKeys(int i, String table[]) {
        for (int j = 0; j < table.length; j++) {
            if (table[j] != null) {
                Integer integer = new Integer(j + 5);
                keyCodes.put(table[j], integer);
            }
        }

    }

    public final void registerValues(int i, String table[]) {
        for (int j = 0; j < table.length; j++) {
            if (table[j] != null) {
                // Value codes start at 133, so index 0 gets 133 and index 2 gets 135.
                Integer integer = new Integer(j + 133);
                valueCodes.put(table[j], integer);
            }
        }

    }

}
