/*
 * Stand-in for a Bluetooth GPS receiver, a device that cannot be had here. On BlueCove's emulated
 * radio it offers a Serial Port service (UUID 0x1101) and writes GGA, GSA and RMC sentences for
 * the position given on its command line, once a second, to each client that connects. Run it
 * with -Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistry=true: it hosts the emulator's registry
 * that the phone (-Dbluecove.stack=emulator) joins.
 */
package gps;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public final class GpsReceiver {
    public static void main(String[] args) throws Exception {
        double lat = Double.parseDouble(args[0]);
        double lon = Double.parseDouble(args[1]);
        StreamConnectionNotifier service = (StreamConnectionNotifier)Connector.open("btspp://localhost:" + new UUID(0x1101) + ";name=GPS");
        System.out.println("GPS receiver stand-in " + LocalDevice.getLocalDevice().getBluetoothAddress() + " at " + lat + "," + lon);
        while (true) {
            StreamConnection client = service.acceptAndOpen();
            System.out.println("GPS client connected");
            new Thread(() -> serve(client, lat, lon)).start();
        }
    }

    private static void serve(StreamConnection client, double lat, double lon) {
        try (OutputStream out = client.openOutputStream()) {
            while (true) {
                out.write(sentences(lat, lon, new Date()).getBytes("US-ASCII"));
                out.flush();
                Thread.sleep(1000);
            }
        } catch (Exception e) {
            System.out.println("GPS client gone: " + e);
        }
    }

    public static String sentences(double lat, double lon, Date now) {
        SimpleDateFormat time = new SimpleDateFormat("HHmmss.00");
        SimpleDateFormat date = new SimpleDateFormat("ddMMyy");
        time.setTimeZone(TimeZone.getTimeZone("UTC"));
        date.setTimeZone(TimeZone.getTimeZone("UTC"));
        String position = coordinate(lat, 2) + (lat < 0 ? ",S," : ",N,") + coordinate(lon, 3) + (lon < 0 ? ",W" : ",E");
        return sentence("GPGGA," + time.format(now) + "," + position + ",1,08,0.9,500.0,M,46.9,M,,")
                + sentence("GPGSA,A,3,04,05,09,12,24,,,,,,,,1.8,0.9,1.5")
                + sentence("GPRMC," + time.format(now) + ",A," + position + ",0.0,0.0," + date.format(now) + ",,,A");
    }

    /** Degrees as NMEA ddmm.mmmm (dddmm.mmmm for longitudes), without the sign. */
    private static String coordinate(double degrees, int width) {
        degrees = Math.abs(degrees);
        int whole = (int)degrees;
        return String.format(Locale.ROOT, "%0" + width + "d%07.4f", whole, (degrees - whole) * 60);
    }

    /** "$" + body + "*" + checksum + CR LF. */
    public static String sentence(String body) {
        int sum = 0;
        for (char c : body.toCharArray()) {
            sum ^= c;
        }
        return String.format("$%s*%02X\r\n", body, sum);
    }
}
