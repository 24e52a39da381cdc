/*
 * Coordinates the tracker's location sources (GPS module, GpsSupport, Wi-Fi source, cell locator),
 * a server client, an NMEA reporter and a poll thread. Sources hand ScanEntry batches to
 * onRecordsReceived, which keeps the latest cell batch in latestRecords and the latest Wi-Fi batch
 * in queuedRecords; the two are concatenated, cell first, for locate requests sent from
 * pollAndSend, requestLocation, requestFix and the cell branches. Server answers arrive in
 * onResult, which updates currentFix, feeds the reporter and forwards the result to registered
 * listeners. setMode decides which modules run and whether tracking and sending are on. The static
 * helpers at the end expose the started flag, one poll step and the poll frequency to other
 * classes in the package.
 */
package unnamed;

import com.talrino.navimote.Navimote;

import java.util.Vector;

/**
 * Main orchestrator of the tracker. Wires together the GPS/Wifi/cell sources,
 * the server client, the auto-reporter and the main poll loop.
 */
public class LocationTracker2 implements LifecycleListener, TrackerListener, StatusListener
{
	private String lastResponse;
	private String statusMessage;
	/**
	 * Poll period returned by getFrequency; replaced from the mainThreaderFrequency setting each
	 * time tracking is switched from off to on.
	 */
	private int frequency = 10000;
	private long lastFixTime;
	protected NavimoteClient serverClient = null;
	private ScanRecordStore recordStore;
	private GpsSupport gpsSupport = null;
	private ScanManager positionFilter = null;
	private LocationSource gpsModule = null;
	private LocationSource wifiModule = null;
	private CellLocator cellLocator = null;
	/**
	 * True once onFix stores a record or setMode finds a non-empty store; onRecordsReceived
	 * uploads stored data only while this is set.
	 */
	private boolean hasStoredData = false;
	private DataTask dataTask = null;
	private SessionState sessionState;
	private Navimote navimoteHandle;
	private boolean started = false;
	private GeoPoint currentFix = new GeoPoint();
	private boolean active = true;
	private boolean forceMode = false;
	private boolean initialized;
	/**
	 * Most recent Wi-Fi batch (records with signal strength 0), appended after latestRecords
	 * whenever a locate request is built.
	 */
	private ScanEntry[] queuedRecords = null;
	/**
	 * Most recent cell batch (signal strength 1, 2 or 3); onMccMnc overwrites its first element.
	 */
	private ScanEntry[] latestRecords = null;
	private int statusCode = 0;
	private NmeaGenerator reporter;
	/**
	 * This flag and gotCellData are only ever set to true in this class; collectSourceTypes reads
	 * them.
	 */
	private boolean gotWifiData = false;
	private boolean gotCellData = false;
	private boolean gpsOnlyMode = false;
	/**
	 * Set by start; lets strength 2 and 3 cell batches trigger a locate even when GpsSupport
	 * reports a Bluetooth address.
	 */
	private boolean requestPending = false;
	private boolean debugLogging;
	/**
	 * Cleared before requestLocation and requestFix send, set by onResult; while false,
	 * pollAndSend keeps resending and unchanged cells are still re-requested.
	 */
	private boolean responseReceived = false;
	private int wifiCount = 0;
	private int cellCount = 0;
	private Thread pollThread = null;
	private ServiceLifecycle networkStatus;
	private boolean bulkPending = false;
	private boolean sendPending = false;
	private Vector listeners = new Vector();
	private boolean sendEnabled = true;
	private boolean trackingEnabled = true;
	/**
	 * The mode constants are compared by value in setMode, onResult and the request methods; they
	 * are public static but not final.
	 */
	public static int MODE_IDLE = 0;
	public static int MODE_ONCE = 1;
	public static int MODE_TRACK = 2;
	public static int MODE_CONTINUOUS = 3;
	private static int MODE_ACTIVE = 4;
	public static int MODE_STOPPING = 5;
	public static int MODE_SUSPENDED = 6;
	private boolean gpsRequested = false;
	private int mode = 0;
	private int lastSyncLength = 0;
	private boolean ready;
	/**
	 * One minute: acceptFix marks a near-duplicate fix invalid once this much time has passed
	 * since the last accepted fix.
	 */
	private long staleFixMs = 1 * 60 * 1000;
	private boolean fixValid = true;
	/**
	 * Threshold in the units returned by Utils.planarDistance; closer fixes do not replace
	 * lastAcceptedFix.
	 */
	private double minDistance = 0.0002;
	private GeoPoint lastAcceptedFix = new GeoPoint();
	/**
	 * Time of the last long poll issued by handleCommand, used to throttle back-to-back commands.
	 */
	private long lastCommandTime = 0;
	private int lastSeq;
	/**
	 * Identity of the last cell handled; onMccMnc rebuilds a CellTower from lastLac and lastCellId
	 * once the server supplies MCC and MNC.
	 */
	private int lastLac = 0;
	private int lastCellId = 0;
	private int lastAltCellId = 0;
	/**
	 * String keys of at most 100 recent distinct records, used by onFix to count each record kind
	 * once.
	 */
	private Vector recentRecords = new Vector();

	private static void bootstrap()
	{
		new LocationTracker2();
	}

	/**
	 * Creates the tracker and instantiates all sub-modules.
	 */
	public LocationTracker2()
	{
		// Registers this instance with Utils before any module exists, then takes the GPS and
		// Wi-Fi sources and the record store from the platform utility; the cell locator is
		// fetched later, on the first setMode.
		Utils.setCallback(this);
		currentFix.setTimestamp(0L);
		gpsModule = Utils.getPlatformUtil().getGpsSource();
		wifiModule = Utils.getPlatformUtil().getWifiSource();
		if (gpsSupport == null)
		{
			gpsSupport = new GpsSupport();
		}
		recordStore = Utils.getPlatformUtil().getRecordStore();
		serverClient = new NavimoteClient();
		// The tracker is both callback and result listener of the client, so server replies come
		// back into this class's callback methods.
		serverClient.setCallback(this);
		serverClient.setResultListener(this);
		// The ScanManager's history and lastReading are read and changed directly by onFixReceived
		// and onRecordsReceived.
		positionFilter = new ScanManager(this);
		reporter = new NmeaGenerator(this);
	}

	public final int getMode()
	{
		return mode;
	}

	private LocationTracker2(final String s, final int n)
	{
	}

	public final void setSendEnabled(final boolean sendEnabled)
	{
		this.sendEnabled = sendEnabled;
	}

	/**
	 * Enables or disables the tracking state; enabling starts the poll thread,
	 * disabling stops the Wifi source.
	 */
	public final void setTrackingEnabled(final boolean trackingEnabled)
	{
		if (trackingEnabled)
		{
			// Only a transition from disabled to enabled re-reads the frequency and starts a poll
			// thread; enabling while already enabled changes nothing.
			if (!this.trackingEnabled)
			{
				// Integer.parseInt throws NumberFormatException when the setting is absent or not
				// numeric.
				frequency = Integer.parseInt(Utils.getPlatformUtil()
						.getSettings().getString("mainThreaderFrequency"));
				startPollThread();
			}
		}
		else
		{
			// Disabling stops only the Wi-Fi source; GPS modules keep running.
			if (wifiModule != null)
			{
				wifiModule.stop();
			}
		}
		// Assigned after the checks so the transition test above still sees the old value.
		this.trackingEnabled = trackingEnabled;
	}

	private void startPollThread()
	{
		// Each call starts a new thread and overwrites the pollThread reference.
		final PollTask runnable = new PollTask(this);
		(pollThread = new Thread(runnable)).start();
	}

	public final void addListener(final TrackerListener trackerListener)
	{
		listeners.addElement(trackerListener);
	}

	public final void setNavimoteHandle(final Navimote navimoteHandle)
	{
		this.navimoteHandle = navimoteHandle;
	}

	private void setNetworkStatus(final ServiceLifecycle networkStatus)
	{
		this.networkStatus = networkStatus;
		if (this.networkStatus != null)
		{
			currentFix.isValid();
		}
		// The reporter starts only when the status is active and either GPS-only mode is off or
		// the reporter has keepAlive set.
		if (this.networkStatus != null
				&& (!gpsOnlyMode || reporter.keepAlive)
				&& this.networkStatus != null
				&& this.networkStatus.isActive())
		{
			reporter.start();
		}
	}

	private ServiceLifecycle getNetworkStatus()
	{
		return networkStatus;
	}

	public final NmeaGenerator getReporter()
	{
		return reporter;
	}

	private void setSessionState(final SessionState sessionState)
	{
		this.sessionState = sessionState;
	}

	private SessionState getSessionState()
	{
		return sessionState;
	}

	public final void onStatusText(final String s)
	{
	}

	public final void onStateChanged(final boolean b)
	{
	}

	private void ignoreText(final String s)
	{
	}

	public final void setServerUrl(final String serverBaseUrl)
	{
		// Normalises the base URL to end in a slash, so a base ending in "api" is stored as
		// "api/".
		if (!serverBaseUrl.endsWith("/"))
		{
			serverClient.serverUrl = serverBaseUrl + "/";
		}
		else
		{
			serverClient.serverUrl = serverBaseUrl;
		}
	}

	public final String getServerUrl()
	{
		return serverClient.serverUrl;
	}

	public final void setServerKey(final String licenseKey)
	{
		serverClient.licenseKey = licenseKey;
	}

	private int getWifiCount()
	{
		return wifiCount;
	}

	private int getCellCount()
	{
		return cellCount;
	}

	private int getStoredRecordCount()
	{
		int n;
		// Reports zero when the platform supplied no record store.
		if (recordStore != null)
		{
			n = recordStore.getCount();
		}
		else
		{
			n = 0;
		}
		return n;
	}

	public final boolean isForceMode()
	{
		return forceMode;
	}

	/**
	 * Order of the result is GPS-only (4), then the Wi-Fi type (2 or 3), then cell data (1).
	 * Type 3 appears only when the last fix is invalid, the platform is 2 and wifiSettings is 1.
	 */
	private int[] collectSourceTypes()
	{
		final Vector<Integer> vector = new Vector<Integer>();
		if (gpsOnlyMode)
		{
			vector.addElement(new Integer(4));
		}
		if (gotWifiData)
		{
			if (fixValid)
			{
				vector.addElement(new Integer(2));
			}
			else if (PlatformDetector.detectPlatform() == 2)
			{
				if (Integer.parseInt(Utils.getPlatformUtil().getSettings()
						.getString("wifiSettings")) == 1)
				{
					vector.addElement(new Integer(3));
				}
				else
				{
					vector.addElement(new Integer(2));
				}
			}
			else
			{
				vector.addElement(new Integer(2));
			}
		}
		if (gotCellData)
		{
			vector.addElement(new Integer(1));
		}
		// Unboxes the collected codes into an int array; for example GPS-only mode, Wi-Fi data
		// with a valid fix and cell data give [4, 2, 1].
		final int[] array = new int[vector.size()];
		for (int i = 0; i < vector.size(); ++i)
		{
			array[i] = vector.elementAt(i);
		}
		return array;
	}

	public final void setMode(final int mode)
	{
		// Set at entry; the ONCE and STOPPING branch clears it through pauseModules and sets it
		// again afterwards.
		started = true;
		// The cell locator is fetched once, on the first call.
		if (cellLocator == null)
		{
			cellLocator = Utils.getPlatformUtil().getCellLocator();
		}
		// Kept so the end of the method can detect a switch from ONCE or TRACK into ACTIVE.
		final int previousMode = this.mode;
		this.mode = mode;
		if (this.mode == LocationTracker2.MODE_STOPPING
				|| this.mode == LocationTracker2.MODE_SUSPENDED)
		{
			serverClient.requestLongPoll();
		}
		// STOPPING, SUSPENDED, TRACK and ONCE turn tracking and sending off; ACTIVE and CONTINUOUS
		// turn both on; IDLE and other values leave both as they were.
		if (this.mode == LocationTracker2.MODE_STOPPING
				|| this.mode == LocationTracker2.MODE_SUSPENDED
				|| this.mode == LocationTracker2.MODE_TRACK
				|| this.mode == LocationTracker2.MODE_ONCE)
		{
			setTrackingEnabled(false);
			sendEnabled = false;
		}
		else if (this.mode == LocationTracker2.MODE_ACTIVE
				|| this.mode == LocationTracker2.MODE_CONTINUOUS)
		{
			setTrackingEnabled(true);
			sendEnabled = true;
		}
		// Every mode except ONCE and STOPPING activates the GPS module and GpsSupport; those two
		// pause all modules instead.
		if (this.mode != LocationTracker2.MODE_ONCE
				&& this.mode != LocationTracker2.MODE_STOPPING)
		{
			if (gpsModule != null)
			{
				gpsModule.activate();
			}
			if (gpsSupport != null)
			{
				gpsSupport.startLocating();
			}
		}
		else
		{
			pauseModules();
			// Restored after pauseModules so isRunning stays true and handleCommand keeps issuing
			// long polls.
			started = true;
		}
		int wifiSetting = Integer.parseInt(Utils.getPlatformUtil().getSettings()
				.getString("wifiSettings"));
		// trackingEnabled already reflects the new mode, so CONTINUOUS starts Wi-Fi while TRACK
		// does not, unless wifiSettings equals Strings.flagDisabled.
		if (wifiModule != null && wifiSetting != Strings.flagDisabled && trackingEnabled
				&& this.mode != LocationTracker2.MODE_ONCE)
		{
			wifiModule.start();
		}
		final String string = Utils.getPlatformUtil().getSettings()
				.getString("MobiFindrEnabled");
		if (string != null)
		{
			string.equals("true");
		}
		// A version check runs only when entering ACTIVE with server connections allowed.
		if (getSettings().getString("allowServerConnection").equals("true")
				&& this.mode == LocationTracker2.MODE_ACTIVE)
		{
			serverClient.checkNewVersion();
		}
		// setMode starts the poll thread only if none was started before, and only when Wi-Fi
		// tracking is on or the mode is ACTIVE.
		if (pollThread == null
				&& ((wifiModule != null && trackingEnabled) || this.mode == LocationTracker2.MODE_ACTIVE))
		{
			startPollThread();
		}
		// Refreshes the stored-data flag from the current record count, treating a missing store
		// as empty.
		hasStoredData = ((recordStore != null) ? recordStore
				.getCount() : 0) > 0;
		// Leaving ONCE or TRACK for ACTIVE while active restarts Wi-Fi and GPS, which may repeat
		// the Wi-Fi start issued above.
		if ((previousMode == LocationTracker2.MODE_ONCE || previousMode == LocationTracker2.MODE_TRACK)
				&& this.mode == LocationTracker2.MODE_ACTIVE && active)
		{
			wifiSetting = Integer.parseInt(Utils.getPlatformUtil()
					.getSettings().getString("wifiSettings"));
			if (wifiModule != null && wifiSetting != Strings.flagDisabled
					&& trackingEnabled)
			{
				wifiModule.start();
			}
			if (gpsModule != null)
			{
				gpsModule.start();
			}
		}
	}

	public final void pauseModules()
	{
		// Clearing started makes isRunning report false; modules are stopped but not closed, so
		// setMode can start them again.
		started = false;
		if (gpsModule != null)
		{
			gpsModule.stop();
		}
		if (wifiModule != null)
		{
			wifiModule.stop();
		}
		if (gpsSupport != null)
		{
			gpsSupport.shutdown();
		}
		if (reporter != null)
		{
			reporter.stop();
		}
	}

	public final void stopTracking()
	{
		// Pauses first, then closes both sources.
		pauseModules();
		if (gpsModule != null)
		{
			gpsModule.close();
		}
		if (wifiModule != null)
		{
			wifiModule.close();
		}
		if (cellLocator != null)
		{
			PlatformDetector.detectPlatform();
		}
		// Persists the last valid coordinates as strings so they outlive the session.
		if (currentFix.isValid())
		{
			Utils.getPlatformUtil().getPreferences()
			.putString("LastLatitude", "" + currentFix.getLatitude());
			Utils.getPlatformUtil().getPreferences()
			.putString("LastLongitude", "" + currentFix.getLongitude());
		}
	}

	public final void onIdle()
	{
	}

	private boolean isStarted()
	{
		return started;
	}

	private void uploadSyncData(final boolean b)
	{
		if (recordStore == null)
		{
			return;
		}
		// Marks the sync as done and stamps LastSyncDate before uploading, so the daily check in
		// onRecordsReceived waits another 24 hours even if nothing is sent.
		Utils.getPlatformUtil().getPreferences().putString("SyncRequested", "false");
		Utils.getPlatformUtil()
		.getPreferences()
		.putString("LastSyncDate",
				"" + System.currentTimeMillis());
		final byte[] bytes = recordStore.toBytes();
		lastSyncLength = bytes.length;
		// An empty serialisation sends nothing; otherwise the version setting, or "N/A" when
		// absent, and the device id accompany the bytes.
		if (lastSyncLength != 0)
		{
			serverClient.uploadBytes(
					(Utils.getSetting("version") == null) ? "N/A" : Utils
							.getSetting("version"), Utils.getPlatformUtil()
							.getDeviceId(), bytes);
		}
	}

	private boolean isFixValid()
	{
		return fixValid;
	}

	private boolean acceptFix(final GeoPoint geoPoint)
	{
		// Returns true unless a fix lands within minDistance of the last accepted one after
		// staleFixMs; for example a fix 0.0001 away arriving 90 seconds later marks fixValid
		// false.
		fixValid = true;
		if (lastAcceptedFix.isValid())
		{
			final double planarDistance = Utils.planarDistance(geoPoint,
					lastAcceptedFix);
			// Near fixes leave lastAcceptedFix unchanged, so its timestamp keeps ageing while the
			// device stays put; a fix at least minDistance away becomes the new reference.
			if (planarDistance < minDistance)
			{
				if (System.currentTimeMillis()
						- lastAcceptedFix
						.getTimestamp() > staleFixMs)
				{
					fixValid = false;
				}
			}
			else
			{
				lastAcceptedFix = geoPoint;
			}
		}
		else
		{
			// With no valid reference yet, the first fix is taken as the reference and accepted.
			lastAcceptedFix = geoPoint;
		}
		return fixValid;
	}

	private void setActive(final boolean active)
	{
		final int wifiSetting = Integer.parseInt(Utils.getPlatformUtil().getSettings()
				.getString("wifiSettings"));
		// Becoming active stops the Wi-Fi source and becoming inactive activates it, whenever
		// Wi-Fi is enabled and tracking is on.
		if (wifiModule != null && wifiSetting != Strings.flagDisabled && trackingEnabled)
		{
			if (active)
			{
				wifiModule.stop();
			}
			else
			{
				wifiModule.activate();
			}
		}
		// The remaining steps run only when the flag actually changes.
		if (this.active != active)
		{
			this.active = active;
			if (!this.active)
			{
				// On deactivation the status code becomes 4; the reporter is paused only if
				// keepAlive is off and the network status is present and active.
				setStatusCode(4);
				if (reporter.keepAlive
						|| networkStatus == null
						|| !networkStatus.isActive())
				{
					return;
				}
				reporter.onPause();
			}
			else
			{
				// A GPS request left by the setGPS command is replayed once when the tracker
				// becomes active again.
				if (gpsRequested)
				{
					requestLocation();
					gpsRequested = false;
				}
				if (networkStatus != null
						&& networkStatus.isActive())
				{
					reporter.start();
				}
			}
		}
	}

	private static String emptyText()
	{
		return "";
	}

	public static KeyValueStore getSettings()
	{
		return Utils.getPlatformUtil().getSettings();
	}

	/**
	 * Main scan loop step: refreshes data sources and pushes fixes to the server.
	 */
	private void pollAndSend()
	{
		// On platform 10, when not GPS-only and a GPSSerialPort preference exists, the GPS module
		// is activated on every poll step.
		if (PlatformDetector.detectPlatform() == 10
				&& !gpsOnlyMode
				&& Utils.getPlatformUtil().getPreferences().getString("GPSSerialPort") != null)
		{
			gpsModule.activate();
		}
		if (!gpsOnlyMode && gpsSupport != null
				&& GpsSupport.hasBluetoothAddress())
		{
			gpsSupport.startLocating();
		}
		if (active)
		{
			final int wifiSetting = Integer.parseInt(Utils.getPlatformUtil()
					.getSettings().getString("wifiSettings"));
			// Restarts the Wi-Fi source on each step if it has stopped while Wi-Fi is enabled and
			// tracking is on.
			if (wifiModule != null && !wifiModule.isRunning()
					&& wifiSetting != Strings.flagDisabled && trackingEnabled)
			{
				wifiModule.start();
			}
			// A locate is sent when a Wi-Fi batch is queued or the last request is still
			// unanswered, and also needs a non-empty combined batch, allowed server connection,
			// sending enabled and Wi-Fi not disabled.
			if ((queuedRecords != null && queuedRecords.length != 0 && wifiSetting != Strings.flagDisabled)
					|| !responseReceived)
			{
				final ScanEntry[] concat = Utils.concat(latestRecords, queuedRecords);
				if (concat != null
						&& concat.length != 0
						&& getSettings().getString("allowServerConnection")
						.equals("true")
						&& sendEnabled
						&& !getSettings().getString("wifiSettings")
						.equals("" + Strings.flagDisabled))
				{
					// Stamps currentFix with the send time before the request goes out.
					currentFix.setTimestamp(System.currentTimeMillis());
					serverClient.requestLocate(concat, false);
				}
			}
		}
		final String string = getSettings().getString("trackerEnabled");
		// True when trackerEnabled is "true", currentFix is valid, and the tracker is inactive or
		// the server URL differs from the default.
		final boolean b = (string != null && string.equals("true")
				&& currentFix.isValid() && (!active || !serverClient.serverUrl
				.equals(serverClient.defaultServerUrl)));
		// sendPending, once set by sendFix, makes every later poll step call requestBuddies;
		// nothing in this class clears it.
		if (sendPending || b)
		{
			serverClient.requestBuddies(sendPending, b, currentFix, !sendPending);
		}
	}

	private void beginScan()
	{
		// Stays set until start clears it through clearBulkPending.
		bulkPending = true;
		if (PlatformDetector.detectPlatform() == 10)
		{
			gpsModule.close();
		}
		else
		{
			gpsSupport.restart();
		}
	}

	public final void registerToken(final String sessionToken)
	{
		serverClient.registerToken(sessionToken);
	}

	private void sendFix(final boolean b)
	{
		serverClient.requestBuddies(true, false, currentFix, b);
		// Set after the request so the poll loop repeats it on later steps.
		sendPending = true;
	}

	private void startModules()
	{
		final int wifiSetting = Integer.parseInt(Utils.getPlatformUtil().getSettings()
				.getString("wifiSettings"));
		if (wifiModule != null && wifiSetting != Strings.flagDisabled && trackingEnabled)
		{
			wifiModule.start();
		}
		if (gpsModule != null)
		{
			gpsModule.start();
		}
	}

	private void requestLocation()
	{
		// In ONCE mode GpsSupport is started only for the duration of this request and shut down
		// at the end.
		if (mode == LocationTracker2.MODE_ONCE && gpsSupport != null)
		{
			gpsSupport.startLocating();
		}
		if (wifiModule != null)
		{
			wifiModule.start();
		}
		if (gpsModule != null)
		{
			gpsModule.start();
		}
		final ScanEntry[] concat = Utils.concat(latestRecords, queuedRecords);
		// Shadows the field: the fix is sent only when inactive, that is in GPS-only operation, so
		// the server receives the GPS position.
		GeoPoint currentFix = null;
		if (!active)
		{
			currentFix = this.currentFix;
		}
		responseReceived = false;
		// Sends when there are scan records, a fix to report, or both.
		if ((concat != null && concat.length != 0) || currentFix != null)
		{
			serverClient.sendScanLocation(concat, currentFix);
		}
		if (mode == LocationTracker2.MODE_ONCE && gpsSupport != null)
		{
			gpsSupport.shutdown();
		}
	}

	public final void setResponseText(final String lastResponse)
	{
		this.lastResponse = lastResponse;
	}

	public final void showStatus(final String statusMessage)
	{
		// Both status methods need setNavimoteHandle to have been called first.
		navimoteHandle.SetStatusMessage(statusMessage);
	}

	public final void showAlert(final String statusMessage)
	{
		navimoteHandle.SetStatusMessage(statusMessage);
	}

	public final void handleCommand(final String s)
	{
		// Commands beginning with ERROR are ignored.
		if (s != null && s.startsWith("ERROR"))
		{
			return;
		}
		if (s.equals("disable"))
		{
			getSettings().putString("NavimoteEnabled", "false");
			started = false;
		}
		if (s.equals("getLocation"))
		{
			requestLocation();
		}
		if (s.equals("calibrate"))
		{
			// The calibrate command removes the LongPollTimeout preference.
			Utils.getPlatformUtil().getPreferences().clear("LongPollTimeout");
		}
		if (s.startsWith("setGPS"))
		{
			// "setGPS,true" splits into two parts, starts GpsSupport and records gpsRequested for
			// setActive to replay; "setGPS" with no second part does nothing.
			final String[] split = Utils.split(s, ",");
			if (split.length > 1)
			{
				if (split[1].equals("true"))
				{
					gpsRequested = true;
					if (gpsSupport != null)
					{
						gpsSupport.startLocating();
					}
				}
				else
				{
					if (gpsSupport != null)
					{
						gpsSupport.shutdown();
					}
				}
			}
		}
		// When the previous long poll went out less than a second ago, this thread sleeps ten
		// seconds before polling again.
		if (System.currentTimeMillis() - lastCommandTime < 1000)
		{
			try
			{
				Thread.sleep(10000L);
			}
			catch (final Exception ex)
			{
			}
		}
		// Long polls continue only while started; the disable command clears it.
		if (started)
		{
			lastCommandTime = System.currentTimeMillis();
			serverClient.requestLongPoll();
		}
	}

	/**
	 * Returns the freshest fix the tracker has, waiting for new data when
	 * needed.
	 *
	 * @param timeout timeout in seconds
	 * @return GeoPoint containing the fix
	 */
	public final GeoPoint requestFix(final int timeout, final boolean forceRefresh)
	{
		if (mode == LocationTracker2.MODE_ONCE && gpsSupport != null)
		{
			gpsSupport.startLocating();
		}
		// When inactive only the current fix is reverse-geocoded; each wait polls every 100 ms up
		// to timeout times ten, so a timeout of 5 waits at most about 5 seconds.
		if (!active)
		{
			lastResponse = null;
			serverClient.requestReverseGeocode(currentFix);
			int n2;
			for (n2 = 0; lastResponse == null && n2 < timeout * 10; ++n2)
			{
				try
				{
					Thread.sleep(100L);
				}
				catch (final Exception ex4)
				{
				}
			}
			// A label is applied only if the fix has none and the response is non-empty.
			if (currentFix.getLabel() == null && lastResponse != null
					&& !lastResponse.equals(emptyText()))
			{
				currentFix.setLabel(lastResponse);
			}
		}
		else
		{
			if (wifiModule != null)
			{
				wifiModule.start();
			}
			if (gpsModule != null)
			{
				gpsModule.start();
			}
			final ScanEntry[] concat = Utils.concat(latestRecords, queuedRecords);
			responseReceived = false;
			if (concat != null && concat.length != 0)
			{
				serverClient.requestLocate(concat, forceRefresh);
			}
			else if (!active)
			{
				return currentFix;
			}
			int n3;
			// Stops waiting once onResult marks a response or the tracker becomes inactive.
			for (n3 = 0; !responseReceived && active && n3 < timeout * 10; ++n3)
			{
				try
				{
					Thread.sleep(100L);
				}
				catch (final Exception ex2)
				{
				}
			}
			// A valid fix of type 4 is reverse-geocoded with the same bounded wait.
			if (currentFix != null && currentFix.isValid() && currentFix.getType() == 4)
			{
				lastResponse = null;
				serverClient.requestReverseGeocode(currentFix);
				int n5;
				for (n5 = 0; lastResponse == null && n5 < timeout * 10; ++n5)
				{
					try
					{
						Thread.sleep(100L);
					}
					catch (final Exception ex3)
					{
					}
				}
				if (currentFix.getLabel() == null && lastResponse != null
						&& !lastResponse.equals(emptyText()))
				{
					currentFix.setLabel(lastResponse);
				}
			}
		}
		if (mode == LocationTracker2.MODE_ONCE && gpsSupport != null)
		{
			gpsSupport.shutdown();
		}
		// May return a fix with no label, or an older fix, when nothing arrived before the
		// timeout.
		return currentFix;
	}

	public final void setCredentials(final String username, final String password)
	{
		getSettings().putString("username", username);
		getSettings().putString("password", password);
	}

	private void setStatusCode(final int statusCode)
	{
		if (this.statusCode != statusCode)
		{
			this.statusCode = statusCode;
		}
	}

	private void setGpsOnly(final boolean gpsOnlyMode)
	{
		if (gpsOnlyMode != this.gpsOnlyMode)
		{
			this.gpsOnlyMode = gpsOnlyMode;
		}
	}

	private void markCellData(final boolean b)
	{
		// Both markers ignore their argument and only ever set their flag.
		if (!gotCellData)
		{
			gotCellData = true;
		}
	}

	private void markWifiData(final boolean b)
	{
		if (!gotWifiData)
		{
			gotWifiData = true;
		}
	}

	/**
	 * Callback from the data sources - possibly need to send.
	 *
	 * @param array
	 *            Array of objects of type ScanEntry
	 */
	public final void onRecordsReceived(final ScanEntry[] array)
	{
		// An empty batch skips straight to the daily sync check.
		if (array.length != 0)
		{
			// Records with signal strength 1, 2 or 3 must be CellTower instances; the cast below
			// depends on it.
			if (array[0].getSignalStrength() == 1
					|| array[0].getSignalStrength() == 2
					|| array[0].getSignalStrength() == 3)
			{
				if (!gotCellData)
				{
					gotCellData = true;
				}
				// The whole batch replaces the previous cell batch.
				latestRecords = array;
				final CellTower cellRecord = (CellTower)array[0];
				if (array[0].getSignalStrength() == 1)
				{
					// A strength 1 batch is handled again only when the LAC or cell id changes, or
					// while no response has arrived.
					if (cellRecord.getLac() != lastLac
							|| cellRecord.getCellId() != lastCellId
							|| !responseReceived)
					{
						// Zero MCC and MNC are resolved by the server; the answer arrives in
						// onMccMnc, which uses lastLac and lastCellId stored here.
						if (cellRecord.getMnc() == 0 && cellRecord.getMcc() == 0)
						{
							if (getSettings().getString("allowServerConnection")
									.equals("true"))
							{
								serverClient.requestMccMnc(cellRecord.getLac(),
										cellRecord.getCellId());
								lastLac = cellRecord.getLac();
								lastCellId = cellRecord.getCellId();
							}
						}
						else
						{
							// MCC and MNC are written to preferences only if no value is stored
							// yet.
							if (Utils.getPlatformUtil().getPreferences()
									.getString("mcc") == null
									|| Utils.getPlatformUtil().getPreferences()
									.getString("mcc").equals(""))
							{
								Utils.getPlatformUtil()
								.getPreferences()
								.putString("mcc",
										"" + cellRecord.getMcc());
							}
							if (Utils.getPlatformUtil().getPreferences()
									.getString("mnc") == null
									|| Utils.getPlatformUtil().getPreferences()
									.getString("mnc").equals(""))
							{
								Utils.getPlatformUtil()
								.getPreferences()
								.putString("mnc",
										"" + cellRecord.getMnc());
							}
							// When active, a locate is sent here only without a usable Wi-Fi
							// source, since otherwise pollAndSend sends the combined batch.
							if (active)
							{
								lastLac = cellRecord.getLac();
								lastCellId = cellRecord.getCellId();
								final ScanEntry[] concat = Utils.concat(latestRecords,
										queuedRecords);
								if (array.length != 0
										&& (wifiModule == null || Integer
												.parseInt(Utils.getPlatformUtil()
														.getSettings()
														.getString("wifiSettings")) == Strings.flagDisabled)
														&& getSettings().getString("allowServerConnection")
														.equals("true") && sendEnabled)
								{
									serverClient.requestLocate(concat, false);
								}
							}
						}
					}
				}
				else if (array[0].getSignalStrength() == 2
						|| array[0].getSignalStrength() == 3)
				{
					// A fixed default MCC is stored when none exists.
					if (Utils.getPlatformUtil().getPreferences()
							.getString("mcc") == null
							|| Utils.getPlatformUtil().getPreferences()
							.getString("mcc").equals(""))
					{
						Utils.getPlatformUtil().getPreferences()
						.putString("mcc", "310");
					}
					// Strength 2 and 3 batches send only when active and either no Bluetooth GPS
					// address is known or a start request is pending.
					if ((cellRecord.getAltCellId() != lastAltCellId
							|| cellRecord.getCellId() != lastCellId || !responseReceived)
							&& active && (gpsSupport == null
							|| !GpsSupport.hasBluetoothAddress() || requestPending))
					{
						lastAltCellId = cellRecord.getAltCellId();
						lastCellId = cellRecord.getCellId();
						final ScanEntry[] concat = Utils.concat(latestRecords,
								queuedRecords);
						if (array.length != 0
								&& (wifiModule == null || Integer.parseInt(Utils
										.getPlatformUtil().getSettings()
										.getString("wifiSettings")) == Strings.flagDisabled)
										&& getSettings().getString("allowServerConnection")
										.equals("true") && sendEnabled)
						{
							serverClient.requestLocate(concat, false);
						}
					}
				}
			}
			if (array[0].getSignalStrength() == 0)
			{
				if (!gotWifiData)
				{
					gotWifiData = true;
				}
				// A Wi-Fi batch replaces the queued one used by the next locate.
				queuedRecords = array;
			}
			// Strength 1 records with zero MCC and MNC are held back from the filter until
			// onMccMnc fills them in.
			if (array[0].getSignalStrength() != 1
					|| ((CellTower)array[0]).getMcc() != 0
					|| ((CellTower)array[0]).getMnc() != 0)
			{
				positionFilter.processBatch(array, positionFilter.lastReading);
			}
		}
		// Uploads stored data when the last sync is more than 86,400,000 ms (24 hours) old;
		// Long.parseLong throws if LastSyncDate is missing or not numeric.
		if (Long.parseLong(Utils.getPlatformUtil().getPreferences().getString("LastSyncDate")) < System.currentTimeMillis()
				- 86400000L && hasStoredData && recordStore != null)
		{
			uploadSyncData(false);
		}
	}

	private void clearBulkPending(final boolean b)
	{
		if (bulkPending)
		{
			bulkPending = false;
		}
	}

	public final void start(final boolean b)
	{
		// A true argument sets forceMode, which this class does not clear, and switches to
		// GPS-only; false turns GPS-only off, activates the tracker and starts the reporter.
		requestPending = true;
		if (b)
		{
			forceMode = true;
		}
		setGpsOnly(b);
		if (!gpsOnlyMode)
		{
			setActive(true);
			if (networkStatus != null && networkStatus.isActive())
			{
				reporter.start();
			}
		}
		else
		{
			if (networkStatus != null && networkStatus.isActive())
			{
				reporter.onPause();
			}
		}
		clearBulkPending(false);
	}

	public final void onFixReceived(final GeoPoint reading)
	{
		// Fixes are processed only in GPS-only mode; an invalid reading there reactivates the
		// tracker.
		if (gpsOnlyMode)
		{
			if (reading.isValid())
			{
				setActive(false);
				// A fix at the same location only refreshes the timestamp of the existing fix.
				if (!reading.isSameLocation(currentFix))
				{
					currentFix = reading;
				}
				else
				{
					currentFix.setTimestamp(reading.getTimestamp());
				}
				// a fix is rejected when it widens the spread of the recent fixes more than threefold
				final ScanManager filter = positionFilter;
				// A fix is rejected when adding it to the recent history widens the spread more
				// than threefold. With previous spread 2.0 and extended spread 7.0, 7.0 > 6.0, so
				// the fix is rejected. If either spread is 0.0 the check is skipped, and until the
				// history holds windowSize entries every fix is accepted.
				boolean accepted = true;
				if (filter.history.size() >= filter.windowSize)
				{
					final GeoPoint[] previous = new GeoPoint[filter.history.size()];
					filter.history.copyInto(previous);
					final double previousSpread = Utils.distanceStdDev(previous);
					final GeoPoint[] extended = new GeoPoint[filter.history.size() + 1];
					filter.history.copyInto(extended);
					extended[extended.length - 1] = reading;
					final double extendedSpread = Utils.distanceStdDev(extended);
					if (extendedSpread != 0.0 && previousSpread != 0.0
							&& extendedSpread > previousSpread * 3.0)
					{
						accepted = false;
					}
					// The oldest entry is dropped before adding, so a full history stays at
					// windowSize; a rejected fix still enters the history.
					filter.history.removeElementAt(0);
				}
				filter.history.addElement(reading);
				if (accepted)
				{
					filter.lastReading = reading;
				}
				// acceptFix runs whatever the spread test decided.
				acceptFix(reading);
				final UploadStatus status = new UploadStatus();
				status.setReading(reading);
				// Listeners receive the fix labelled as GPS positioning; the return skips the
				// reactivation below.
				status.setResponse(new LabeledItem("GPS Positioning"));
				int i = 0;
				while (i < listeners.size())
				{
					((TrackerListener)listeners.elementAt(i)).onResult(status);
					++i;
				}
				return;
			}
			setActive(true);
		}
	}

	public final void onItemsReceived(final Placemark[] items)
	{
	}

	public final void setLastResponse(final String lastResponse)
	{
		this.lastResponse = lastResponse;
	}

	public final void onMccMnc(final int mccVal, final int mncVal)
	{
		// An answer with both values zero is ignored.
		if (mccVal != 0 || mncVal != 0)
		{
			Utils.getPlatformUtil().getPreferences().putString("mcc", "" + mccVal);
			Utils.getPlatformUtil().getPreferences().putString("mnc", "" + mncVal);
			// Rebuilds the first cell record from the stored LAC and cell id with index -50;
			// latestRecords must already hold a batch, which a strength 1 batch in
			// onRecordsReceived provides.
			final CellTower cellRecord = new CellTower(mncVal, mccVal, lastLac, lastCellId);
			cellRecord.setIndex(-50);
			latestRecords[0] = cellRecord;
			if (active && sendEnabled)
			{
				// Only the cell batch is sent, without queued Wi-Fi records.
				serverClient.requestLocate(
						latestRecords, false);
			}
		}
	}

	public final void onDone()
	{
		final String string = Utils.getPlatformUtil().getPreferences()
				.getString("RemindDownload");
		if (string != null
				&& Long.parseLong(string) > System.currentTimeMillis())
		{
			return;
		}
	}

	/**
	 * Callback for responses from the server.
	 */
	public final void onResult(final UploadStatus uploadStatus)
	{
		responseReceived = true;
		// State 6 clears the counters and every stored record; states 0, 1 and 2 pause the
		// modules; states 3 and 4 update the fix while active; other states change nothing here.
		if (uploadStatus.getState() == 6)
		{
			wifiCount = 0;
			cellCount = 0;
			recordStore.deleteAll();
		}
		else if (uploadStatus.getState() != 4 && uploadStatus.getState() != 3)
		{
			if (uploadStatus.getState() == 1 || uploadStatus.getState() == 0 || uploadStatus.getState() == 2)
			{
				pauseModules();
			}
		}
		else if (active)
		{
			final GeoPoint reading = uploadStatus.getReading();
			if (reading != null && reading.isValid())
			{
				try
				{
					// The status code takes the reading's type and the reporter gets a copy, so
					// later changes to currentFix do not reach it.
					setStatusCode(reading.getType());
					currentFix = reading;
					if (networkStatus != null && networkStatus.isActive())
					{
						reporter.updatePosition(reading.copy());
					}
				}
				catch (final Exception ex2)
				{
					// An exception during the update is swallowed after printing the coordinates.
					System.out.println(reading.getLatitude() + ";" + reading.getLongitude());
				}
			}
			else
			{
				setStatusCode(0);
			}
		}
		// Listeners are not notified in TRACK or ONCE mode.
		if (mode == LocationTracker2.MODE_TRACK
				|| mode == LocationTracker2.MODE_ONCE)
		{
			return;
		}
		int i = 0;
		while (i < listeners.size())
		{
			((TrackerListener)listeners.elementAt(i)).onResult(uploadStatus);
			++i;
		}
	}

	public final void onMessage(final String s)
	{
		s.toLowerCase().equals("trial expired");
	}

	/**
	 * Callback for new records from the cell/Wifi location sources; stores
	 * each record and counts the distinct ones per kind.
	 *
	 * @param locationRecord
	 *            ScanEntry object received from the data source module.
	 */
	public final void onFix(final ScanEntry locationRecord)
	{
		// Every record is stored, duplicates included; only records whose string form is not among
		// the recent keys raise a counter.
		recordStore.add(locationRecord);
		hasStoredData = true;
		if (!recentRecords.contains(locationRecord.toString()))
		{
			recentRecords.addElement(locationRecord
					.toString());
			while (recentRecords.size() > 100)
			{
				recentRecords.removeElementAt(0);
			}
			// Strength 0 counts as Wi-Fi, any other strength as cell.
			if (locationRecord.getSignalStrength() == 0)
			{
				++wifiCount;
			}
			else
			{
				++cellCount;
			}
		}
	}

	public final void onSentence(final String s)
	{
		// Any incoming sentence switches the tracker into GPS-only mode.
		setGpsOnly(true);
	}

	public final void onEvent(final String s)
	{
	}

	/**
	 * The static helpers give other package classes access to the started flag, one poll step and
	 * the poll frequency.
	 */
	static boolean isRunning(final LocationTracker2 locationTracker2)
	{
		return locationTracker2.isStarted();
	}

	static void runGpsTick(final LocationTracker2 locationTracker2)
	{
		locationTracker2.pollAndSend();
	}

	static int getFrequency(final LocationTracker2 locationTracker2)
	{
		return locationTracker2.frequency;
	}
}
