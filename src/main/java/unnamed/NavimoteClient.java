/*
 * Client for a location web service. Each public request method gets a SoapClient from
 * createRequest and fills in its parameters and credentials. It attaches a RequestRouter, built
 * with this client and an operation name, as the listener, stamps the request with the current
 * time, appends it to pendingRequests and starts a QueueDrainer thread. takeNextRequest and
 * executeRequest, reached through the static pollRequest and executeDelayed helpers, pop and run
 * queued requests and hand each reply's body, status text and timestamp to the listener's onValue.
 * Result handlers parse replies and forward them to the LocationTracker2 callback or the
 * TrackerListener, while long polls also run a timeout calibration whose outcome is kept in
 * platform preferences.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.bouncycastle.util.encoders.Base64;

public final class NavimoteClient {
	private boolean connected;
	private String pendingValue;
	private boolean ready;
	private String pendingKey;
	/**
	 * FIFO queue of SoapClient requests waiting for a worker thread; request methods append to the
	 * tail and takeNextRequest removes from the head.
	 */
	private Vector pendingRequests = new Vector();
	/**
	 * checkNewVersion, requestReverseGeocode and requestMccMnc always build their URL from this
	 * value plus MergeService.asmx, so setServerUrl has no effect on them.
	 */
	String defaultServerUrl = "http://locator.example/Webapps/MergeService/";
	/**
	 * Endpoint used by createRequest and by the upload, buddies, locate and long-poll methods; the
	 * long-poll family cuts it at MergeService, so for those it must contain that text.
	 */
	String serverUrl = defaultServerUrl;
	LocationTracker2 callback;
	private TrackerListener resultListener;
	private boolean unusedFlag;
	
	/**
	 * Number of counted calibration rounds after which the search stops and its lower bound is
	 * stored; every round increments calibrationCount, whether the connection held or timed out.
	 */
	private int maxCalibrationFailures = 6;
	private boolean unusedFlagTwo;
	
	/**
	 * Starting long-poll timeout of 600, sent as the to parameter at the start of every
	 * calibration.
	 */
	private int defaultLongPollTimeout = 10 * 60;
	
	/**
	 * True while the search over the long-poll timeout runs; it keeps requestLongPoll from
	 * resetting the search on each new poll.
	 */
	private boolean calibrating = false;
	int longPollTimeout = defaultLongPollTimeout;
	/**
	 * Together with timeoutUpperBound this brackets the search: the largest timeout known to have
	 * held and the smallest known to have timed out, each 0 until first set.
	 */
	private int timeoutLowerBound = 0;
	private int timeoutUpperBound = 0;
	private int calibrationCount = 0;
	
	/**
	 * Set when a long poll is queued and cleared only by a response whose timestamp matches
	 * longPollStartTime, so at most one long poll is outstanding.
	 */
	private boolean longPollPending = false;
	/**
	 * Creation time of the current long poll, used both as its request timestamp and as the key
	 * onLongPollResponse matches to drop replies to older polls.
	 */
	long longPollStartTime = 0;
	
	/**
	 * When no username is stored, uploads and locate requests send this key instead; with neither
	 * present those methods return without queueing anything.
	 */
	String licenseKey = null;
	
	public NavimoteClient() {
		
	}
	
	public final void setCallback(LocationTracker2 listener) {
		this.callback = listener;
	}
	
	public final void setResultListener(TrackerListener listener) {
		this.resultListener = listener;
	}
	
	/**
	 * Each call starts a new thread, so several drainers can run at once; they share
	 * pendingRequests through the synchronized takeNextRequest.
	 */
	private void startWorker() {
		QueueDrainer drainer = new QueueDrainer(this);
		Thread thread = new Thread(drainer);
		thread.start();		
	}
	
	/**
	 * requestLongPoll calls this only while calibration is active, so each calibrating poll gets
	 * its own watchdog thread.
	 */
	private void startPolling() {
		TimeoutWatchdog watchdog = new TimeoutWatchdog(this);
		Thread thread = new Thread(watchdog);
		thread.start();
	}
	
	/**
	 * Appends a trailing slash when missing, so abc becomes abc/ and operation names can be
	 * appended directly.
	 */
	public final void setServerUrl(String url) {
		if (!url.endsWith("/")) {
			url += "/";
		}
		this.serverUrl = url;
	}
	
	public final String getServerUrl() {
		return this.serverUrl;
	}
	
	public final String getDefaultServerUrl() {
		return this.defaultServerUrl;
	}
	
	public final void setLicenseKey(String key) {
		this.licenseKey = key;
	}
	  
	protected final void onStatus(String status) {
		
	}
	
	private void setEnabled(boolean enabled) {
		
	}
	
	// *************** Check for new version ********************
	
	public final void checkNewVersion() {
		// The download URL sent depends on the platform code and, for code 3, on whether a probe
		// class can be loaded.
		String url = defaultServerUrl + "MergeService.asmx";
		SoapClient request = this.createRequest();
		request.url = url;
		request.operation = "CheckNewVersion";
       	if(PlatformDetector.detectPlatform() == 3) {
       		boolean isJSR179 = false;
       		// The class is loaded only to test its presence. Failure adds the first URL and sets
       		// the flag so the finally block adds no second one, while success leaves the flag
       		// false and the finally block adds the other URL.
       		try {
       			Class clazz = Class.forName("com.talrino.blackberry.SIMCardInfoWrapper");

       		} catch( Exception e ) {
       			request.addParam("url", "http://locator.example/downloads/4_0_0/client.cod");
       			isJSR179 = true;
       		} finally {
       			if(!isJSR179) {
           			request.addParam("url", "http://locator.example/downloads/client.cod");
       			}
       		}
       	} else {
       		// The jsr179 jar URL is chosen only when the location version system property exists
       		// and Utils.isAllowed permits the location class.
       		boolean isJSR179 =  ((System.getProperty("microedition.location.version") != null) && Utils.isAllowed("javax.microedition.location.Location"));
       		if(!isJSR179) {
       			request.addParam("url", "http://locator.example/downloads/client.jar");
       		} else {
       			request.addParam("url", "http://locator.example/downloads/jsr179/client.jar");       			
       		}
       	}

       	// Only supported platforms queue the request, along with the stored install date;
       	// startWorker below is called either way.
       	if(PlatformDetector.isSupportedPlatform()) {
       		request.addParam("clientDate", "" + Utils.getPlatformUtil().getPreferences().getString("DateInstalled"));
           	request.verb = "SOAP";
  
	       	RequestRouter router = new RequestRouter(this,
	       			request.operation);
	       	
	       	request.listener = router;
	       	request.setTimestamp(System.currentTimeMillis());
	       	pendingRequests.addElement(request);
       	}
       	
       	this.startWorker();
	}
	
	public final void onVersionChecked(String result, String error) {
		// Requires a non-null error string; any non-empty error is printed and ends handling, and
		// only the exact result true reaches callback.onDone.
		if (error.length() > 0) {
			System.out.println("Network Error: " + error);
			return;
		}
		if (!result.equals("") && result.equals("true")) {
			callback.onDone();
		}
	}
	
	// *************** ReverseGeocode ********************
	
	public final void requestReverseGeocode(GeoPoint point) {
		String url = defaultServerUrl + "MergeService.asmx";
		
		SoapClient request = this.createRequest();
		request.url = url;
	    request.operation = "ReverseGeocode";
	    
	    request.addParam("lat", "" + point.getLatitude());
	    request.addParam("lon", "" + point.getLongitude());
	    request.verb = "SOAP";
	    
	    RequestRouter router = new RequestRouter(this,
           		request.operation);
 
	    request.listener = router;	    
	    request.setTimestamp(System.currentTimeMillis());
	    
	    pendingRequests.addElement(request);
	    this.startWorker();		
	}


	// *************** GetMccMnc ********************
	
	public final void onNavimoteLocateResult(String result, String error) {
		if (error.length() > 0) {
			System.out.println("Network Error: " + error);
			return;
		}
		callback.setLastResponse(result);
	}
	
	public final void requestMccMnc(int lac, int cellid) {
		String url = defaultServerUrl + "MergeService.asmx";
		
		SoapClient request = this.createRequest();
		request.url = url;
	    request.operation = "GetMccMnc";
	    
	    request.addParam("lac", "" + lac);
	    request.addParam("cellid", "" + cellid);
	    request.verb = "SOAP";
	    
	    RequestRouter router = new RequestRouter(this,
           		request.operation);
 
	    request.listener = router;	    
	    request.setTimestamp(System.currentTimeMillis());
	    
	    pendingRequests.addElement(request);
	    this.startWorker();		
	}
	
	public final void onMccMncResult(String result, String error) {
		if (error.length() > 0) {
			System.out.println("Network Error: " + error);
			return;
		}
		if (!result.equals("")) {
	    	// Expects a comma-separated pair, so 234,15 gives mcc 234 and mnc 15; an empty result
	    	// is ignored.
	    	String[] parts = Utils.split(result, ",");
	    	int mcc = Integer.parseInt(parts[0]);
	    	int mnc = Integer.parseInt(parts[1]);
	    	callback.onMccMnc(mcc, mnc);
		}
	}
	
	protected final void uploadTrace(byte[] trace) {
		String version = "";
		// Falls back to N/A when no version setting exists.
		if (Utils.getSetting("version") == null) {
			version = "N/A"; 
		} else {
			version = Utils.getSetting("version");
		}
		String deviceId = Utils.getPlatformUtil().getDeviceId();
		
		String username = Utils.getPlatformUtil().getSettings().getString("username");
		String password = Utils.getPlatformUtil().getSettings().getString("password");

		// The trace bytes travel Base64-encoded in the data parameter.
		String data = new String(Base64.encode(trace));
		
		SoapClient request = this.createRequest();
		// A server URL containing Webapps after its first character selects Upload.aspx, otherwise
		// Upload; both branches add the same parameters.
		if(serverUrl.indexOf("Webapps") > 0) {
			request.operation = "Upload.aspx";
		    request.addParam("appversion", version);
		   
		    // Platform code 11 labels the payload plistenc; every other platform sends dataobject.
		    if (PlatformDetector.detectPlatform() == 11) {
		    	request.addParam("objectType", "plistenc");
		    } else {
		    	request.addParam("objectType", "dataobject");
		    }
		    
		    request.addParam("deviceid", deviceId);
		    request.addParam("compressed", "false");
		    request.addParam("data", data);
		    request.addParam("total", "0");
		} else {		
		    request.operation = "Upload";
		    request.addParam("appversion", version);
		
		    if (PlatformDetector.detectPlatform() == 11) {
		    	request.addParam("objectType", "plistenc");
		    } else {
		    	request.addParam("objectType", "dataobject");
		    }
		
		    request.addParam("deviceid", deviceId);
		    request.addParam("compressed", "false");
		    request.addParam("data", data);
		    request.addParam("total", "0");
		}
				 
		// A stored username sends username and password, otherwise the license key is used; with
		// neither, the method returns and nothing is queued.
		if (username != null) {
			request.addParam("username", username);
			request.addParam("password", password);	
		} else {
			if (licenseKey != null) {
				request.addParam("licensekey", licenseKey);
			} else {
				return;
			}
		}

		request.verb = "POST";
		RequestRouter router = new RequestRouter(this,
				request.operation);

		request.listener = router;
		request.setTimestamp(System.currentTimeMillis());
		request.status = "Uploading data. Please wait...";
		pendingRequests.addElement(request);
		startWorker();
	}

	/**
	 * Builds the same request as uploadTrace, but takes the version string from the caller instead
	 * of the stored setting.
	 */
	private void uploadData(String version, byte[] trace) {
		String deviceId = Utils.getPlatformUtil().getDeviceId();
		
		String username = Utils.getPlatformUtil().getSettings().getString("username");
		String password = Utils.getPlatformUtil().getSettings().getString("password");

		String data = new String(Base64.encode(trace));
		
		SoapClient request = createRequest();
		
		if(serverUrl.indexOf("Webapps") > 0) {
			request.operation = "Upload.aspx";
		    request.addParam("appversion", version);
		   
		    if (PlatformDetector.detectPlatform() == 11) {
		    	request.addParam("objectType", "plistenc");
		    } else {
		    	request.addParam("objectType", "dataobject");
		    }
		    
		    request.addParam("deviceid", deviceId);
		    request.addParam("compressed", "false");
		    request.addParam("data", data);
		    request.addParam("total", "0");
		} else {		
		    request.operation = "Upload";
		    request.addParam("appversion", version);
		
		    if (PlatformDetector.detectPlatform() == 11) {
		    	request.addParam("objectType", "plistenc");
		    } else {
		    	request.addParam("objectType", "dataobject");
		    }
		
		    request.addParam("deviceid", deviceId);
		    request.addParam("compressed", "false");
		    request.addParam("data", data);
		    request.addParam("total", "0");
		}
				 
		if (username != null) {
			request.addParam("username", username);
			request.addParam("password", password);	
		} else {
			if (licenseKey != null) {
				request.addParam("licensekey", licenseKey);
			} else {
				return;
			}
		}

		request.verb = "POST";
		RequestRouter router = new RequestRouter(this,
				request.operation);

		request.listener = router;
		request.setTimestamp(System.currentTimeMillis());
		request.status = "Uploading data. Please wait...";
		pendingRequests.addElement(request);

		this.startWorker();
	}
	
	/**
	 * Same upload again, with both the version and the device id supplied by the caller instead of
	 * read from the platform.
	 */
	public final void uploadBytes(String appversion, String deviceid, byte[] data) {

		String username = Utils.getPlatformUtil().getSettings().getString("username");
		String password = Utils.getPlatformUtil().getSettings().getString("password");

		String encData = new String(Base64.encode(data));
		
		SoapClient request = this.createRequest();
		
		if(serverUrl.indexOf("Webapps") > 0) {
			request.operation = "Upload.aspx";
		    request.addParam("appversion", appversion);
		   
		    if (PlatformDetector.detectPlatform() == 11) {
		    	request.addParam("objectType", "plistenc");
		    } else {
		    	request.addParam("objectType", "dataobject");
		    }
		    
		    request.addParam("deviceid", deviceid);
		    request.addParam("compressed", "false");
		    request.addParam("data", encData);
		    request.addParam("total", "0");
		} else {		
		    request.operation = "Upload";
		    request.addParam("appversion", appversion);
		
		    if (PlatformDetector.detectPlatform() == 11) {
		    	request.addParam("objectType", "plistenc");
		    } else {
		    	request.addParam("objectType", "dataobject");
		    }
		
		    request.addParam("deviceid", deviceid);
		    request.addParam("compressed", "false");
		    request.addParam("data", encData);
		    request.addParam("total", "0");
		}
				 
		if (username != null) {
			request.addParam("username", username);
			request.addParam("password", password);	
		} else {
			if (licenseKey != null) {
				request.addParam("licensekey", licenseKey);
			} else {
				return;
			}
		}

		request.verb = "POST";
		RequestRouter router = new RequestRouter(this,
				request.operation);

		request.listener = router;
		request.setTimestamp(System.currentTimeMillis());
		request.status = "Uploading data. Please wait...";
		pendingRequests.addElement(request);

		this.startWorker();
	}
	
	public final void deliverMessage(String result, String error) {
		// Does nothing without a result listener; otherwise the error text, when non-empty, takes
		// precedence over the result as the UploadStatus response.
		if (resultListener == null)
			return;
		UploadStatus status = new UploadStatus();
		LabeledItem itemResult = null;
		
	    if (error.length() > 0) {
	    	System.out.println("Network Error: " + error);
	    	itemResult = new LabeledItem(error);
	    } else {
	    	itemResult = new LabeledItem(result);
	    }
	    
	    status.setResponse(itemResult);
	    resultListener.onResult(status);
	}

	// ********* Buddy Tracking ************************
	
	public final void requestBuddies(boolean tracking, boolean sendLocation, GeoPoint point, boolean clearCache) {
		
		String username = Utils.getPlatformUtil().getSettings().getString("username");
		String password = Utils.getPlatformUtil().getSettings().getString("password");

		SoapClient request = this.createRequest();

		// Credentials are added only when both username and password are stored, and unlike the
		// uploads a missing pair does not stop the request.
		if (username != null && password != null) {
			request.addParam("user", username);
			request.addParam("password", password);
		}
		
		// point must be non-null when sendLocation is true; its coordinates pass through
		// Utils.formatDecimal with arguments 3 and 6 before being sent.
		if (sendLocation) {
			String lat = "" + point.getLatitude();
			String lon = "" + point.getLongitude();
			lat = Utils.formatDecimal(lat, 3, 6);
			lon = Utils.formatDecimal(lon, 3, 6);
		    request.addParam("lat", lat);
		    request.addParam("lon", lon);
		}

		// A non-tracking call adds action=sendLocation, and clearCache adds clearCache=true.
		if (!tracking) {
			request.addParam("action", "sendLocation");
		}
		if (clearCache) {
			request.addParam("clearCache", "true");
		}
		request.addParam("timezone", "" + Utils.getTimeZoneOffsetHours());

		request.verb = "POST";
		
		if(serverUrl.indexOf("Webapps") > 0) {
			request.operation = "Buddies.aspx";
		} else {
			request.operation = "Buddies";
		}
		
		RequestRouter router = new RequestRouter(this,
				request.operation);

		request.listener = router;
		request.setTimestamp(System.currentTimeMillis());
		pendingRequests.addElement(request);
		this.startWorker();
	}
	
	public final void parseKml(String text) {
		// Null or empty text, or a document that yields no placemarks, produces no callback at
		// all.
		Placemark[] entries = null;
		Vector parsedEntries = new Vector();
		if (text != null && !text.equals("")) {
			ByteArrayInputStream stream = new ByteArrayInputStream(text.getBytes());
			try {
				InputStreamReader reader = new InputStreamReader(stream);
				LineReader lineReader = new LineReader(reader);
				
				XmlTokenizer mReader = new XmlTokenizer(lineReader);

				XmlDocument doc = new XmlDocument();
				doc.parse(mReader);

				XmlElement rootElem = doc.getRootElement();
				// Placemarks are read from the root element's first child, or from one level
				// deeper when that child is named document in any letter case.
				XmlElement kmlFile = rootElem.getChild(0);
				XmlNode kml = kmlFile;
				if (kmlFile.getName().toLowerCase().equals("document")) {
					kml = kml.getChild(0);
				}
				
				for (int i = 0; i < kml.getChildCount(); i++) {
					XmlElement placemark = kml.getChild(i);
					String tag = placemark.getName();
					// Only direct children named exactly Placemark become entries; other siblings
					// are skipped.
					if (tag != null && placemark.getName().equals("Placemark")) {
						Placemark entry = new Placemark();
						for (int j = 0; j < placemark.getChildCount(); j++) { 
							XmlElement kmlNode = placemark.getChild(j);
							String tag2 = kmlNode.getName();
							if (tag2 != null && kmlNode.getName().equals("name")) {
								String name = "";
								// the last two words of the name hold the date and time
								String []parts = Utils.split(kmlNode.getText(), " ");
								// All words but the last two form the label: my car D T gives
								// label my car and date string D T, and a two-word name leaves the
								// label unset.
								for (int k = 0; k < parts.length - 2; k++) {
									name += parts[k] + " ";	
								}
								if (name.length() > 0) {
									name = name.substring(0, name.length() - 1);
									entry.position.setLabel(name);
								}
								String dateStr = "";
								// A name of fewer than two words makes this index negative; the
								// exception is caught below, ending the parse.
								dateStr = parts[parts.length - 2] + " " + parts[parts.length - 1];
								Date date = Utils.parseDate(dateStr);
								entry.position.setTimestamp(date.getTime());
							}
							if (kmlNode.getName() != null && kmlNode.getName().toLowerCase().equals("point")) {
								// coordinates are "longitude,latitude[,altitude]"
								XmlElement coord = kmlNode.getChild(0);
								String coordStr = coord.getText();
								// For 13.4,52.5,0 the text before the first comma gives longitude
								// 13.4 and the text up to the second comma gives latitude 52.5;
								// for 13.4,52.5 index2 is -1, so latitude runs to the end.
								int index = coordStr.indexOf(",");
								String longStr = coordStr.substring(0, index);
								double longVal = Double.parseDouble(longStr);
								entry.position.setLongitude(longVal);
								int index2 = coordStr.indexOf(",", index + 1);
								String latStr = coordStr.substring(index + 1, index2 < 0 ? coordStr.length() : index2);
								double latVal = Double.parseDouble(latStr);
								entry.position.setLatitude(latVal);
							}
							
						}
						parsedEntries.addElement(entry);
					}
				}
						
			} catch (Exception e) {
				// Any parse or format error is printed and stops reading further placemarks; the
				// placemark being built is not added, but those already collected are still
				// delivered below.
				System.out.println(e.toString());
			}  
		}
		if (parsedEntries.size() > 0) {
			entries = new Placemark[parsedEntries.size()];
			parsedEntries.copyInto(entries);
			callback.onItemsReceived(entries);
		}
	}
	
	// ******************* Navimote Client ************************

	// ================= Register token request
	
	public final void registerToken(String pushToken) {
		
		SoapClient request = createRequest();
		request.addParam("device_id", Utils.getPlatformUtil().getDeviceId());
		request.addParam("token", pushToken); 
		request.addParam("action", "register");
		
		request.verb = "GET";
		// The Navimote base is the server URL cut just before MergeService, so a URL ending in
		// Webapps/MergeService/ becomes one ending in Webapps/Navimote/; without MergeService,
		// indexOf gives -1 and substring throws.
		request.url = serverUrl.substring(0, serverUrl.indexOf("MergeService"))
				+ "Navimote/";
		// The operation starts with LongPoll, so takeNextRequest keeps this request even after six
		// seconds in the queue.
		request.operation = "LongPoll.aspx";
		RequestRouter router = new RequestRouter(this,
				"RegisterToken");

		request.listener = router;
		request.setTimestamp(System.currentTimeMillis());
		pendingRequests.addElement(request);
		
		startWorker();
	}
	
	public final void onTokenRegistered(String result) {
		callback.showStatus(result);
	}
	
	// ============= Erase tokens request
	
	private void eraseTokens() {
		// Asks the LongPoll page to erase this device's tokens, with the router built under the
		// name EraseTokens.
		SoapClient request = createRequest();
		request.addParam("device_id", Utils.getPlatformUtil().getDeviceId());
		request.addParam("action", "eraseTokens");
		
		request.verb = "GET";
		request.url = serverUrl.substring(0, serverUrl.indexOf("MergeService"))
				+ "Navimote/";
		request.operation = "LongPoll.aspx";
		RequestRouter router = new RequestRouter(this,
				"EraseTokens");

		request.listener = router;
		request.setTimestamp(System.currentTimeMillis());
		pendingRequests.addElement(request);
		
		startWorker();
	}
	
	public final void onTokensErased(String result) {
		callback.showAlert(result);
	}
	
	// ============== Long poll request
	
	public final void requestLongPoll() {
		// Further calls are ignored until the matching response clears longPollPending.
		if (longPollPending) {
			return;
		}
		
		SoapClient request = createRequest();
		request.addParam("device_id", Utils.getPlatformUtil().getDeviceId());
				
		String timeoutSetting = null;
		
		timeoutSetting = Utils.getPlatformUtil().getPreferences().getString("LongPollTimeout");
		// With no stored timeout, calibration starts unless one is already running, resetting the
		// timeout to the default and clearing the count and bounds.
		if (timeoutSetting == null) {
			if (!calibrating) {
				calibrating = true;
				longPollTimeout = defaultLongPollTimeout;
				calibrationCount = 0;
				timeoutLowerBound = timeoutUpperBound = 0;
			}
		} else {
			String calDate = Utils.getPlatformUtil().getPreferences().getString("CalibrationDate");
			Calendar calendar = Calendar.getInstance();
			
			// the stored timeout is reused only within the month it was calibrated
			String currentDate = "" + (calendar.get(Calendar.YEAR)) + (calendar.get(Calendar.MONTH) + 1);
			// A missing or different calibration month also restarts calibration; otherwise the
			// stored timeout is parsed and used unchanged.
			if (calDate == null || !calDate.equals(currentDate)) {
				if (!calibrating) {
					calibrating = true;
					longPollTimeout = defaultLongPollTimeout;
					calibrationCount = 0;
					timeoutLowerBound = timeoutUpperBound = 0;
				}
			} else {
				longPollTimeout = Integer.parseInt(timeoutSetting);
			}
		}

		request.addParam("to", "" + longPollTimeout);
		
		request.verb = "GET";
		request.url = serverUrl.substring(0, serverUrl.indexOf("MergeService"))
				+ "Navimote/";
		request.operation = "LongPoll.aspx";
		RequestRouter router = new RequestRouter(this,
				request.operation);

		request.listener = router;
		// The start time doubles as the request timestamp, which executeRequest passes back so
		// onLongPollResponse can match it.
		longPollStartTime = System.currentTimeMillis();
		request.setTimestamp(longPollStartTime);
		pendingRequests.addElement(request);
		longPollPending = true;
		
		startWorker();
		
		if (calibrating) {
			startPolling();
		}
	}

	public final void onLongPollResponse(String result, String error,
			long responseTime) {
		// A reply to an earlier poll is dropped without clearing longPollPending.
		if (responseTime != longPollStartTime) {
			return; // ignore responses to an older long poll request
		}
		
		longPollPending = false;

		// Calibration advances only on an empty result; a non-empty result leaves the search
		// untouched.
		if (result.equals("")) {
			boolean connectionHeld = true;
			// Only the exact error text Connection timed out counts as a failed hold; any other
			// error, or none, counts as the connection having held.
			if (error != null && error.equals("Connection timed out")) {
				connectionHeld = false;
			} 
			if (calibrating) {
				// binary search for the longest timeout the connection survives
				if (connectionHeld) {
					// Trace from 600: holding gives lower 600 and, with no upper yet, 1200; timing
					// out then gives upper 1200 and midpoint 900; holding again gives lower 900
					// and 1050.
					timeoutLowerBound = longPollTimeout;
					if (timeoutUpperBound == 0) {
						longPollTimeout = 2 * longPollTimeout;
					} else {
						longPollTimeout = (timeoutUpperBound + timeoutLowerBound) / 2;
					}
				} else {
					timeoutUpperBound = longPollTimeout;			
					if (timeoutLowerBound == 0) {
						longPollTimeout = longPollTimeout / 2;
					} else {
						longPollTimeout = (timeoutUpperBound + timeoutLowerBound) / 2;
					}
				}		
				// Every empty-result reply during calibration counts, so the search ends after six
				// rounds. The stored value is the lower bound, or 0 if no round held, and the
				// month stamp written with it limits its reuse to that month.
				calibrationCount++;
				if (calibrationCount == maxCalibrationFailures) {
					calibrating = false;
					Utils.getPlatformUtil().getPreferences().putString("LongPollTimeout", "" + timeoutLowerBound);
					Calendar calendar = Calendar.getInstance();
					String dateStr = "" + (calendar.get(Calendar.YEAR)) + (calendar.get(Calendar.MONTH) + 1);
					Utils.getPlatformUtil().getPreferences().putString("CalibrationDate", dateStr);
				}
			}
		}
		// The result is passed on whether or not it was empty and whether or not calibration ran.
		callback.handleCommand(result);
	}
	
	// =============== Locate method
	
	public final void sendScanLocation(ScanEntry[] entries, GeoPoint location) {
		// Unlike the other request methods, this runs the request on the calling thread through
		// executeRequest instead of queueing it, so the caller waits for the reply and no age
		// check applies.
		SoapClient request = createRequest();
		
		// A null scan array is sent as an empty scans value; coordinates and precision are added
		// only for a non-null, valid location.
		String scanList = (entries == null) ? "" : Utils.serialize(entries);
		request.addParam("device_id", Utils.getPlatformUtil().getDeviceId());
		request.addParam("v", Utils.getPlatformUtil().getPreferences().getString("version"));
		request.addParam("scans", scanList);
		if (location != null && location.isValid()) {
			request.addParam("lat", "" + location.getLatitude());
			request.addParam("lon", "" + location.getLongitude());
			request.addParam("prec", "" + location.getPrecision());
		}
		request.verb = "POST";
		request.url = serverUrl.substring(0, serverUrl.indexOf("MergeService"))
				+ "Navimote/";
		request.operation = "NavimoteLocate.aspx";
		RequestRouter router = new RequestRouter(this,
				request.operation);

		request.listener = router;
		request.setTimestamp(System.currentTimeMillis());
		this.executeRequest(request, 1000);
	}
	
	public final void onReverseGeocodeResult(String result, String error) {
		if (error.length() > 0) {
			System.out.println("Network Error: " + error);
			return;
		}
		callback.setResponseText(result);
	}
	

	// =============== Locate method

	public final void sendScans(ScanEntry[] entries) {
		this.requestLocate(entries, false);
	}	
	
	public final void requestLocate(ScanEntry[] entries, boolean getAddress) {
		
		
		String username = Utils.getPlatformUtil().getSettings().getString("username");
		String password = Utils.getPlatformUtil().getSettings().getString("password");

		SoapClient request = this.createRequest();
		String scans = "";
		scans = Utils.serialize(entries);
		
		boolean restrictedLocation = false;
       	// Platform codes 10 and 11 always add id=197914; elsewhere callback.isForceMode decides.
       	if (PlatformDetector.detectPlatform() == 10 || PlatformDetector.detectPlatform() == 11) {
       		restrictedLocation = true;
       	} else {
       		restrictedLocation = callback.isForceMode();
       	}
       	// The trackerEnabled setting must exist, since equals is called on it; the resulting
       	// boolean is sent as trackuser.
       	boolean trackerEnabled = Utils.getPlatformUtil().getSettings().getString("trackerEnabled").equals("true");
			
		
		// User credentials need both username and password, otherwise the license key is sent as
		// license_key; with neither, the method returns without queueing.
		if (username != null && password != null) {
			request.addParam("user", username);
			request.addParam("password", password);	
		} else {
			if (licenseKey != null) {
				request.addParam("license_key", licenseKey);
			} else {
				return;
			}
		}
		
		request.addParam("device_id", Utils.getPlatformUtil().getDeviceId());
		request.addParam("v", Utils.getPlatformUtil().getPreferences().getString("version"));
		request.addParam("scans", scans);
		// mode=plist matches handleLocateResponse, which reads the reply with Utils.parsePlist.
		request.addParam("mode", "plist");
		if (getAddress) {
			request.addParam("optfield", "streetaddress");
		}
		if (restrictedLocation) {
			request.addParam("id", "197914");
		}
		request.addParam("trackuser", "" + trackerEnabled);

		request.verb = "POST";
		
		if(serverUrl.indexOf("Webapps") > 0) {		
			request.operation = "LocateMe.aspx";
		} else {
			request.operation = "LocateMe";
		}
		  
		RequestRouter router = new RequestRouter(this,
				request.operation);

		request.listener = router;
		request.setTimestamp(System.currentTimeMillis());
		pendingRequests.addElement(request);
		this.startWorker();
	}

	public final void handleLocateResponse(String result, String error) {
		// Requires a non-null resultListener. An error sets the response first, and a Message in
		// the reply then replaces it.
		UploadStatus status = new UploadStatus();
	    
		GeoPoint location = null;
		if (error != null && !error.equals("")) {
			status.setResponse(new LabeledItem(error));	
		}
	    if (result != null && !result.equals("")) {
	    	GeoPoint point = null;
	    	Hashtable data = Utils.parsePlist(result);
	    	// Latitude and Longitude together build a point; Precision and Type must then also be
	    	// present, as both are read unconditionally.
	    	if (data.containsKey("Latitude") && data.containsKey("Longitude")) {
	    		double latitude = Double.parseDouble((String)data.get("Latitude"));
	    		double longitude = Double.parseDouble((String)data.get("Longitude"));
	    		double precision = Double.parseDouble((String)data.get("Precision"));
	    		point = new GeoPoint(latitude, longitude, precision);
    			
	    		String address = "";
	    		String type = (String)data.get("Type");
	    		// Type wifi sets point type 2 and phone sets 1, compared case-insensitively; other
	    		// types leave the type unchanged.
	    		if (type.toLowerCase().equals("wifi")) {
	    			point.setType(2);
	    		} else if (type.toLowerCase().equals("phone")) {
	    			point.setType(1);
	    		}
	    		if (data.containsKey("StreetAddress")) {
	    			address = (String)data.get("StreetAddress");
	    			point.setLabel(address);
	    		} 
	    		location = point;
	    		status.setReading(point);
	    	}
	    	if (data.containsKey("Message")) {
	    		String text = (String)data.get("Message");
	    		LabeledItem response = new LabeledItem(text);
	    		// MessagePriority must accompany Message, since it is parsed as an integer.
	    		response.setPriority(Integer.parseInt((String)data.get("MessagePriority")));
	    		if (data.containsKey("ButtonURL")) {
	    			MessageButton button = new MessageButton();
	    			button.setUrl(Utils.replace((String)data.get("ButtonURL"), "&amp;", "&"));
	    			button.setCaption((String)data.get("ButtonCaption"));
	    		}
	    		status.setResponse(response);
	    	}
	    } else {
	    	// A null or empty result yields a default GeoPoint as the reading; a non-empty reply
	    	// without coordinates leaves the reading null.
	    	location = new GeoPoint();
	    }
	    status.setReading(location);
	    resultListener.onResult(status);			
	}
	
	private static String emptyString() {
		String s = "";
		return s;
	}
	
	private void executeRequest(SoapClient request, int pollDelay) {
		// A null or FAILED packet becomes an empty body with the status Could not connect to
		// server, and a request without a listener is dropped. A null request only sleeps
		// pollDelay milliseconds when that is positive.
		try {
			if (request != null) {
				PacketData packet = request.execute(false);
				ResponseListener listener = null;
				byte[] data = null;
				int length = 0;
				String status = "";
				if (packet == null || packet.length == PacketData.FAILED) {
					if (request.listener == null) {
						return;
					}
					
        			listener = request.listener;
        			data = "".getBytes();
        			status = "Could not connect to server";
        		} else {
        			if (request.listener == null) {
        				return;
        			}
        			listener = request.listener;
        			data = packet.data;
        			length = packet.length;
        			if (length == 0) {
        				status = "";
        			} else {
						status = "Could not connect to server";
        			}
        		}
				// The body is decoded with the platform default charset, and the request's
				// timestamp is passed back so long-poll replies can be matched.
				listener.onValue(new String(data), status, request.getTimestamp());
			} else {
				if (pollDelay > 0) {
          			try {
          				Thread.sleep(pollDelay);
          			} catch (Exception e) { System.out.println(e); }
           		}
			}
		} catch (Exception e) {
			// failed requests are dropped silently
		}
	}

	private static String encodeString(String data) {
		byte[] plainText = data.getBytes();
		byte[] hash = Utils.getPlatformUtil().getCipher().digest(plainText);
		return new String(Base64.encode(hash));
	}
	
	/**
	 * Synchronized so that concurrent drainer threads never take the same request.
	 */
	private synchronized SoapClient takeNextRequest() {
		SoapClient request = null;
		// Pops from the head until it finds a request no more than 6000 ms old, or one whose
		// operation starts with LongPoll; older ones are discarded, and null is returned once the
		// queue runs out.
		while (pendingRequests.size() > 0 && request == null) {
			request = (SoapClient) pendingRequests.elementAt(0);
			pendingRequests.removeElementAt(0);

			if (System.currentTimeMillis() - request.getTimestamp() > 6000) { 
				// don't execute if more than 6 seconds old, except long polls
				if (!request.operation.startsWith("LongPoll")) {
					request = null;
				}
			}
		}
		return request;
	}
	
	private SoapClient createRequest() {
		SoapClient request = null;

		try {
			// Platform code 3, other supported platforms and the remaining platforms each load a
			// different request class by name. A load failure is printed and leaves request null.
			if (PlatformDetector.detectPlatform() == 3) {
				Class c = Class.forName("com.talrino.blackberry.BBHTTPRequest");
				request = (SoapClient) c.newInstance();
			} else if (PlatformDetector.isSupportedPlatform()) {
				Class c = Class.forName("dq");
				request = (SoapClient) c.newInstance();
			} else {
				Class c = Class.forName("com.talrino.laptop.LHTTPRequest");
				request = (SoapClient) c.newInstance();
			}
			
		} catch (Exception e) {
			System.out.println(e.toString());
		}
		// Every request starts at serverUrl, which callers may overwrite.
		request.url = serverUrl;

		return request;
	}

    /**
     * Package-level entry points that let code outside this class run the private take and execute
     * steps on a given client.
     */
    static SoapClient pollRequest(NavimoteClient client) {
    	return client.takeNextRequest();
    }

    static void executeDelayed(NavimoteClient client, SoapClient request, int pollDelay) {
    	client.executeRequest(request, pollDelay);
    }

    static boolean isReady(NavimoteClient client, boolean toPoll) {
		return false;
	}
}
