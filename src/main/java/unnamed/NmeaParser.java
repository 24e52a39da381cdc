/*
 * Parses NMEA sentence strings after checking their checksum, and forwards GGA, RMC and GSA
 * sentences to a callback taken from Utils. GGA and GSA update the horizontal accuracy, and only
 * GSA sets the fix quality. RMC builds a new GeoPoint of type 4 that carries the last accuracy
 * seen, then reports it. Quality and accuracy persist across calls, so the order in which
 * sentences arrive decides what an RMC fix carries and whether sentences go through the reporter's
 * handleSentence.
 */
package unnamed;

import java.util.Vector;

public final class NmeaParser {
    private LocationTracker2 listener;
    private long timestamp;
    private GeoPoint currentFix;
    private double altitude;
    private double horizontalAccuracy;
    private int fixQuality;

    public NmeaParser() {
        this.currentFix = new GeoPoint();
        // This starting accuracy of 50 is used until a GGA or GSA sentence supplies an HDOP value.
        this.horizontalAccuracy = 50.0D;
        this.listener = Utils.getCallback();
    }

    /**
     * A sentence with no '*', or whose text after the last '*' differs from the computed checksum,
     * is dropped silently, and so is one whose checksum computation throws. The comparison is
     * exact text, so letter case must match what computeChecksum returns.
     */
    public final void parseSentence(String s) {
        try {
            String calculatedChecksum = NmeaSentence.computeChecksum(s);
            int checksumLocation = s.lastIndexOf('*');
            if (checksumLocation < 0) {
                throw new Exception("NMEA sentence did not contain a checksum.  The sentence may not be complete");
            }

            String providedChecksum = s.substring(checksumLocation + 1);
            if (!calculatedChecksum.equals(providedChecksum)) {
                return;
            }
        } catch (Exception e) {
            return;
        }

        // The carriage return is stripped only after the checksum step, which therefore sees the
        // raw text.
        if (s.charAt(0) == '\r') {
            s = s.substring(1);
        }

        // Only the first field is used here, to pick the sentence kind; each parser re-reads the
        // whole string.
        Vector fields = splitFields(s, ',');
        if (fields.size() < 2) {
            return;
        }

        String type = (String)fields.elementAt(0);
        if (type.compareTo("$GPGGA") == 0) {
            this.parseGga(s);
        } else if (type.compareTo("$GPRMC") == 0) {
            this.parseRmc(s);
        } else if (type.compareTo("$GPGSA") == 0) {
            this.parseGsa(s);
        }

    }

    /**
     * Builds a fresh fix from the signed coordinates and the stored accuracy. When GSA last
     * reported quality 0 and the fix is not valid, only the reporter-processed sentence is
     * forwarded. Otherwise the fix goes to onFixReceived and the raw sentence to onSentence. Parse
     * errors print the sentence and return whatever was parsed, possibly null.
     */
    private RmcSentence parseRmc(String s) {
        RmcSentence rmc = null;

        try {
            try {
                rmc = RmcSentence.parse(s);
                double longitude = 0.0D;
                double latitude = 0.0D;
                // An eastWest value of 3 negates the longitude. A northSouth of 2 negates the
                // latitude.
                if (rmc.eastWest == 3) {
                    longitude = 0.0D - rmc.getLongitude();
                } else {
                    longitude = rmc.getLongitude();
                }

                if (rmc.northSouth == 2) {
                    latitude = 0.0D - rmc.getLatitude();
                } else {
                    latitude = rmc.getLatitude();
                }

                // currentFix is replaced even when the checks below do not report it.
                this.currentFix = new GeoPoint();
                this.currentFix.setType(4);
                this.currentFix.setLongitude(longitude);
                this.currentFix.setLatitude(latitude);
                this.currentFix.setPrecision(this.horizontalAccuracy);
                if (this.listener != null) {
                    if (this.fixQuality == 0 && !this.currentFix.isValid()) {
                        this.listener.onSentence(this.listener.getReporter().handleSentence(s));
                    } else {
                        this.listener.onFixReceived(this.currentFix);
                        this.listener.onSentence(s);
                    }
                }

                return rmc;
            } catch (Exception e) {
                System.out.println(s);
                return rmc;
            }
        } catch (Throwable t) {
            return rmc;
        }
    }

    /**
     * Stores the sentence's HDOP as the accuracy for later RMC fixes. The sentence goes through
     * the reporter while quality is 0 and raw otherwise. The listener is used without a null
     * check, so a null listener ends in the catch after the accuracy is already updated.
     */
    private GpsFix parseGga(String s) {
        GpsFix gga = null;

        try {
            try {
                gga = GpsFix.fromSentence(s);
                this.horizontalAccuracy = gga.getHdop();
                if (this.fixQuality == 0) {
                    this.listener.onSentence(this.listener.getReporter().handleSentence(s));
                } else {
                    this.listener.onSentence(s);
                }
            } catch (Exception e) {
                System.out.println(s);
            }
        } catch (Throwable t) {
        }

        return gga;
    }

    /**
     * This is the only place fixQuality is set. Quality 0 resets currentFix to an empty GeoPoint
     * and reports that empty fix before the sentence. Both branches send the sentence through the
     * reporter.
     */
    private GpgsaSentence parseGsa(String s) {
        GpgsaSentence gsa = null;

        try {
            try {
                gsa = GpgsaSentence.fromSentence(s);
                this.fixQuality = gsa.getFixType();
                this.horizontalAccuracy = gsa.getHdop();
                if (this.fixQuality == 0) {
                    this.currentFix = new GeoPoint();
                    this.listener.onFixReceived(this.currentFix);
                    this.listener.onSentence(this.listener.getReporter().handleSentence(s));
                } else {
                    this.listener.onSentence(this.listener.getReporter().handleSentence(s));
                }
            } catch (Exception e) {
                System.out.println(s);
            }
        } catch (Throwable t) {
        }

        return gsa;
    }

    /**
     * Fields are the runs of text between matches found by indexOf. A match at the very end adds
     * no empty last field, while two adjacent matches give an empty field between them.
     */
    private static Vector splitFields(String s, char separator) {
        Vector fields = new Vector();
        int start = 0;
        int length = s.length();

        while(start < length) {
            int commaIndex = s.indexOf(44, start);
            if (commaIndex != -1) {
                fields.addElement(new String(s.substring(start, commaIndex)));
                start = commaIndex + 1;
            } else {
                fields.addElement(new String(s.substring(start)));
                start = length + 1;
            }
        }

        return fields;
    }
}
