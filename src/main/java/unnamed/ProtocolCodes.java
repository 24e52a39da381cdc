/*
 * Holds the tag byte values as private static fields, which no code outside this class can read.
 */
package unnamed;

/**
 * These are the WbxmlWriter tag bytes: a base of 0 to 4, optionally combined with bits 64 and
 * 128, e.g. 196 = 4|64|128.
 */
public final class ProtocolCodes {

    private static int CODE_0 = 0;
    private static int CODE_1 = 1;
    private static int CODE_2 = 2;
    private static int CODE_3 = 3;
    private static int CODE_4 = 4;
    /**
     * In WbxmlWriter.flushPending, 64 is added when the element gets content and 128 when it has
     * attributes. A bare base value means neither.
     */
    private static int CODE_64 = 64;
    private static int CODE_65 = 65;
    private static int CODE_66 = 66;
    private static int CODE_67 = 67;
    private static int CODE_68 = 68;
    private static int CODE_128 = 128;
    private static int CODE_129 = 129;
    private static int CODE_130 = 130;
    private static int CODE_131 = 131;
    private static int CODE_132 = 132;
    private static int CODE_192 = 192;
    private static int CODE_193 = 193;
    private static int CODE_194 = 194;
    private static int CODE_195 = 195;
    private static int CODE_196 = 196;
    
}
