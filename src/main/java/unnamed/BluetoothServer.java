package unnamed;

/**
 * Owner of a LineBroadcaster: the broadcaster runs until the server is stopping.
 */
public final class BluetoothServer {
    volatile boolean stopping = false;

    public final boolean isStopping() {
        return stopping;
    }
}
