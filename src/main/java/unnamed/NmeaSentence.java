package unnamed;

/**
 * Base of the parsed NMEA sentences: the raw text, its comma-separated fields and the NMEA
 * number formats.
 */
public abstract class NmeaSentence {
    String sentence;

    public abstract void parse();

    public abstract String format(GeoPoint point);

    /**
     * Field n of the sentence, counting the type as field 0; the checksum is not part of the last
     * field. A missing field gives "".
     */
    public static String getField(String s, int n) {
        String[] fields = fields(s);
        return (n < fields.length) ? fields[n] : "";
    }

    private static String[] fields(String s) {
        int star = s.indexOf('*');
        return Utils.split(star < 0 ? s : s.substring(0, star), ",");
    }

    /**
     * Replaces field n and, when the sentence carries a checksum, computes it again.
     */
    final void setField(int n, String value) {
        int star = sentence.indexOf('*');
        String[] fields = fields(sentence);
        fields[n] = value;
        String body = fields[0];
        for (int i = 1; i < fields.length; i++) {
            body += "," + fields[i];
        }
        sentence = (star < 0) ? body : body + "*" + computeChecksum(body) + sentence.substring(Math.min(star + 3, sentence.length()));
    }

    /**
     * NMEA "ddmm.mmmm" (or "dddmm.mmmm") to degrees: "4807.038" gives 48.1173. Null or empty gives
     * 0.
     */
    public static double parseCoordinate(String text) {
        if (text == null || text.equals("")) {
            return 0;
        }
        double value = Double.parseDouble(text);
        int degrees = (int)(value / 100);
        return degrees + (value - degrees * 100) / 60;
    }

    public static String formatLatitude(double degrees) {
        return formatCoordinate(degrees, 2);
    }

    public static String formatLongitude(double degrees) {
        return formatCoordinate(degrees, 3);
    }

    /**
     * The absolute value as degrees padded to the given digits and minutes with four decimals:
     * 48.1173 gives "4807.0380".
     */
    private static String formatCoordinate(double degrees, int digits) {
        long tenThousandths = (long)Math.floor(Math.abs(degrees) * 600000 + 0.5);
        String minutes = "" + (tenThousandths % 600000 + 1000000);
        return Utils.formatDecimal("" + tenThousandths / 600000, digits, 0) + minutes.substring(1, 3) + "." + minutes.substring(3);
    }

    /**
     * XOR of the characters after '$' up to '*' (or the end), as two upper-case hex digits.
     */
    public static String computeChecksum(String s) {
        int end = s.indexOf('*');
        if (end < 0) {
            end = s.length();
        }
        int sum = 0;
        for (int i = s.indexOf('$') + 1; i < end; i++) {
            sum ^= s.charAt(i);
        }
        return Utils.toHex(new byte[] {(byte)sum});
    }
}
