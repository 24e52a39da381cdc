/*
 * Stand-in for JSR-179 (javax.microedition.location), which no registry serves: the source of
 * locations. Only the members this application uses.
 */
package javax.microedition.location;

public abstract class LocationProvider {
    protected LocationProvider() {
    }

    /**
     * The current location, waiting at most timeout seconds.
     */
    public abstract Location getLocation(int timeout) throws Exception;
}
