package unnamed;

/**
 * A platform data source (GPS or Wi-Fi) that the tracker switches on and off.
 */
public interface LocationSource {
    void activate();

    void start();

    void stop();

    void close();

    boolean isRunning();
}
