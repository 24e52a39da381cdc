/*
 * Reads text lines from one Bluetooth serial-port connection on its own thread and hands each line
 * to the owner's NMEA parser and the app callback. connect schedules an IdleTimeoutTask, opens the
 * btspp connection read-only and starts run. run loops until an IOException or end of stream, then
 * closes the reader and calls disconnect. The first line read stores this link's address and
 * reports the link active. disconnect cancels the timer and reports the link dropped through
 * DeviceFinder.updateDeviceState.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Timer;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

final class RfcommLink implements Runnable {

    /**
     * Stays true until the first line arrives, so the address is stored and the link reported
     * active only once.
     */
    boolean addressPending;
    private String address;
    private boolean running;
    private StreamConnection connection;
    private InputStreamReader reader;
    private int firstDelayMs;
    private int periodMs;
    private Timer timer;
    private String lastLine;
    /**
     * Set when the link is built and again after each line that is parsed.
     */
    long lastActivityMillis;
    private final DeviceFinder owner;

    public RfcommLink(DeviceFinder owner, String bda) {
        this.owner = owner;
        this.addressPending = true;
        this.running = false;
        // Default IdleTimeoutTask schedule: the first run after 10 seconds, then one every 5
        // seconds.
        this.firstDelayMs = 10000;
        this.periodMs = 5000;
        this.timer = new Timer();
        this.lastLine = "";
        this.lastActivityMillis = System.currentTimeMillis();
        this.address = bda;

        int plat = PlatformDetector.detectPlatform();
        if (plat == 0xa) {
            // Longer timeouts on this platform
            this.firstDelayMs = 45000;
            this.periodMs = 25000;
        }
    }

    public final void setLastLine(String s) {
        lastLine = s;
    }

    private String getLastLine() {
        return lastLine;
    }

    private String getAddress() {
        return address;
    }

    public final synchronized void connect() {
        
        try {
            // Already running
        	if (running)
        	{
        		return;
        	}
            IdleTimeoutTask rfcommTimerTask = new IdleTimeoutTask(this);
            // The timer starts before Connector.open, so its checks also run while a slow open is
            // still blocking.
            timer.schedule(rfcommTimerTask, firstDelayMs, periodMs);
            if (!address.startsWith("btspp://"))
            {
                address = (new StringBuffer()).append("btspp://").append(address).append(":1").toString();
            }
            connection = (StreamConnection)Connector.open(address, Connector.READ);
            reader = new InputStreamReader(connection.openInputStream());
            Thread thread = new Thread(this);
            thread.start();
            return;
        } catch (Exception exception) {
            // Any failure, including a refused open or a timer that has already been cancelled,
            // closes the reader, and disconnect then reports the link dropped.
            closeReader();
            disconnect();
        }
        return;
    }

    /**
     * @see java.lang.Runnable#run()
     */
    public final void run() {
        // Loops until disconnect clears running or an IOException ends the thread.
        for (running = true; running;) {
            try {
                String s = "";
                if (reader == null) {
                    return;
                }
                // Collects characters up to the value 13, which is not kept. A read of -1 before
                // that ends the link.
                for (int i = reader.read(); i != 13; i = reader.read())
                {
                    // End of stream: the device is gone
                    if (i == -1) {
                        throw new IOException("End of stream");
                    }
                    s = (new StringBuffer()).append(s).append((char)i).toString();
                }
                // The first character of every line is dropped before parsing.
                s = s.substring(1, s.length());
                owner.parser.parseSentence(s);
                Utils.getCallback().onSentence(s);
                // Update last activity
                lastActivityMillis = System.currentTimeMillis();
                if (addressPending) {
                    addressPending = false;
                    // Remember the address of the first device that delivers data
                    AppController app = Utils.getPlatformUtil();
                    String address = app.internalSettings.getString("BluetoothAddress");
                    // The setting is written only when the stored address differs from this
                    // link's, so repeated connections to the same device leave it untouched.
                    if (address == null || !address.equals(this.address)) {
                        app = Utils.getPlatformUtil();
                        app.internalSettings.putString("BluetoothAddress", this.address);
                    }
                    DeviceFinder.updateDeviceState(owner, this, true);
                }
            } catch (IOException e) {
                closeReader();
                disconnect();
                return;
            }
        }
    }

    private void closeReader() {
        try {
            // If reader exists
            if(reader != null) {
            	reader.close();
            }
        } catch(Exception ex) {
            // Failed, do nothing
        } finally {
        	reader = null;
        }
    }

    /**
     * Always reports false to the owner, which removes this link from its devices vector. Errors
     * from close are ignored.
     */
    public final synchronized void disconnect() {

        try {
            if(connection != null) {
            	connection.close();
            }
        } catch (IOException e) {
            // Exception, just skip on with life
        } finally {
            running = false;
            connection = null;
            // Once cancelled, the Timer rejects new schedules, so a later connect on this link
            // fails and ends in disconnect again.
            timer.cancel();
            DeviceFinder.updateDeviceState(owner, this, running);
        }
        return;
    }
    
    static void closeReaderOf(RfcommLink rfcommlink) {
        rfcommlink.closeReader();
    }

    static int getPeriodMs(RfcommLink rfcommlink) {
        return rfcommlink.periodMs;
    }
}
