package unnamed;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * A serial GPS on the port named by the preference "GPSSerialPort" (a socket:// URL under
 * MicroEmulator). SerialPortReader fills the buffer; whole lines go to an NmeaParser.
 */
public final class SocketLink implements LocationSource {
    InputStream inputStream;
    String buffer = "";
    boolean connected = false;
    private StreamConnection connection;
    private NmeaParser parser;

    public final void activate() {
        String port = Utils.getPlatformUtil().getPreferences().getString("GPSSerialPort");
        if (connected || port == null) {
            return;
        }
        try {
            connection = (StreamConnection)Connector.open(port, Connector.READ);
            inputStream = connection.openInputStream();
            buffer = "";
            parser = new NmeaParser();
            connected = true;
            new Thread(new SerialPortReader(this)).start();
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    public final void start() {
        activate();
    }

    public final void stop() {
        close();
    }

    public final void close() {
        connected = false;
        try {
            if (connection != null) {
                inputStream.close();
                connection.close();
            }
        } catch (Exception e) {
            System.out.println(e.toString());
        }
        connection = null;
    }

    public final boolean isRunning() {
        return connected;
    }

    /**
     * Hands each whole line of the buffer, without its line end, to the parser and keeps the rest.
     */
    final void parseInto() {
        int end;
        while ((end = buffer.indexOf('\n')) >= 0) {
            String line = buffer.substring(0, end);
            buffer = buffer.substring(end + 1);
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            parser.parseSentence(line);
        }
    }
}
