/*
 * Calls the app's smaller public pieces directly, each with hand-made inputs: the NMEA generator
 * and its timer, the line broadcaster and RFCOMM links, XML and WBXML code, the cipher, the
 * Location API bridge, binary records, the settings store and text utilities. A single emulator
 * start in the class setup provides the tracker through which several tests observe results.
 * Helpers build checked sentences and located scan entries, and the Client class stands in for a
 * connection and keeps everything written to it.
 */
package unnamed;

import static gps.GpsReceiver.sentence;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.field;
import static unnamed.Emulator.tracker;
import static unnamed.Emulator.waitFor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.StreamConnection;
import javax.microedition.location.Location;
import javax.microedition.location.LocationProvider;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The public parts that the jobs reach only partly, called directly.
 */
public class PartsTest {
    @BeforeClass
    public static void startMidlet() throws Exception {
        Emulator.start();
    }

    private static void assertChecksummed(String nmea) {
        // A generated sentence counts as valid when it ends in CRLF and rebuilding it with
        // sentence() from the body between its first character and '*' gives the same string,
        // which also checks the checksum.
        assertTrue(nmea, nmea.endsWith("\r\n"));
        assertEquals(sentence(nmea.substring(1, nmea.indexOf('*'))), nmea);
    }

    @Test
    public void nmeaGeneratorRebuildsSentencesAndBroadcastsAtOneHertz() throws Exception {
        NmeaGenerator generator = tracker().getReporter();
        // The rebuilt sentences must carry this position. -48.1173 becomes 48 degrees and
        // 0.1173*60 = 7.0380 minutes, S. 11.516666 becomes 011 degrees and 0.516666*60 = 31.0000
        // minutes, E.
        generator.updatePosition(new GeoPoint(-48.1173, 11.516666666, 5));
        // An RMC with status V and an empty position comes back with status A and the generator's
        // position.
        String rmc = generator.handleSentence(sentence("GPRMC,000000.00,V,,,,,,,010100,,,N"));
        assertChecksummed(rmc);
        assertTrue(rmc, rmc.contains(",A,4807.0380,S,01131.0000,E,"));
        // Each template must come back with the same talker and type but different content, so
        // none may pass through unchanged.
        String[] others = {"GPGLL,,,,,,V", "GPGSA,A,1,,,,,,,,,,,,,,,", "GPGSV,1,1,00", "GPVTG,,T,,M,,N,,K", "GPGGA,,,,,,0,00,,,M,,M,,"};
        for (int i = 0; i < others.length; i++) {
            String rebuilt = generator.handleSentence(sentence(others[i]));
            assertChecksummed(rebuilt);
            assertTrue(rebuilt, rebuilt.startsWith("$" + others[i].substring(0, 5) + ","));
            assertFalse(rebuilt, rebuilt.equals(sentence(others[i])));
        }
        // In the rebuilt GGA the position is followed by 2 in the fix-quality field.
        assertTrue(generator.handleSentence(sentence("GPGGA,,,,,,0,00,,,M,,M,,")).contains(",4807.0380,S,01131.0000,E,2,"));
        // A proprietary sentence that the generator does not rebuild passes through unchanged.
        assertEquals(sentence("PGRMZ,246,f,3"), generator.handleSentence(sentence("PGRMZ,246,f,3")));

        // the timer hands the bundle to the tracker's sentence callback, which marks GPS data
        tracker().start(false);
        generator.start();
        // The tracker's gpsOnlyMode turning true is the sign that a timer tick delivered a
        // sentence.
        waitFor("a generated sentence", () -> (Boolean)field(tracker(), "gpsOnlyMode"));
        // With keepAlive set, onPause leaves the generator running. With keepAlive cleared,
        // onPause stops it, and a later stop keeps it stopped.
        generator.keepAlive = true;
        generator.onPause();
        assertTrue(NmeaGenerator.isRunningFor(generator));
        generator.keepAlive = false;
        generator.onPause();
        assertFalse(NmeaGenerator.isRunningFor(generator));
        generator.stop();
        assertFalse(NmeaGenerator.isRunningFor(generator));
        // a stopped generator sends again once started
        tracker().start(false);
        generator.start();
        waitFor("a sentence after a restart", () -> (Boolean)field(tracker(), "gpsOnlyMode"));
        generator.stop();
    }

    /** A client connection whose output is kept. */
    private static final class Client implements StreamConnection {
        final ByteArrayOutputStream written = new ByteArrayOutputStream();
        boolean closed;
        boolean broken;

        public OutputStream openOutputStream() throws IOException {
            if (broken) {
                throw new IOException("no stream");
            }
            return new OutputStream() {
                public void write(int b) {
                    written.write(b);
                }

                public void close() {
                    closed = true;
                }
            };
        }

        public DataOutputStream openDataOutputStream() throws IOException {
            return new DataOutputStream(openOutputStream());
        }

        public InputStream openInputStream() {
            return null;
        }

        public DataInputStream openDataInputStream() {
            return null;
        }

        public void close() {
        }
    }

    @Test(timeout = 60000)
    public void lineBroadcasterSendsToEveryAttachedClient() throws Exception {
        BluetoothServer owner = new BluetoothServer();
        LineBroadcaster broadcaster = new LineBroadcaster(owner);
        // A line sent before any client is attached is dropped: each client later holds only the
        // one later line.
        broadcaster.sendLine("dropped");
        Client first = new Client();
        Client second = new Client();
        Client broken = new Client();
        broken.broken = true;
        broadcaster.addConnection(first);
        // The broken client sits between the two good ones, showing that a failing stream does not
        // stop delivery to a client added after it.
        broadcaster.addConnection(broken);
        broadcaster.addConnection(second);
        broadcaster.sendLine("$GPRMC");
        waitFor("the line at both clients", () -> first.written.toString().equals("$GPRMC\n") && second.written.toString().equals("$GPRMC\n"));
        // Both shutdowns set the owner's stopping flag first. The worker's end is then checked
        // through the private thread field.
        owner.stopping = true;
        broadcaster.shutdown();
        assertTrue(first.closed && second.closed);
        assertFalse(((Thread)field(broadcaster, "thread")).isAlive());

        // shut down while it waits for a first client
        BluetoothServer idle = new BluetoothServer();
        LineBroadcaster waiting = new LineBroadcaster(idle);
        Thread worker = (Thread)field(waiting, "thread");
        // Waiting for the WAITING state makes sure shutdown meets the wait for a first client, not
        // a thread that is still starting.
        waitFor("the broadcaster to wait for a client", () -> worker.getState() == Thread.State.WAITING);
        idle.stopping = true;
        waiting.shutdown();
        assertFalse(worker.isAlive());
    }

    @Test
    public void stopClosesEveryLink() throws Exception {
        DeviceFinder finder = new DeviceFinder();
        // The private devices vector is filled directly with two links, so stop is checked without
        // any discovery; it must leave the vector empty.
        Vector devices = (Vector)field(finder, "devices");
        devices.addElement(new RfcommLink(finder, "btspp://0B1000000097:1"));
        devices.addElement(new RfcommLink(finder, "btspp://0B1000000096:1"));
        finder.stop();
        assertEquals(0, devices.size());
    }

    @Test
    public void idleLinksAreClosed() throws Exception {
        Vector<Boolean> reports = new Vector<>();
        DeviceFinder finder = new DeviceFinder();
        ScanCallback listener = (source, active) -> reports.addElement(active);
        // The listener is assigned to the field directly rather than added through addListener.
        finder.listener = listener;
        RfcommLink silent = new RfcommLink(finder, "btspp://0B1000000099:1");
        // A fresh link has recent activity, so the task reports nothing.
        new IdleTimeoutTask(silent).run();
        assertEquals(0, reports.size());
        // Moving lastActivityMillis back by one period plus 1 ms puts the link just past its idle
        // limit, so the task closes it and the listener hears false.
        silent.lastActivityMillis -= RfcommLink.getPeriodMs(silent) + 1;
        new IdleTimeoutTask(silent).run();
        assertEquals(Boolean.FALSE, reports.elementAt(0));

        // a removed listener hears of no later link
        finder.removeListener(listener);
        // The same idle close of another link after removeListener adds no report, leaving the
        // count at 1.
        RfcommLink later = new RfcommLink(finder, "btspp://0B1000000098:1");
        later.lastActivityMillis -= RfcommLink.getPeriodMs(later) + 1;
        new IdleTimeoutTask(later).run();
        assertEquals(1, reports.size());
    }

    @Test
    public void xmlDocumentReadsTheTreeAndBadDocumentsAreReported() throws Exception {
        String kml = "<?xml version=\"1.0\"?>\n<kml xmlns=\"http://earth.google.com/kml/2.1\">\n <Document>\n  <Folder>\n"
                + "   <Placemark><name>bob 12:30 2026/12/16</name><Point><coordinates>11.5,48.1,0</coordinates></Point></Placemark>\n"
                + "  </Folder>\n </Document>\n</kml>";
        XmlDocument document = new XmlDocument();
        document.parse(new XmlTokenizer(new LineReader(new StringReader(kml))));
        XmlElement root = document.getRootElement();
        assertEquals("kml", root.getName());
        assertEquals(1, root.getChildCount());
        // The path is root, Document, Folder, Placemark. The child counts show that whitespace
        // between tags produces no child nodes.
        XmlElement placemark = root.getChild(0).getChild(0).getChild(0);
        assertEquals("Placemark", placemark.getName());
        assertEquals(2, placemark.getChildCount());
        assertEquals("bob 12:30 2026/12/16", placemark.getChild(0).getText());
        assertEquals("11.5,48.1,0", placemark.getChild(1).getChild(0).getText());
        assertEquals(64, new XmlTokenizer(new StringReader("<kml/>")).getEventType());

        try {
            new XmlDocument().parse(new XmlTokenizer(new StringReader("<kml><Document></kml>")));
            throw new AssertionError("a malformed document was read");
        } catch (ParseFailure expected) {
            assertTrue(expected.getMessage().contains("line 1"));
        }
        // The same malformed KML is passed through the request router and parseKml, and neither
        // may throw out of the test.
        new RequestRouter(tracker().serverClient, "Buddies.aspx").onValue("<kml><Document></kml>", "", 0);
        tracker().serverClient.parseKml("<kml><Document></kml>");
    }

    @Test
    public void wbxmlWriterWritesHeaderStringTableAndTagCodes() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        WbxmlWriter writer = new WbxmlWriter(out);
        // Names, keys and values registered here are expected as codes, while the unregistered tag
        // item and attribute name x are spelled out in the output.
        writer.registerNames(0, new String[] {"dict"});
        writer.registerKeys(0, new String[] {"k"});
        writer.registerValues(0, new String[] {"v"});
        writer.startTag(new Namespace(), "dict");
        writer.attribute("k", "v");
        writer.attribute("x", "y");
        writer.startTag(new Namespace(), "item");
        writer.endTag();
        writer.endTag();
        writer.close();
        assertArrayEquals(new byte[] {1, 1, 4, 7, 'x', 0, 'i', 't', 'e', 'm', 0,
            (byte)197, 5, (byte)133, 4, 0, 3, 'y', 0, 1, 4, 2, 1}, out.toByteArray());

        // a string table of 201 bytes: its length takes two varint bytes, 0x81 0x49
        out.reset();
        writer = new WbxmlWriter(out);
        // The 200 'n' characters plus the string's zero terminator make a 201-byte table. Since
        // 201 = 1*128 + 73, the length is written as 0x80|1 = 0x81 followed by 73 = 0x49.
        writer.startTag(new Namespace(), new String(new char[200]).replace('\0', 'n'));
        writer.endTag();
        writer.close();
        byte[] bytes = out.toByteArray();
        assertEquals((byte)0x81, bytes[3]);
        assertEquals(0x49, bytes[4]);
        assertEquals(5 + 201 + 2, bytes.length);
    }

    @Test
    public void desCipherHashesAndRoundTrips() throws Exception {
        Cipher cipher = Utils.getPlatformUtil().getCipher();
        byte[] text = "47.3769,8.5417".getBytes();
        // digest must equal the platform's SHA-1 of the same bytes.
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(text), cipher.digest(text));
        byte[] sealed = cipher.encrypt(text);
        // The 14 input bytes come out as 16, a whole number of 8-byte DES blocks. Empty input
        // gives empty output in both directions rather than a padding block.
        assertEquals(16, sealed.length);
        assertArrayEquals(text, cipher.decrypt(sealed));
        assertEquals(0, cipher.encrypt(new byte[0]).length);
        assertEquals(0, cipher.decrypt(new byte[0]).length);
    }

    @Test
    public void locationApiFixesReachTheTrackerAsGps() throws Exception {
        GeoPoint point = new GeoPoint(47.3769, 8.5417, 0);
        point.setType(4);
        GeoLocation location = new GeoLocation(point);
        assertTrue(location.isValid());
        // The accuracy is 10 even though the point was built with 0 as its third argument, and the
        // fix later read from the tracker carries the same 10.
        assertEquals(10.0F, location.getQualifiedCoordinates().getHorizontalAccuracy(), 0);
        assertEquals(1, location.getLocationMethod());
        // A zero latitude or a default-constructed location is not valid.
        assertFalse(new GeoLocation(new GeoPoint(0, 8.5417, 0)).isValid());
        assertFalse(new GeoLocation().isValid());

        // The provider always returns the same location, so one run of LocationUpdateTask passes
        // exactly that fix on to the tracker.
        LocationProvider provider = new LocationProvider() {
            public Location getLocation(int timeout) {
                return location;
            }
        };
        tracker().start(true);
        new LocationUpdateTask(new LocationTracker(provider)).run();
        GeoPoint fix = (GeoPoint)field(tracker(), "currentFix");
        assertEquals(47.3769, fix.getLatitude(), 1e-9);
        assertEquals(8.5417, fix.getLongitude(), 1e-9);
        assertEquals(4, fix.getType());
        assertEquals(10.0, fix.getPrecision(), 0);
    }

    @Test
    public void binaryRecordsReadBack() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataWriter writer = new DataWriter(new DataOutputStream(bytes));
        writer.writeEncodedDouble(-122.4194);
        // The encoded double reads back exactly, with a delta of 0.
        assertEquals(-122.4194, new BinaryRecordReader(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()))).readDouble(), 0);
        // a stream that gives one byte per read
        InputStream trickle = new ByteArrayInputStream(bytes.toByteArray()) {
            // Capping each read at one byte checks that readDouble keeps reading until it has all
            // of its bytes.
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 1));
            }
        };
        assertEquals(-122.4194, new BinaryRecordReader(new DataInputStream(trickle)).readDouble(), 0);

        bytes.reset();
        // The record reads back as three doubles, a zero byte, the id as a long, and the type
        // byte, with nothing after. The id's bytes 00 00 00 11 22 33 44 55 appear reversed, as
        // 0x5544332211000000.
        AccessPoint ap = new AccessPoint("0000001122334455");
        ap.setType(7);
        ap.setLocation(new GeoPoint(1.5, 2.5, 30));
        ap.binaryWrite(writer);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        BinaryRecordReader reader = new BinaryRecordReader(in);
        assertEquals(1.5, reader.readDouble(), 0);
        assertEquals(2.5, reader.readDouble(), 0);
        assertEquals(30, reader.readDouble(), 0);
        assertEquals(0, in.readByte());
        assertEquals(0x5544332211000000L, in.readLong());
        assertEquals(7, in.readByte());
        assertEquals(-1, in.read());
    }

    @Test
    public void settingsStoreKeepsOneRecordPerKey() throws Exception {
        SettingsStore store = new SettingsStore();
        store.openStore("test");
        // The backing record store, named "test" plus "settings_store", is opened separately so
        // its records can be counted directly.
        RecordStore records = RecordStore.openRecordStore("testsettings_store", false);
        store.putString("a", "1");
        store.putString("a", "2");
        store.putBytes("logo", new byte[] {9, 8, 7});
        assertEquals("2", store.getString("a"));
        // Two puts to "a" leave one record for it, and "logo" adds a second, giving 2.
        assertEquals(2, records.getNumRecords());
        assertArrayEquals(new byte[] {9, 8, 7}, store.getBytes("logo"));
        assertNull(store.getString("missing"));
        // After clear("a") the key reads as null, the store is still open, and it holds no records
        // at all.
        store.clear("a");
        assertNull(store.getString("a"));
        assertTrue(store.isOpen());
        assertEquals(0, records.getNumRecords());
    }

    @Test
    public void utilsTextRules() throws Exception {
        // A repeated key keeps its last value, and an empty string element gives an empty string.
        Hashtable plist = Utils.parsePlist("<dict><key>A</key><string>1</string><key>B</key><string /><key>A</key><string>3</string></dict>");
        assertEquals("3", plist.get("A"));
        assertEquals("", plist.get("B"));
        // split keeps the empty piece between adjacent separators.
        assertArrayEquals(new String[] {"a", "", "b"}, Utils.split("a,,b", ","));
        assertEquals("a+b+c", Utils.replace("a-b-c", "-", "+"));
        assertEquals("FF0A", Utils.toHex(new byte[] {-1, 10}));
        // formatDecimal pads the integer part with zeros and sets the fraction to the given
        // length: 3.14159 with 3 and 2 gives 003.14, and 5 with 2 and 3 gives 05.000.
        assertEquals("003.14", Utils.formatDecimal("3.14159", 3, 2));
        assertEquals("05.000", Utils.formatDecimal("5", 2, 3));
        Calendar date = Calendar.getInstance();
        // parseDate reads hour:minute followed by year/month/day, and a one-digit hour is
        // accepted.
        date.setTime(Utils.parseDate("9:05 2026/12/16"));
        assertEquals(2026, date.get(Calendar.YEAR));
        assertEquals(Calendar.DECEMBER, date.get(Calendar.MONTH));
        assertEquals(16, date.get(Calendar.DAY_OF_MONTH));
        assertEquals(9, date.get(Calendar.HOUR_OF_DAY));
        assertEquals(5, date.get(Calendar.MINUTE));

        AccessPoint a = new AccessPoint(0x1a2bL);
        a.setIndex(-50);
        CellTower c = new CellTower(26, 310, 1234, 5678);
        c.setIndex(-70);
        // concat of two nulls is null. With one null argument, the result holds the other array's
        // entries.
        assertNull(Utils.concat(null, null));
        ScanEntry[] both = Utils.concat(new ScanEntry[] {a}, new ScanEntry[] {c});
        // serialize joins entries with ';'. The access point becomes 0, its id padded to 12 hex
        // digits, and its index. The cell becomes 1, then 310, 26, 1234, 5678 and its index, so
        // the constructor's first two arguments appear in reverse order.
        assertEquals("0,000000001a2b,-50;1,310,26,1234,5678,-70", Utils.serialize(both));
        assertEquals(1, Utils.concat(null, new ScanEntry[] {c}).length);

        AddressPayload payload = new AddressPayload();
        payload.setAddress("a&b");
        payload.setPayloadText("hi");
        String xml = payload.toXml();
        // toXml writes '&' as it is, parse reads the address back, and a document without
        // PayloadText parses to null.
        assertEquals("<Address>a&b</Address><PayloadText>hi</PayloadText>", xml);
        assertEquals("a&b", AddressPayload.parse(xml).getAddress());
        assertNull(AddressPayload.parse("<Address>a</Address>"));
        // With 1 as the second argument, <, ", & and > are escaped and the apostrophe is left as
        // it is. With 2, the quote is kept and é is written as a numeric reference.
        assertEquals("&lt;&quot;&amp;'&gt;", XmlEscaper.escape("<\"&'>", 1));
        assertEquals("\"&#233;", XmlEscaper.escape("\"\u00e9", 2));
    }

    private static ScanEntry located(long id, double lat, double lon) {
        AccessPoint entry = new AccessPoint(id);
        entry.setLocation(new GeoPoint(lat, lon, 0));
        return entry;
    }

    @Test
    public void outliersAreRemoved() throws Exception {
        // Two located entries 0.2 degrees of latitude apart, plus one entry without a location,
        // are all removed, while two entries 0.05 apart are both kept.
        Vector far = new Vector();
        far.addElement(located(1, 48.0, 11.0));
        far.addElement(located(2, 48.2, 11.0));
        far.addElement(new AccessPoint(3));
        Utils.removeOutliers(far);
        assertEquals(0, far.size());

        Vector near = new Vector();
        near.addElement(located(1, 48.0, 11.0));
        near.addElement(located(2, 48.05, 11.0));
        Utils.removeOutliers(near);
        assertEquals(2, near.size());

        Vector spread = new Vector();
        // A 3x3 grid in 0.01-degree steps (i%3 sets the latitude and i/3 the longitude) plus one
        // entry a full degree away in both directions: only the far entry is removed.
        for (int i = 0; i < 9; i++) {
            spread.addElement(located(i, 48.0 + (i % 3) * 0.01, 11.0 + (i / 3) * 0.01));
        }
        ScanEntry outlier = located(99, 49.0, 12.0);
        spread.addElement(outlier);
        Utils.removeOutliers(spread);
        assertEquals(9, spread.size());
        assertFalse(spread.contains(outlier));
    }
}
