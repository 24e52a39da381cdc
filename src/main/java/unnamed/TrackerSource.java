package unnamed;

/**
 * A source of GPS links that reports to a ScanCallback.
 */
public interface TrackerSource {
    void addListener(ScanCallback listener);

    boolean isActive();

    boolean isReady();
}
