/*
 * Parses a GPGSA NMEA sentence into a fix type and an HDOP value, and can rewrite the sentence's
 * fix-type field.
 */
package unnamed;

public final class GpgsaSentence
        extends NmeaSentence
{
    private int fixType = 0;
    private int prns[];
    /**
     * Stays 50.0 until a parsed sentence has a non-empty field 16.
     */
    private double hdop = 50.0D;
    private double pdop;
    private int satelliteCount;
    private double vdop;

    public static GpgsaSentence fromSentence(String sentence)
    {
        GpgsaSentence gsa = new GpgsaSentence();
        gsa.sentence = sentence;
        gsa.parse();
        return gsa;
    }

    public final int getFixType()
    {
        return fixType;
    }

    public final double getHdop()
    {
        return hdop;
    }

    /**
     * Gives an empty string for a null or non-GPGSA sentence; otherwise it sets field 2 to "2"
     * through setField and returns the stored sentence.
     */
    public final String format(GeoPoint g)
    {
        if (sentence == null) {
            return "";
        }
        if (!sentence.startsWith("$GPGSA")) {
            return "";
        }
        setField(2, "2");
        return sentence;
    }

    public final void parse()
    {
        if (sentence == null) {
            return;
        }
        String s = sentence;
        if (!s.startsWith("$GPGSA")) {
            return;
        }
        String dev = getField(s, 0);
        String status = getField(s, 1);
        boolean valid = status.equals("A");
        // "2" gives 2 and "3" gives 3; any other text, including an empty field, gives 0.
        String ft = getField(s, 2);
        if (ft.equals("2")) {
            fixType = 2;
        } else if (ft.equals("3")) {
            fixType = 3;
        } else {
            fixType = 0;
        }
        String hdopStr;
        // An empty field keeps the previous HDOP; a non-numeric one makes Double.parseDouble throw
        // NumberFormatException out of parse.
        if (!(hdopStr = getField(s, 16)).equals("")) {
            double hdopVal = Double.parseDouble(hdopStr);
            if (hdopVal != hdop) {
                hdop = Double.parseDouble(hdopStr);
            }
        }
    }
}
