/*
 * Wraps one NMEA RMC sentence string. parse copies fields 3 and 5 as latitude and longitude text
 * and turns fields 4 and 6 into the northSouth and eastWest codes. The getters convert the stored
 * text on each call, and format writes a GeoPoint back into fields 2 to 6 of that same sentence.
 */
package unnamed;

import java.util.Date;

public final class RmcSentence extends NmeaSentence {
    private Date timestamp;
    private DataTypes satellites;
    
    private String latitudeText;
    private String longitudeText;
    
    public int northSouth;
    
    public int eastWest;
    
    private double longitude;
    private double latitude;
    
    private String course;
    private ResultCodes extras;
    
    public final double getLatitude() {
        // Converts the text from field 3 on every call. The northSouth code is not applied in this
        // method.
        return NmeaSentence.parseCoordinate(latitudeText);
    }
            
    public final double getLongitude() {
        return NmeaSentence.parseCoordinate(longitudeText);
    }
    
    /**
     * Always returns 0, because the product starts from 0.
     */
    private double zeroOffset() {

        double result = 0;

        return (result * 1.1507771555);
    }
    
    private double parseEmpty() {
        return NmeaSentence.parseCoordinate(null);
    }
    
    /**
     * Builds the object with the raw sentence set first, because parse reads fields from sentence.
     */
    public static RmcSentence parse(String recvSentence) {
        RmcSentence rmcSentence = new RmcSentence();

        rmcSentence.sentence = recvSentence;
        rmcSentence.parse();

        return rmcSentence;
    }
    
    public final String format(GeoPoint point) {
	    
		// Returns an empty string without touching the sentence when none is stored or it does not
		// start with "$GPRMC".
		if (sentence == null)
		    return "";
		    
	    if (!sentence.startsWith("$GPRMC"))
	        return ""; 
	    
	    double lat = point.getLatitude();
	    double lon = point.getLongitude();
	    
	    // The sign gives the hemisphere letter, and zero counts as N or E: a latitude of -0.5
	    // gives S, while 0 gives N.
	    String isNorth = (lat >= 0) ? "N" : "S";
	    String isEast = (lon >= 0) ? "E" : "W";
	    
	    String latituteString = formatLatitude(lat);
	    String longitudeString = formatLongitude(lon);
	    
	    setField(2, "A"); //Data valid
	    setField(3, latituteString); //Latitude
	    setField(4, isNorth);
	    setField(5, longitudeString); //Longitude
	    setField(6, isEast);
	    
	    return sentence;
	}
    
    public final void parse() {
        // With no sentence stored, the parsed fields keep their earlier values.
        if (sentence == null)
            return;
	
        latitudeText = getField(sentence, 3);
        longitudeText = getField(sentence, 5);
        // northSouth is 0 when field 4 is N and 2 otherwise. eastWest is 1 when field 6 is E and 3
        // otherwise.
        northSouth = (getField(sentence, 4).equals("N")) ? 0 : 2;
        eastWest = (getField(sentence, 6).equals("E")) ? 1 : 3;       
    }
}
