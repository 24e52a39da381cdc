/*
 * Replaces XML-special characters with entity references. A flags argument decides whether double
 * quotes and non-ASCII characters are escaped too, and the one-argument form passes no flags.
 */
package unnamed;

public final class XmlEscaper {
    private static String emptyString = "";
    private static int defaultFlags = 0;
    private static int escapeQuotesFlag = 1;
    private static int bit2 = 2;
    private static int bit4 = 4;
    private static int bit8 = 8;
    private static int bit16 = 16;
    private static int bit32 = 32;
    private static int bit64 = 64;
    private static int bit128 = 128;
    private static int bit256 = 256;
    private static int noFlags = 0;
    private static int bit1 = 1;
    private static int escapeNonAsciiFlag = 2;
    private static int bit1024 = 1024;

    private static String escape(String text) {
        return escape(text, noFlags);
    }

    /**
     * Ampersand, less-than and greater-than are always escaped, and apostrophes never are. Flag
     * bit 1 escapes double quotes. Flag bit 2 writes every character of code 128 or more as a
     * decimal reference, so 'é' (233) becomes "&#233;". A null text throws.
     */
    public static String escape(String text, int flags) {
        int length = text.length();
        // The buffer starts at the input length, the smallest the output can be, and grows as
        // entities lengthen the result.
        StringBuffer sb = new StringBuffer(text.length());

        for(int idx = 0; idx < length; ++idx) {
            char ch = text.charAt(idx);
            switch (ch) {
            case '"':
                if ((flags & escapeQuotesFlag) != 0) {
                    sb.append("&quot;");
                } else {
                    sb.append('"');
                }
                break;
            case '&':
                sb.append("&amp;");
                break;
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            default:
                // The test is made per UTF-16 char, so a character outside the Basic Multilingual
                // Plane comes out as two references, one per surrogate half. Control characters
                // below 32 are never escaped.
                if (ch >= 128 && (flags & escapeNonAsciiFlag) != 0) {
                    sb.append("&#").append((int)ch).append(";");
                } else {
                    sb.append(ch);
                }
            }
        }

        return sb.toString();
    }
}
