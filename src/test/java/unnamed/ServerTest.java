package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.deviceId;
import static unnamed.Emulator.server;
import static unnamed.Emulator.tracker;
import static unnamed.Emulator.waitFor;

import java.net.ServerSocket;
import java.util.Calendar;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.talrino.navimote.Navimote;

/**
 * The long-poll command loop against the server stand-in.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServerTest {
    @BeforeClass
    public static void startMidlet() throws Exception {
        Emulator.start();
        waitFor("the first long poll", () -> server().heldPolls(deviceId()) == 1);
    }

    @Test
    public void a_commandsAreHandledAndThePollRearmed() throws Exception {
        KeyValueStore prefs = Utils.getPlatformUtil().getPreferences();
        // A stored timeout is planted so that calibrate's effect, clearing it, can be observed.
        prefs.putString("LongPollTimeout", "300");
        server().queue(deviceId(), "calibrate");
        waitFor("calibrate to clear the stored timeout", () -> prefs.getString("LongPollTimeout") == null);
        // After an ordinary command the tracker polls again, so one held poll appears again.
        waitFor("the poll to be re-armed", () -> server().heldPolls(deviceId()) == 1);

        // an answer starting with ERROR ends the turn
        server().queue(deviceId(), "ERROR: busy");
        // longPollPending turning false means the answer was taken. Once commands are handled, no
        // poll is held.
        waitFor("the poll's answer", () -> Boolean.FALSE.equals(Emulator.field(tracker().serverClient, "longPollPending")));
        Emulator.waitForCommandsHandled();
        assertEquals(0, server().heldPolls(deviceId()));

        // Setting the stopping mode arms a new poll. disable then stores "false" and again leaves
        // no poll held.
        tracker().setMode(LocationTracker2.MODE_STOPPING);
        waitFor("the poll armed by the mode", () -> server().heldPolls(deviceId()) == 1);
        server().queue(deviceId(), "disable");
        waitFor("disable to be stored", () -> "false".equals(LocationTracker2.getSettings().getString("NavimoteEnabled")));
        Emulator.waitForCommandsHandled();
        assertEquals(0, server().heldPolls(deviceId()));
    }

    @Test
    public void b_calibrationSearchesTheLongestHeldTimeout() throws Exception {
        NavimoteClient client = tracker().serverClient;
        // Modules are paused so that no live poll replaces longPollStartTime while responses are
        // fed in by hand with its current value.
        tracker().pauseModules();
        long poll = client.longPollStartTime;
        // held, timed out, held, timed out, held, timed out: 600 -> 1200 -> 900 -> 1050 -> 975 -> 1012 -> 993
        int[] expected = {1200, 900, 1050, 975, 1012, 993};
        for (int i = 0; i < expected.length; i++) {
            // Even steps pass an empty error, meaning the poll was held; odd steps pass a timeout.
            // The changes are +600, -300, +150, -75, +37 and -19.
            client.onLongPollResponse("", i % 2 == 0 ? "" : "Connection timed out", poll);
            assertEquals(expected[i], client.longPollTimeout);
        }
        KeyValueStore prefs = Utils.getPlatformUtil().getPreferences();
        // The preference holds 975 rather than the current 993. CalibrationDate holds the year
        // followed by the month counted from 1, with no padding.
        assertEquals("975", prefs.getString("LongPollTimeout"));
        Calendar now = Calendar.getInstance();
        assertEquals("" + now.get(Calendar.YEAR) + (now.get(Calendar.MONTH) + 1), prefs.getString("CalibrationDate"));
        // an answer to an older poll changes nothing
        client.onLongPollResponse("", "", poll - 1);
        assertEquals(993, client.longPollTimeout);
    }

    @Test
    public void c_requestsOlderThanSixSecondsAreDroppedButLongPolls() throws Exception {
        // Three requests are put straight into the pending queue: the first two are 7 s old and
        // the last is fresh.
        Vector pending = (Vector)Emulator.field(tracker().serverClient, "pendingRequests");
        String[] operations = {"LocateMe.aspx", "LongPoll.aspx", "Buddies.aspx"};
        for (int i = 0; i < operations.length; i++) {
            SoapClient request = new com.talrino.laptop.LHTTPRequest();
            request.operation = operations[i];
            request.setTimestamp(System.currentTimeMillis() - (i == 2 ? 0 : 7000));
            pending.addElement(request);
        }
        // pollRequest drops the stale LocateMe request but still returns the stale LongPoll one,
        // then the fresh Buddies one, then null once the queue is empty.
        assertEquals("LongPoll.aspx", NavimoteClient.pollRequest(tracker().serverClient).operation);
        assertEquals("Buddies.aspx", NavimoteClient.pollRequest(tracker().serverClient).operation);
        assertNull(NavimoteClient.pollRequest(tracker().serverClient));
    }

    @Test
    public void d_serverDownGivesCouldNotConnectAndTheAppRuns() throws Exception {
        Vector results = new Vector();
        tracker().addListener(status -> results.addElement(status));
        tracker().setCredentials("demo", "secret");
        tracker().setSendEnabled(true);
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        System.setProperty("http.proxyPort", "" + closed.getLocalPort());
        try {
            tracker().onRecordsReceived(new ScanEntry[] {new CellTower(1, 262, 4711, 20001)});
            waitFor("the failed locate", () -> results.size() == 1);
        } finally {
            System.setProperty("http.proxyPort", "" + server().getPort());
        }
        assertEquals("Could not connect to server", ((UploadStatus)results.elementAt(0)).getResponse().getName());
        // The failure reaches the listener, and the app still shows its status screen.
        assertTrue(Emulator.current().getClass().getSimpleName().equals("StatusCanvas"));
    }
}
