package unnamed;

import java.util.Calendar;
import java.util.Timer;

/**
 * NmeaGenerator builds NMEA-sentences from the current position.
 */
public final class NmeaGenerator {
	/*
	 * lastPosition : used for computing speed
	 * currentPosition : used for computing speed
	 * satelliteInfo : required to construct NMEA-sentences.
	 * hasFix : are we locked?
	 */
	public boolean keepAlive = false;
	private GeoPoint lastPosition = new GeoPoint();
	private GeoPoint currentPosition = new GeoPoint();
	/**
	 * 12 slots, 4 satellites for each of up to 3 GSV sentences.
	 */
	private String[] satelliteInfo = new String[12];
	private boolean hasFix = false;
	private int fixQuality;
	private boolean dirty;
	private boolean pending;
	private boolean running = false;
	private LocationTracker2 listener;
	private Timer timer;

	public NmeaGenerator(LocationTracker2 listener) {
		this.listener = listener;
	}
	
	private void reset() {
		lastPosition = new GeoPoint();
		currentPosition = new GeoPoint();
		hasFix = false;
		return;
	}
	
	public final void updatePosition(GeoPoint position) {
		// The pair only shifts when the coordinates change, so a repeated identical position keeps
		// the previous speed instead of dropping to 0.
		if(position.getLatitude() != currentPosition.getLatitude() ||
				position.getLongitude() != currentPosition.getLongitude()) {
			lastPosition = currentPosition;
			currentPosition = position;
		}
		// Follows the validity of every incoming position, even one not stored because its
		// coordinates were unchanged.
		hasFix = position.isValid();
		if(hasFix) {
			// While lastPosition still has latitude 0, it takes the current point, so the first
			// fix reports a zero-distance speed.
			if(lastPosition.getLatitude() == 0) {
				lastPosition = currentPosition;
			}
		}
	}
	
	private double getSpeedKnots() {
		if(!hasFix) {
			return 0;
		}
		// Distance between the two stored points, times 100000, times 1.94384 knots per m/s; no
		// time division. Example: a planar distance of 0.00001 gives 0.00001*100000*1.94384 =
		// 1.94384 knots.
		return Utils.planarDistance(lastPosition, currentPosition)*100000.0*1.94384;
	}
	
	/**
	 * getSpeedKnotsText returns the NMEA-formatted speed value
	 * @return NMEA-formatted speed value
	 */
	private String getSpeedKnotsText() {
		String speed = ""+getSpeedKnots();
		speed = Utils.formatDecimal(speed, 3, 1);
		speed = speed.replace(',', '.'); //NMEA-sentences always use dots, even in locales which use comma.
		if(speed.startsWith("NaN")) { // formatDecimal makes "NaN" "NaN.0"
			speed = "";
		}
		return speed;
	}
	
	/**
	 * nextSatelliteSlot returns the next free slot for satellite info, or
	 * 0 if there were no available slots.
	 * @return position of next free satellite info slot
	 */
	private int nextSatelliteSlot() {
		// Returns the 1-based index of the first empty slot, or 0 when all 12 are filled. Example:
		// slots 0-2 filled gives 4.
		for(int i = 0; i < 12; i++) {
			if(satelliteInfo[i] == null || satelliteInfo[i].equals("")) {
				return i+1;
			}
		}
		return 0;
	}
	
	/**
	 * handleSentence replaces known sentences with generated ones and passes through other sentences.
	 * @param sentence NMEA-sentence to be processed
	 * @return modified NMEA-sentence
	 */
	public final String handleSentence(String sentence) {
		// Requires a sentence ending in "*XX\r\n" (5 chars); shorter input throws. Only the type
		// field is read, and known types are rebuilt entirely from current state.
		String s = sentence.substring(0,sentence.length()-5); //strip checksum and line end
		String[] fields;
		fields = Utils.split(s, ",");
		if(fields[0].equals("$GPRMC")) {
			return buildRmc(currentPosition);
		} else if(fields[0].equals("$GPGLL")) {
			return buildGll(currentPosition);
		} else if(fields[0].equals("$GPGSA")) {
			return buildGsa();
		} else if(fields[0].equals("$GPGSV")) {
			return buildGsv();
		} else if(fields[0].equals("$GPVTG")) {
			return buildVtg();
		} else if(fields[0].equals("$GPGGA")) {
			return buildGga(currentPosition);
		} else { //Sentences we don't know
			return sentence; //Return as is
		}
	}
	
	/**
	 * Needs at least 12 incoming fields; time (1) and date (9) keep their incoming values.
	 */
	private String fillRmc(String[] fields) {
		double lat = currentPosition.getLatitude();
		double longi = currentPosition.getLongitude();
		String latdir, longdir;
		if(lat>=0) {
			latdir = "N";
		} else {
			latdir = "S";
		}
		if(longi>=0) {
			longdir = "E";
		} else {
			longdir = "W";
		}
		String latitude = NmeaSentence.formatLatitude(lat);
		String longitude = NmeaSentence.formatLongitude(longi);
		fields[1] = fields[1]; //time
		if(hasFix) {
			fields[2] = "A"; // valid
			fields[3] = latitude;
			fields[4] = latdir;
			fields[5] = longitude;
			fields[6] = longdir;
			fields[7] = getSpeedKnotsText(); //speed
			fields[8] = getMagneticVariation();
			fields[10] = "001.0";
		} else {
			fields[2] = "V"; // invalid
			fields[3] = "";
			fields[4] = "";
			fields[5] = "";
			fields[6] = "";
			fields[7] = "";
			fields[8] = "";
			fields[10] = "";
		}
		fields[9] = fields[9];
		fields[11] = longdir;
		return buildChecksummedSentence(fields);
	}
	
	/**
	 * Needs at least 10 incoming fields; the satellite count is the next free slot, padded to two
	 * digits.
	 */
	private String fillGga(String[] fields) {
		double lat = currentPosition.getLatitude();
		double longi = currentPosition.getLongitude();
		String latdir, longdir;
		if(lat>=0) {
			latdir = "N";
		} else {
			latdir = "S";
		}
		if(longi>=0) {
			longdir = "E";
		} else {
			longdir = "W";
		}
		String latitude = NmeaSentence.formatLatitude(lat);
		String longitude = NmeaSentence.formatLongitude(longi);
		fields[1] = currentTime();
		fields[2] = latitude;
		fields[3] = latdir;
		fields[4] = longitude;
		fields[5] = longdir;
		if(hasFix) {
			fields[6] = "2";
			fields[7] = Utils.formatDecimal(""+nextSatelliteSlot(), 2, 0);
			fields[9] = "50.0";
		} else {
			fields[6] = "0";
			fields[7] = "00";
		}
		return buildChecksummedSentence(fields);
	}
	
	private String fillGll(String[] fields) {
		double lat = currentPosition.getLatitude();
		double longi = currentPosition.getLongitude();
		String latdir, longdir;
		if(lat>=0) {
			latdir = "N";
		} else {
			latdir = "S";
		}
		if(longi>=0) {
			longdir = "E";
		} else {
			longdir = "W";
		}
		String latitude = NmeaSentence.formatLatitude(lat);
		String longitude = NmeaSentence.formatLongitude(longi);
		fields[1] = latitude;
		fields[2] = latdir;
		fields[3] = longitude;
		fields[4] = longdir;
		fields[5] = currentTime();
		if(hasFix) {
			fields[6] = "A";
		} else {
			fields[6] = "V";
		}
		return buildChecksummedSentence(fields);
	}
	
	/**
	 * With a fix, the incoming fields are discarded and a full GSA is built.
	 */
	private String fillGsa(String[] fields) {
		if(hasFix) {
			return buildGsa();
		} else {
			fields[1] = "A"; //Mode
			fields[2] = "1"; //Fix type
			return buildChecksummedSentence(fields);
		}	
	}
	
	private boolean isRunning() {
		return running;
	}
	
	/**
	 * With keepAlive set, pausing keeps the generator running; the timer is never cancelled here.
	 */
	public final void onPause() {
		if(!keepAlive) {
			running = false;
		}
	}
	
	/**
	 * stop stops the generator by turning off the flag running and cancels
	 * the timer, if one was created.
	 */
	public final void stop() {
		running = false;
		if(timer != null) {
			timer.cancel();
			timer = null; // a cancelled timer takes no task, so start makes a new one
		}
	}
	
	/**
	 * The timer is created once per start after a stop; the task runs immediately, then every
	 * 1000 ms.
	 */
	public final void start() {
		if(running) {
			return; //avoid multiple timer creation
		}
		running = true;
		if(timer == null) {
			timer = new Timer();
			NmeaTimerTask task = new NmeaTimerTask(this);
			timer.scheduleAtFixedRate(task, 0, 1000); //1000ms = 1Hz
		}
	}
	
	private String recordSatelliteInfo(String[] fields) {
		int total = Integer.parseInt(fields[1]);
		int num = Integer.parseInt(fields[2]);
		// Sentence 1 starts a new cycle, so slots from the previous cycle are discarded.
		if(num == 1) {
			satelliteInfo = new String[12]; //renew info
		}
		// num is the 1-based GSV sentence number and each sentence holds up to 4 satellites at
		// fields 4, 8, 12, 16. Example: num 2 fills slots 4-7. A num above 3 exceeds the 12 slots.
		satelliteInfo[4*(num-1)] = fields[4];
		if(fields.length > 8) {
			satelliteInfo[4*(num-1)+1] = fields[8];
		}
		if(fields.length > 12) {
			satelliteInfo[4*(num-1)+2] = fields[12];
		}
		if(fields.length > 16) {
			satelliteInfo[4*(num-1)+3] = fields[16];
		}
		return buildChecksummedSentence(fields);
	}
	
	private void storeSatelliteInfo(String[] fields) {
		int total = Integer.parseInt(fields[1]);
		int num = Integer.parseInt(fields[2]);
		if(num == 1) {
			satelliteInfo = new String[12];
		}
		satelliteInfo[4*(num-1)] = fields[4];
		if(fields.length > 8) {
			satelliteInfo[4*(num-1)+1] = fields[8];
		}
		if(fields.length > 12) {
			satelliteInfo[4*(num-1)+2] = fields[12];
		}
		if(fields.length > 16) {
			satelliteInfo[4*(num-1)+3] = fields[16];
		}
	}
	
	private String formatSentence(String[] sentence) {
		return buildChecksummedSentence(sentence);
	}
	
	/**
	 * buildChecksummedSentence joins the given array of String with a comma and concatenates a
	 * computed checksum to the string.
	 * @param mapArray fields of the sentence; null fields are left empty
	 * @return the sentence with checksum and line end
	 */
	private static String buildChecksummedSentence(String[] mapArray) {
		String s = "";
		// Null entries become empty fields. The trailing comma is then removed; an empty array
		// would make the substring throw.
		for(int i = 0; i < mapArray.length; i++) {
			s += (mapArray[i] == null) ? "" : mapArray[i];
			s += ",";
		}
		s = s.substring(0, s.length()-1); //cut away the comma
		// Example: {"$GPGLL","A"} yields "$GPGLL,A*" plus checksum plus "\r\n".
		return s+"*"+NmeaSentence.computeChecksum(s)+"\r\n";
	}
	
	/**
	 * buildSentenceBundle returns a predetermined set of NMEA-sentences to be send as a group.
	 * The current position is used if it is valid, else an empty position.
	 * @return predetermined set of NMEA-sentences
	 */
	private String[] buildSentenceBundle() {
		new GeoPoint();
		GeoPoint fix = new GeoPoint();
		// An invalid current position is replaced by a fresh GeoPoint, but the fix fields still
		// follow hasFix.
		if(currentPosition.isValid()) {
			fix = currentPosition;
		}
		String[] result =
				new String[3];
		result[0] = buildRmc(fix);
		result[1] = buildGsa();
		result[2] = buildGga(fix);
		return result;
	}
	
	/**
	 * Local hhmmss from the default-zone Calendar, each part zero-padded. Example: 9:05:03 gives
	 * "090503". The return in finally always runs.
	 */
	private static String currentTime() {
		String[] time = new String[3];
		try {
			Calendar cal = Calendar.getInstance();
			time[0] = ""+cal.get(Calendar.HOUR_OF_DAY);
			time[1] = ""+cal.get(Calendar.MINUTE);
			time[2] = ""+cal.get(Calendar.SECOND);
		} catch (Exception e) {
			time[0] = "00";
			time[1] = "00";
			time[2] = "00";
		} finally {
			for(int i = 0; i < time.length; i++) {
				if(time[i].length() == 1) {
					time[i] = "0"+time[i];
				}
			}
			return time[0]+time[1]+time[2]; //final result
		}
	}
	
	/**
	 * ddmmyy; the year keeps only its last two digits. Example: day 7, month index 2 gives "0703"
	 * followed by those digits.
	 */
	private static String currentDate() {
		String[] time = new String[3];
		try {
			Calendar cal = Calendar.getInstance();
			time[0] = ""+cal.get(Calendar.DATE);
			time[1] = ""+(cal.get(Calendar.MONTH) + 1); //Calendar months start at 0
			time[2] = new String(""+cal.get(Calendar.YEAR)).substring(2, 4);
		} catch (Exception e) {
			time[0] = "01";
			time[1] = "01";
			time[2] = "07";
		} finally {
			for(int i = 0; i < time.length; i++) {
				if(time[i].length() == 1) {
					time[i] = "0"+time[i];
				}
			}
			return time[0]+time[1]+time[2]; //final result
		}
	}
	
	private String buildRmc(GeoPoint pos) {
		GeoPoint position = pos;
		double lat = position.getLatitude();
		double longi = position.getLongitude();
		String[] sen = new String[12]; //0,11
		sen[0] = "$GPRMC";
		String latdir, longdir;
		if(lat>=0) {
			latdir = "N";
		} else {
			latdir = "S";
		}
		if(longi>=0) {
			longdir = "E";
		} else {
			longdir = "W";
		}
		String latitude = NmeaSentence.formatLatitude(lat);
		String longitude = NmeaSentence.formatLongitude(longi);
		sen[1] = currentTime();
		if(hasFix) {
			sen[2] = "A";
			sen[3] = latitude;
			sen[4] = latdir;
			sen[5] = longitude;
			sen[6] = longdir;
			sen[7] = getSpeedKnotsText();
			sen[8] = getMagneticVariation();
			sen[10] = "003.0";
		} else {
			sen[2] = "V";
		}
		sen[9] = currentDate();
		sen[11] = "W";
		return buildChecksummedSentence(sen);
	}
	
	private String getMagneticVariation() {
		if(!hasFix) {
			return "000.0";
		}
		double y = Math.sin(currentPosition.getLongitude() - lastPosition.getLongitude()) * Math.cos(currentPosition.getLatitude());
		double x = Math.cos(lastPosition.getLatitude())*Math.sin(currentPosition.getLatitude()) -
		        Math.sin(lastPosition.getLatitude())*Math.cos(currentPosition.getLatitude())*
		        Math.cos(lastPosition.getLongitude());
		//the computed terms are not used; a fixed bearing of 0 is reported
		double bearing = 0;
		String res = ""+bearing;
		res = Utils.formatDecimal(res, 3, 1);
		res = res.replace(',', '.');
		return res;
	}
	
	private String buildGll(GeoPoint pos) {
		GeoPoint p = pos;
		double lat = p.getLatitude();
		double longi = p.getLongitude();
		String[] sen = new String[7];
		sen[0] = "$GPGLL";
		String latdir, longdir;
		if(lat>=0) {
			latdir = "N";
		} else {
			latdir = "S";
		}
		if(longi>=0) {
			longdir = "E";
		} else {
			longdir = "W";
		}
		String latitude = NmeaSentence.formatLatitude(lat);
		String longitude = NmeaSentence.formatLongitude(longi);
		sen[1] = latitude;
		sen[2] = latdir;
		sen[3] = longitude;
		sen[4] = longdir;
		sen[5] = currentTime();
		if(hasFix) {
			sen[6] = "A";
		} else {
			sen[6] = "V";
		}
		return buildChecksummedSentence(sen);
	}

	private String buildGsa() { //Modes: 1=no fix, 2=2D fix, 3=3D fix
		// Satellite IDs are fixed; fields 15-17 hold PDOP, HDOP and VDOP.
		String[] sen = new String[18];
		sen[0] = "$GPGSA";
		sen[1] = "A";
		if(hasFix) { //3D fix
			sen[2] = "3";
		} else {
			sen[2] = "1"; //no fix
		}
		sen[3] = "04";
		sen[4] = "";
		sen[5] = "";
		sen[6] = "09";
		sen[7] = "12";
		sen[8] = "";
		sen[9] = "";
		sen[10] = "24";
		sen[11] = "";
		sen[12] = "";
		sen[13] = "";
		sen[14] = "";
		if(hasFix) { //valid
			sen[15] = "1.0"; //dilution of precision
			sen[16] = "1.0";
			sen[17] = "1.0";
		} else {
			sen[15] = "50.0";
			sen[16] = "50.0";
			sen[17] = "50.0";
		}
		return buildChecksummedSentence(sen);
	}
	
	//Only static satellite data gets delivered
	private String buildGsv() { //SNR, signal strength: 0-99dB
		// Four header fields, then four satellites of PRN, elevation, azimuth and SNR; only the
		// SNRs at 7, 11, 15, 19 depend on the fix.
		String[] sen = new String[20];
		sen[0] = "$GPGSV";
		sen[1] = "1"; //total # of sentences
		sen[2] = "1"; //current sentence #
		sen[3] = "04"; //# of satellites in view
		sen[4] = "04"; //satellite PRN #
		sen[5] = "40"; //elevation
		sen[6] = "000"; //azimuth
		sen[8] = "09";
		sen[9] = "40";
		sen[10] = "090";
		sen[12] = "12";
		sen[13] = "40";
		sen[14] = "180";
		sen[16] = "25";
		sen[17] = "40";
		sen[18] = "270";
		if(hasFix) {
			sen[19] = "50";
			sen[15] = "50";
			sen[11] = "50";
			sen[7] = "50";
		} else {
			sen[19] = "1";
			sen[15] = "1";
			sen[11] = "1";
			sen[7] = "1";
		}
		return buildChecksummedSentence(sen);
	}
	
	/**
	 * Both course fields come from getMagneticVariation; speed is given in knots, then in km/h.
	 */
	private String buildVtg() {
		String[] sen = new String[9];
		sen[0] = "$GPVTG";
		sen[1] = getMagneticVariation();
		sen[2] = "T";
		sen[3] = getMagneticVariation();
		sen[4] = "M";
		sen[5] = getSpeedKnotsText();
		sen[6] = "N";
		sen[7] = getSpeedKmhText();
		sen[8] = "K";
		return buildChecksummedSentence(sen);
	}
	
	/**
	 * getSpeedKmhText returns the current speed as a NMEA-formatted string, with
	 * the unit kilometers per hour.
	 * @return NMEA-formatted speed string with the unit kilometers per hour
	 */
	private String getSpeedKmhText() {
		// 1.852 km/h per knot. Example: 1.94384 knots gives 3.6 km/h.
		double kmh = getSpeedKnots()*1.852;
		String res = ""+kmh;
		res = Utils.formatDecimal(res, 3, 1);
		if(res.startsWith("NaN")) {
			res = "";
		}
		return res;
	}
	
	private String buildGga(GeoPoint pos) {
		GeoPoint p = pos;
		double lat = p.getLatitude();
		double lon = p.getLongitude();
		// Without a fix, position fields stay null and are emitted empty.
		String[] sen = new String[15];
		sen[0] = "$GPGGA";
		sen[1] = currentTime();
		String latdir, longdir;
		if(lat>=0) {
			latdir = "N";
		} else {
			latdir = "S";
		}
		if(lon>=0) {
			longdir = "E";
		} else {
			longdir = "W";
		}
		String latitude = NmeaSentence.formatLatitude(lat);
		String longitude = NmeaSentence.formatLongitude(lon);
		if(hasFix) {
			sen[2] = latitude;
			sen[3] = latdir;
			sen[4] = longitude;
			sen[5] = longdir;
			sen[6] = "2";
			sen[7] = "04";
			sen[8] = "1.0";
			sen[9] = "005.0";
		} else {
			sen[6] = "0";
			sen[7] = "00";
			sen[8] = "50.0";
			sen[9] = "";
		}
		sen[10] = "M";
		sen[11] = "";
		sen[12] = "M";
		sen[13] = "";
		sen[14] = "0000";
		return buildChecksummedSentence(sen);
	}
	
	/*
	 * Static accessors for other classes of the package.
	 */
	static boolean isRunningFor(NmeaGenerator gen) {
		return gen.isRunning();
	}
	
	static String[] buildSentenceBundleOf(NmeaGenerator gen) {
		return gen.buildSentenceBundle();
	}
	
	static LocationTracker2 getListener(NmeaGenerator gen) {
		return gen.listener;
	}
	
}
