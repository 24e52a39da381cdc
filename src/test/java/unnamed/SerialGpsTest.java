/*
 * Feeds a serial GPS through a local socket that the app connects to, then checks the NMEA
 * parser's rules directly. Test a runs first by name order and leaves fixes in the tracker. Test b
 * drives a fresh parser, whose fixes also land in the shared tracker's currentFix.
 */
package unnamed;

import static gps.GpsReceiver.sentence;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.field;
import static unnamed.Emulator.tracker;
import static unnamed.Emulator.waitFor;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import gps.GpsReceiver;

/**
 * The emulator's serial GPS (a socket:// port) and the NMEA rules the fixes pass through.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SerialGpsTest {
    @BeforeClass
    public static void startMidlet() throws Exception {
        Emulator.start();
    }

    private static GeoPoint currentFix() throws Exception {
        return (GeoPoint)field(tracker(), "currentFix");
    }

    @Test
    public void a_serialPortFixesReachTheTrackerUntilClosed() throws Exception {
        // Port 0 lets the system pick a free port. The preference points the app at that port, and
        // suspending the tracker leads it to connect, which accept then takes.
        try (ServerSocket port = new ServerSocket(0)) {
            Utils.getPlatformUtil().getPreferences().putString("GPSSerialPort", "socket://127.0.0.1:" + port.getLocalPort());
            tracker().setMode(LocationTracker2.MODE_SUSPENDED);
            Socket gps = port.accept();
            OutputStream out = gps.getOutputStream();
            // Sentences are written again on every poll until the fix appears, so the test does
            // not depend on when the reader starts.
            waitFor("the serial fix", () -> {
                out.write(GpsReceiver.sentences(-33.8568, 151.2153, new Date()).getBytes());
                return Math.abs(currentFix().getLatitude() + 33.8568) < 1e-4;
            });
            assertEquals(151.2153, currentFix().getLongitude(), 1e-4);
            // a burst of more than the reader's 1024 bytes at once
            StringBuilder burst = new StringBuilder();
            // More than 4096 characters arrive at once, so the reader must take several 1024-byte
            // reads and still assemble whole sentences.
            while (burst.length() <= 4096) {
                burst.append(GpsReceiver.sentences(51.5007, -0.1246, new Date()));
            }
            out.write(burst.toString().getBytes());
            waitFor("the burst's fix", () -> Math.abs(currentFix().getLatitude() - 51.5007) < 1e-4);
            // Stopping closes the port: read then returns -1 for end of stream, and if nothing
            // arrives within 40 s it throws instead.
            tracker().setMode(LocationTracker2.MODE_STOPPING);
            gps.setSoTimeout(40000);
            assertEquals(-1, gps.getInputStream().read());
        }
    }

    @Test
    public void b_parserRules() throws Exception {
        NmeaParser parser = new NmeaParser();
        // GGA's 4807.0380 is 48 + 7.038/60 = 48.1173 degrees, and 01131.0000 is 11 + 31/60 =
        // 11.516666. The RMC with S and W then negates both values.
        parser.parseSentence(sentence("GPGSA,A,3,04,05,09,12,24,,,,,,,,1.8,1.2,1.5"));
        parser.parseSentence(sentence("GPGGA,120000.00,4807.0380,N,01131.0000,E,1,08,2.5,500.0,M,46.9,M,,").trim());
        parser.parseSentence(sentence("GPRMC,120000.00,A,4807.0380,S,01131.0000,W,0.0,0.0,161226,,,A").trim());
        // S and W negate; GGA's HDOP is the precision
        assertEquals(-48.1173, currentFix().getLatitude(), 1e-9);
        assertEquals(-11.516666, currentFix().getLongitude(), 1e-6);
        assertEquals(2.5, currentFix().getPrecision(), 1e-9);

        String other = sentence("GPRMC,120001.00,A,1000.0000,N,01000.0000,E,0.0,0.0,161226,,,A").trim();
        // Two damaged copies follow, one with its last checksum character replaced by 0 and one
        // cut off at '*'. The latitude check shows that neither replaced the fix.
        parser.parseSentence(other.substring(0, other.length() - 1) + "0");
        parser.parseSentence(other.substring(0, other.indexOf('*')));
        assertEquals(-48.1173, currentFix().getLatitude(), 1e-9);

        // fix type 1 (no fix) resets the parser's fix and the tracker leaves GPS-only positioning
        assertFalse((Boolean)field(tracker(), "active"));
        parser.parseSentence(sentence("GPGSA,A,1,,,,,,,,,,,,,50.0,50.0,50.0").trim());
        assertFalse(((GeoPoint)field(parser, "currentFix")).isValid());
        assertTrue((Boolean)field(tracker(), "active"));
    }
}
