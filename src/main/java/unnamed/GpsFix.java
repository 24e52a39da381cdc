/*
 * Wraps one NMEA sentence and reads its HDOP value when the sentence starts with $GPGGA.
 * fromSentence sets the inherited sentence text and parses it in one step. format ignores the
 * point it is given and returns the sentence for GGA text, or an empty string otherwise.
 */
package unnamed;

public final class GpsFix extends NmeaSentence {

    private int fixQuality;
    private int satelliteCount;
    private int utcTime;
    private String latitude;
    private String longitude;
    private int altitudeFlag;
    private int reserved1;
    private int reserved2;
    private int reserved3;
    /**
     * Starts at 50 and keeps that value when the sentence is null, is not GGA, or has an empty
     * field 8.
     */
    private double hdop = 50D;
    private double unusedDouble;
    private int unusedDoubleC;
    private double unusedDoubleC2;
    private int reserved4;
    private int reserved5;
    private String rawSentence;

    private double readDefaultDouble() {
        return parseCoordinate(null);
    }

    private double readDefaultDoubleAlt() {
        return parseCoordinate(null);
    }

    public final double getHdop() {
        return hdop;
    }

    public static GpsFix fromSentence(String s) {
        GpsFix gpsfix = new GpsFix();
        gpsfix.sentence = s;
        gpsfix.parse();
        return gpsfix;
    }

    public final String format(GeoPoint location) {
        if (sentence == null)
        {
            return "";
        }
        
        if (!sentence.startsWith("$GPGGA"))
        {
            return "";
        }
        else
        {
            return sentence;
        }
    }

    public final void parse() {
        if (sentence == null)
        {
            return;
        }
        if (!sentence.startsWith("$GPGGA"))
        {
            return;
        }
        // The result is discarded, but an empty or non-numeric field 6 still throws
        // NumberFormatException out of parse.
        Integer.parseInt(NmeaSentence.getField(sentence, 6));
        String realHdop = NmeaSentence.getField(sentence, 8);
        // For example, a field 8 of "1.2" replaces 50 with 1.2.
        if (!realHdop.equals("") && Double.parseDouble(realHdop) != hdop)
        {
            hdop = Double.parseDouble(realHdop);
        }
    }

}
