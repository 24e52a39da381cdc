package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.field;
import static unnamed.Emulator.server;
import static unnamed.Emulator.tracker;
import static unnamed.Emulator.waitFor;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import java.util.Scanner;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The tracker's public calls, made as another caller of LocationTracker2 would make them, against
 * the server stand-in.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrackerTest {
    /**
     * The vector grows for the whole class and is never cleared, so tests read entries relative to
     * a saved size.
     */
    private static final Vector<UploadStatus> results = new Vector<>();

    @BeforeClass
    public static void startMidlet() throws Exception {
        Emulator.start();
        tracker().addListener(results::addElement);
        tracker().setSendEnabled(true);
    }

    private static UploadStatus nextResult(int before) throws Exception {
        // Waits until an entry exists at index before, the first one added after the caller saved
        // the size, then returns it.
        waitFor("an answer", () -> results.size() > before);
        return results.elementAt(before);
    }

    private static ScanEntry[] accessPoints() {
        AccessPoint first = new AccessPoint("001122334455");
        first.setIndex(-50);
        AccessPoint second = new AccessPoint("0011223344aa");
        second.setIndex(-60);
        return new ScanEntry[] {first, second};
    }

    private static void gpsFix(double lat, double lon) {
        GeoPoint fix = new GeoPoint(lat, lon, 5);
        fix.setType(4);
        // The tracker is started with true before the fix is passed in through onFixReceived.
        tracker().start(true);
        tracker().onFixReceived(fix);
    }

    @Test
    public void a_recordsAreLocatedOnlyWithCredentials() throws Exception {
        ScanEntry[] cell = {new CellTower(1, 262, 4711, 20001)};
        cell[0].setIndex(-80);
        tracker().onRecordsReceived(accessPoints());
        tracker().onRecordsReceived(cell);
        // Without credentials no record reaches the server, so LocateMe has no hits yet.
        assertEquals(0, server().hits("LocateMe.aspx"));

        tracker().setCredentials("demo", "secret");
        int before = results.size();
        tracker().onRecordsReceived(cell);
        UploadStatus status = nextResult(before);
        assertEquals(4, status.getState());
        assertEquals(2, status.getReading().getType());
        assertEquals(48.1375, status.getReading().getLatitude(), 0.005);
        assertEquals(11.577, status.getReading().getLongitude(), 0.005);
        assertEquals(1, server().hits("LocateMe.aspx"));
    }

    @Test
    public void b_unknownMccAndMncAreAskedAndTheCellLocated() throws Exception {
        tracker().setCredentials("demo", "secret");
        int before = results.size();
        // A cell with mcc and mnc of 0 makes the tracker ask MergeService first. The answer is
        // stored as mcc 262 and mnc 1 and used to rebuild the record before it is located.
        tracker().onRecordsReceived(new ScanEntry[] {new CellTower(0, 0, 4711, 20002)});
        UploadStatus status = nextResult(before);
        assertEquals(1, server().hits("MergeService.asmx"));
        assertEquals("262", Utils.getPlatformUtil().getPreferences().getString("mcc"));
        assertEquals("1", Utils.getPlatformUtil().getPreferences().getString("mnc"));
        // the rebuilt record (262, 1, 4711, 20002) is the only one sent: the position of that cell
        assertEquals(48.12, status.getReading().getLatitude(), 1e-9);
        assertEquals(11.54, status.getReading().getLongitude(), 1e-9);
    }

    @Test
    public void c_requestFixLabelsTheFix() throws Exception {
        tracker().setCredentials("demo", "secret");
        tracker().start(false);
        // requestFix with true returns a located fix of type 2 whose label ends with the place
        // name the server gave.
        GeoPoint located = tracker().requestFix(20, true);
        assertEquals(2, located.getType());
        assertTrue(located.getLabel(), located.getLabel().endsWith("Munich"));

        gpsFix(48.852968, 2.349902);
        // After a GPS fix, requestFix with false returns that fix, labelled with the nearby place.
        GeoPoint gps = tracker().requestFix(20, false);
        assertEquals("Near Paris Notre-Dame", gps.getLabel());
    }

    @Test
    public void d_continuousTrackingPollsAndSendsToBuddies() throws Exception {
        tracker().setCredentials("demo", "secret");
        // The settings enable the tracker and set a 500 ms period, which getFrequency reports once
        // the continuous mode is set.
        LocationTracker2.getSettings().putString("trackerEnabled", "true");
        LocationTracker2.getSettings().putString("mainThreaderFrequency", "500");
        int located = server().hits("LocateMe.aspx");
        tracker().setMode(LocationTracker2.MODE_CONTINUOUS);
        assertEquals(500, LocationTracker2.getFrequency(tracker()));
        // no Bluetooth GPS here, so the tracker is active and the poll thread sends the queued records
        waitFor("the poll thread's locate", () -> server().hits("LocateMe.aspx") > located + 1);

        // with a GPS fix (inactive) and buddy tracking on, the poll thread sends the position
        gpsFix(48.139, 11.566);
        // post is retried until the Buddies page returns this user's coordinates, written as
        // longitude then latitude with six decimals and zero padding: 11.566 becomes 011.566000.
        waitFor("the position sent to Buddies", () -> post("Buddies.aspx", "user=alice&lat=48.1&lon=11.5").contains("<coordinates>011.566000,048.139000,0</coordinates>"));
        // A query without a position lists placemarks, one of them named after the tracker's user.
        assertTrue(post("Buddies.aspx", "user=alice").contains("<Placemark><name>demo "));
        tracker().pauseModules();
    }

    @Test
    public void e_contributionsAreGroupedStoredAndUploaded() throws Exception {
        tracker().setCredentials("demo", "secret");
        long start = System.currentTimeMillis();
        // The GPS fix gives the group its position, and the first access point with an index
        // starts the group.
        gpsFix(48.2, 11.6);
        AccessPoint ap = new AccessPoint("00aabbccddee");
        ap.setIndex(-40);
        tracker().onRecordsReceived(new ScanEntry[] {ap});
        // the group is finished once it has had no new sample for 15 s
        waitFor("the upload", () -> {
            tracker().onRecordsReceived(new ScanEntry[] {new AccessPoint("00aabbccddee")});
            return server().uploads().size() == 1;
        });
        // The upload is Base64 of the binary records: 34 bytes, starting with the latitude as an
        // encoded double.
        byte[] data = Base64.getDecoder().decode(server().uploads().get(0));
        assertEquals(34, data.length);
        assertEquals(48.2, new BinaryRecordReader(new DataInputStream(new ByteArrayInputStream(data))).readDouble(), 1e-9);
        // After a successful upload the record store is emptied, and LastSyncDate is set to a time
        // no earlier than the test's start.
        waitFor("the store to be emptied", () -> Utils.getPlatformUtil().getRecordStore().getCount() == 0);
        assertTrue(Long.parseLong(Utils.getPlatformUtil().getPreferences().getString("LastSyncDate")) >= start);
    }

    @Test
    public void f_answerStatesStopTheSourcesOrGiveNoFix() throws Exception {
        String[] refusals = {"Invalid login", "Invalid API key", "API key expired"};
        // Each refusal stops the tracker and reports a state equal to its index: "Invalid login"
        // gives 0, "Invalid API key" 1, and "API key expired" 2.
        for (int i = 0; i < refusals.length; i++) {
            tracker().setMode(LocationTracker2.MODE_STOPPING);
            int before = results.size();
            tracker().serverClient.handleLocateResponse(plist(refusals[i]), "");
            assertEquals(i, nextResult(before).getState());
            assertFalse(LocationTracker2.isRunning(tracker()));
        }
        tracker().start(false);
        int before = results.size();
        // "No known networks" leaves the tracker running, reports state 3 without a reading, and
        // sets statusCode to 0.
        tracker().serverClient.handleLocateResponse(plist("No known networks"), "");
        UploadStatus status = nextResult(before);
        assertEquals(3, status.getState());
        assertNull(status.getReading());
        assertEquals(0, field(tracker(), "statusCode"));
    }

    private static String plist(String message) {
        // Builds an answer in the plist shape that handleLocateResponse reads, carrying a Message
        // and a MessagePriority.
        return "<plist><dict><key>Message</key><string>" + message + "</string><key>MessagePriority</key><string>1</string></dict></plist>";
    }

    private static String post(String page, String body) throws Exception {
        HttpURLConnection http = (HttpURLConnection)new URL("http://127.0.0.1:" + server().getPort() + "/Webapps/MergeService/" + page).openConnection();
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write(body.getBytes());
        }
        try (InputStream in = http.getInputStream(); Scanner all = new Scanner(in).useDelimiter("\\A")) {
            return all.next();
        }
    }
}
