package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Emulator.deviceId;
import static unnamed.Emulator.server;
import static unnamed.Emulator.spawned;
import static unnamed.Emulator.tracker;
import static unnamed.Emulator.waitFor;

import java.util.Map;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The Bluetooth GPS: the receiver stand-in on BlueCove's emulated radio, found by the MIDlet's
 * first start.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GpsTest {
    private static final double LAT = 48.852968;
    private static final double LON = 2.349902;

    @BeforeClass
    public static void startReceiverThenMidlet() throws Exception {
        // The receiver is started first so that it is already present when the MIDlet's first
        // start searches for devices.
        Emulator.startReceiver(LAT, LON);
        Emulator.start();
    }

    private static String storedAddress() {
        return Utils.getPlatformUtil().internalSettings.getString("BluetoothAddress");
    }

    private static GeoPoint currentFix() throws Exception {
        return (GeoPoint)Emulator.field(tracker(), "currentFix");
    }

    private static int count(String line) {
        // Counts occurrences of a log line in the spawned output. A split limit of -1 keeps
        // trailing empty pieces, so n occurrences always give n+1 pieces: "x A y A" split on "A"
        // gives 3 pieces, so the count is 2. The line is used as a regular expression, so it must
        // not contain metacharacters.
        return spawned.toString().split(line, -1).length - 1;
    }

    @Test
    public void a_firstStartFindsTheReceiverAndTakesItsFix() throws Exception {
        // Discovery runs in the background after start, so the address is polled for rather than
        // read at once.
        waitFor("the receiver's address to be stored", () -> storedAddress() != null);
        assertEquals("btspp://0B1000000000:1", storedAddress());
        // The fix can arrive after the address is stored, so the latitude is waited on within 1e-4
        // before the other fields are compared.
        waitFor("the receiver's fix", () -> Math.abs(currentFix().getLatitude() - LAT) < 1e-4);
        assertEquals(LON, currentFix().getLongitude(), 1e-4);
        assertEquals(4, currentFix().getType());
        assertEquals(0.9, currentFix().getPrecision(), 1e-9);
    }

    /** Sends a command through the long poll and waits until the tracker has handled it and polls again. */
    private static void command(String command) throws Exception {
        waitFor("the long poll", () -> server().heldPolls(deviceId()) == 1);
        // The held poll's start time serves as the marker: handling the command and polling again
        // replaces it, so any change shows the command is done.
        long poll = tracker().serverClient.longPollStartTime;
        server().queue(deviceId(), command);
        waitFor(command + " to be handled", () -> tracker().serverClient.longPollStartTime != poll);
    }

    @Test
    public void b_getLocationPostsTheFix() throws Exception {
        command("getLocation");
        Map<String, String> report = server().report(deviceId());
        assertEquals(LAT, Double.parseDouble(report.get("lat")), 1e-4);
        assertEquals(LON, Double.parseDouble(report.get("lon")), 1e-4);
        assertEquals("0.9", report.get("prec"));
    }

    @Test
    public void c_setGpsStopsAndStartsTheReceiver() throws Exception {
        command("setGPS,false");
        // Disabling the GPS shows up as one "GPS client gone" line once the link closes.
        waitFor("the link to close", () -> count("GPS client gone") == 1);
        // setGPS without an argument opens no new link, so the connect count stays at the one from
        // the first start.
        command("setGPS");
        assertEquals(1, count("GPS client connected"));
        command("setGPS,true");
        // the stored receiver is reconnected without an inquiry, which would forget the address
        waitFor("the receiver to be reconnected", () -> count("GPS client connected") == 2);
        // Reconnecting leaves the stored address unchanged.
        assertEquals("btspp://0B1000000000:1", storedAddress());
    }

    @Test
    public void d_anInquiryThatCannotStartIsReported() throws Exception {
        Vector<Boolean> reports = new Vector<>();
        DeviceFinder finder = new DeviceFinder();
        // Both listeners append to the same vector, so elementAt(0) is the earliest report from
        // either one. It must be false, the inactive report of an inquiry that could not start.
        finder.addListener((source, active) -> reports.addElement(active));
        // the radio is busy with the inquiry just started
        finder.addListener((source, active) -> reports.addElement(active));
        assertEquals(Boolean.FALSE, reports.elementAt(0));
    }
}
