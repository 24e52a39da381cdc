package unnamed;

/**
 * The Bluetooth GPS: reconnects to the stored receiver or searches for one, and tells the tracker
 * whether a receiver is delivering.
 */
public final class GpsSupport implements ScanCallback {
    private final DeviceFinder finder = new DeviceFinder();

    public GpsSupport() {
        // a reconnect through start() needs the listener too, not only an inquiry through
        // addListener
        finder.listener = this;
    }

    public static boolean hasBluetoothAddress() {
        String address = Utils.getPlatformUtil().internalSettings.getString("BluetoothAddress");
        return address != null && !address.equals("");
    }

    public final void startLocating() {
        if (hasBluetoothAddress()) {
            finder.start();
        } else {
            finder.addListener(this);
        }
    }

    public final void shutdown() {
        finder.stop();
    }

    public final void restart() {
        shutdown();
        finder.addListener(this);
    }

    public final void onScanResult(TrackerSource source, boolean isActive) {
        Utils.getCallback().start(isActive);
    }
}
