/*
 * Finds Bluetooth devices and keeps one RfcommLink per device, reporting to a single ScanCallback.
 * addListener clears the stored BluetoothAddress and starts a general inquiry, and
 * deviceDiscovered opens a link to each device found. Links report back through updateDeviceState:
 * the first data from a link reports true, and a dropped link is removed and reports false once no
 * link is left and no inquiry is running. start reconnects only to the address already stored, and
 * stop closes every link and cancels the inquiry. The devices vector and the inquiryIdle flag are
 * the state that the links and the discovery callbacks share.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Timer;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

public class DeviceFinder implements TrackerSource, DiscoveryListener  {

    /**
     * Links that are connecting or connected. A link is added before it connects, and it is
     * removed when it drops or when stop closes it.
     */
    private Vector devices = new Vector();
    /**
     * False from the moment an inquiry is requested until inquiryCompleted runs or startInquiry
     * fails. While it is false, losing the last link does not report false.
     */
    private boolean inquiryIdle = true;
    private int lastErrorCode;
    private LocalDevice localDevice = null;
    private DiscoveryAgent discoveryAgent = null;
    private boolean searchRunning = false;
    private Timer timer;
    private static final long timeoutSeconds = 2000L;
    private static final int LINE_END = 13;
    NmeaParser parser;
    ScanCallback listener = null;
    private String lastAddress;
    private Vector pendingList;
    private final UUID serviceUuid;
    private int pendingSearches;
    private int discoveredCount;
    /**
     * Transaction ids of service searches that have not finished yet. Both service callbacks
     * remove ids from it, and serviceSearchCompleted checks whether it is empty.
     */
    private Vector searchHandles;
    private boolean cancelled;
    private boolean servicesFound;
    private boolean finished;

    public DeviceFinder() {
        new Vector();
        serviceUuid = new UUID(0x1101L); // Serial Port Profile
        searchHandles = new Vector();
        servicesFound = false;
        finished = false;
        parser = new NmeaParser();
    }

    private boolean isReady2() {
        return false;
    }

    /**
     * A dropped link reports false only once no link is left and no inquiry is running, so one
     * failed device does not end a scan others may still answer. Nothing is reported while no
     * listener is set.
     */
    private void updateDevice(RfcommLink rfcommlink, boolean active) {
        if (!active) {
            if (devices.contains(rfcommlink)) {
                devices.removeElement(rfcommlink);
            }
            if (devices.size() == 0 && inquiryIdle) {
                if (listener != null) {
                    listener.onScanResult(this, false);
                }
            }
        } else if (listener != null) {
            listener.onScanResult(this, true);
        }
    }

    public final void start() {
        // Does nothing while any link exists or when no address has been stored. RfcommLink turns
        // the bare stored address into a btspp URL on channel 1.
        if (devices.size() != 0) {
            return;
        }
        AppController app = Utils.getPlatformUtil();
        String address = app.internalSettings.getString("BluetoothAddress");
        if (address == null) {
            return;
        }
        RfcommLink rfcommlink = new RfcommLink(this, address);
        // The link is added before connect because a failing connect calls disconnect. That
        // reports false and removes the link from this vector again.
        devices.addElement(rfcommlink);
        rfcommlink.connect();
    }

    /**
     * The argument is ignored: whichever listener is set is cleared.
     */
    public final void removeListener(ScanCallback _listener) {
        listener = null;
    }

    /**
     * @see unnamed.TrackerSource#addListener(unnamed.ScanCallback)
     */
    public final void addListener(ScanCallback newListener) {
        listener = newListener;
        
        AppController app = Utils.getPlatformUtil();
        // With the address cleared, isReady stays false until a newly found device delivers its
        // first line and RfcommLink stores its address again.
        app.internalSettings.clear("BluetoothAddress");
        // getLocalDevice and setDiscoverable can throw BluetoothStateException. In that case no
        // inquiry starts and the listener hears false right away.
        try {
            if (localDevice == null) {
                localDevice = LocalDevice.getLocalDevice();
            }
            localDevice.setDiscoverable(DiscoveryAgent.GIAC);
            discoveryAgent = localDevice.getDiscoveryAgent();            
            restartInquiry();
        } catch (BluetoothStateException bluetoothstateexception) {
            if (listener != null) {
                listener.onScanResult(this, false);
            }
        }
    }

    public final void stop() {
        if (devices.size() != 0) {
            // Always the first link: disconnect removes it, and a link that drops meanwhile
            // removes itself
            while (devices.size() != 0) {
                RfcommLink rfcommlink = (RfcommLink) devices.elementAt(0);
                RfcommLink.closeReaderOf(rfcommlink);
                rfcommlink.disconnect();
                if (devices.contains(rfcommlink)) {
                    devices.removeElement(rfcommlink);
                }
            }
        }
        // discoveryAgent stays null until addListener has got it, so before then stop only closes
        // links.
        if (discoveryAgent != null) {
            discoveryAgent.cancelInquiry(this);
        }
    }

    /**
     * Runs the same closing loop as stop, but it leaves any inquiry running.
     */
    private void disconnectAll() {
        while (devices.size() != 0) {
            RfcommLink rfcommlink = (RfcommLink) devices.elementAt(0);
            RfcommLink.closeReaderOf(rfcommlink);
            rfcommlink.disconnect();
            if (devices.contains(rfcommlink)) {
                devices.removeElement(rfcommlink);
            }
        }
    }

    /**
     * @see unnamed.TrackerSource#isActive()
     */
    public final boolean isActive() {
        // True only with at least one link and no inquiry running. For example, one connected link
        // while an inquiry is still in progress gives false.
        if (devices.size() == 0 || !inquiryIdle) {
            return false;
        }
        return true;
    }

    /**
     * @see unnamed.TrackerSource#isReady()
     */
    public final boolean isReady() {
        AppController app = Utils.getPlatformUtil();
        String s = app.internalSettings.getString("BluetoothAddress");
        // A stored address counts as ready only when it is non-empty.
        if (s == null || Utils.getPlatformUtil().internalSettings.getString("BluetoothAddress").equals("")) {
            return false;
        }
        return true;
    }

    private void restartInquiry() {
        try {
            // The flag is cleared before the inquiry starts, so a link that drops during the
            // inquiry does not report false while other devices may still be found.
            inquiryIdle = false;
            discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this);
            searchRunning = false;
        } catch (BluetoothStateException bluetoothstateexception) {
            System.err.println("Error in BluetoothUtility.findDevices: " + bluetoothstateexception.toString());
            bluetoothstateexception.printStackTrace();
            // No inquiry runs, so the listener hears now that none was started
            inquiryIdle = true;
            if (listener != null) {
                listener.onScanResult(this, false);
            }
        }
    }

    /**
     * Every discovered device gets a link, whatever its device class. The friendly name is read
     * without forcing a new query to the device and becomes the link's last line. An IOException
     * from getFriendlyName means no link is made for that device.
     */
    public void deviceDiscovered(RemoteDevice remotedevice, DeviceClass deviceclass) {
        try {
            String s = remotedevice.getBluetoothAddress();
            String s1 = remotedevice.getFriendlyName(false);
            RfcommLink rfcommlink = new RfcommLink(this, s);
            rfcommlink.setLastLine(s1);
            devices.addElement(rfcommlink);
            rfcommlink.connect();
            return;
        } catch (IOException ioexception) {
            ioexception.printStackTrace();
            return;
        }
    }

    /**
     * Reports false only when the inquiry ends with no link left. Later failures report through
     * updateDeviceState.
     */
    public synchronized void inquiryCompleted(int tpe) {
        inquiryIdle = true;
        if (devices.size() == 0 && listener != null) {
            listener.onScanResult(this, false);
        }
    }

    private boolean searchServices() {
        System.currentTimeMillis();
        for (Enumeration enumeration = devices.elements(); enumeration.hasMoreElements();) {
            System.currentTimeMillis();
            RemoteDevice remotedevice = (RemoteDevice) enumeration.nextElement();
            try {
                remotedevice.getFriendlyName(false);
            } catch (Exception exception) {
                ;
            }
            synchronized (this) {
                try {
                    UUID[] uuid = {
                        serviceUuid
                    };
                    int attributes[] = {
                        0, 1, 2
                    };
                    // Each search's transaction id is recorded so serviceSearchCompleted can tell
                    // when the last outstanding search ends.
                    int j = discoveryAgent.searchServices(attributes, uuid, remotedevice, this);
                    searchHandles.addElement(new Integer(j));
                } catch (BluetoothStateException bluetoothstateexception) {
                    return false;
                }
            }
        }
        // wait until current services search is complete
        try {
            wait();
        } catch (InterruptedException interruptedexception) {
            return true;
        } finally {
            finishSearch();
        }
        return true;
    }

    /**
     * @see javax.bluetooth.DiscoveryListener#servicesDiscovered(int, javax.bluetooth.ServiceRecord[])
     */
    public void servicesDiscovered(int i, ServiceRecord records[]) {
        // removeElement matches by Integer.equals, so a new Integer holding the same id removes
        // the stored one.
        final Integer handle = new Integer(i);
        searchHandles.removeElement(handle);
        for (int n = 0; n < records.length; n++) {
            // Any record at all sets servicesFound, and this stops finishSearch and
            // serviceSearchCompleted from calling start(false).
            servicesFound = true;
            records[n].getConnectionURL(0, false);
        }
    }

    private void finishSearch() {
        if (servicesFound == false) {
            Utils.getCallback().start(false);
        }
    }

    /**
     * Calls start(false) on the app callback only when the last outstanding search ends and no
     * record was found. It then wakes every thread waiting on this object.
     */
    public synchronized void serviceSearchCompleted(int transId, int responseCode) {
        int j = transId;
        final Integer handle = new Integer(j);
        searchHandles.removeElement(handle);
        if (searchHandles.size() == 0 && servicesFound == false) {
            Utils.getCallback().start(false);
        }
        notifyAll();
    }

    /**
     * This is the static entry point RfcommLink reports through, and it follows the same rules as
     * updateDevice. For example, with two links during an inquiry, the first drop is only removed,
     * and a later drop after inquiryCompleted reports false.
     */
    static void updateDeviceState(DeviceFinder bluetoothfinder, RfcommLink rfcommlink, boolean active) {
        boolean active1 = active;
        RfcommLink rfcommlink1 = rfcommlink;
        DeviceFinder bluetoothfinder1 = bluetoothfinder;
        if (active1 == false) {
            if (bluetoothfinder1.devices.contains(rfcommlink1)) {
                bluetoothfinder1.devices.removeElement(rfcommlink1);
            }
            if (bluetoothfinder1.devices.size() == 0 && bluetoothfinder1.inquiryIdle) {
                if (bluetoothfinder1.listener != null) {
                    bluetoothfinder1.listener.onScanResult(bluetoothfinder1, false);
                    return;
                }
            } else {
                return;
            }
        } else if (bluetoothfinder1.listener != null) {
            bluetoothfinder1.listener.onScanResult(bluetoothfinder1, true);
        }
    }

}
