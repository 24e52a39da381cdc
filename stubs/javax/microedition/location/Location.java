/*
 * Stand-in for JSR-179 (javax.microedition.location), which no registry serves: a location
 * reported by a LocationProvider. Only the members this application uses.
 */
package javax.microedition.location;

public class Location {
    protected Location() {
    }

    public QualifiedCoordinates getQualifiedCoordinates() {
        return null;
    }

    public int getLocationMethod() {
        return 0;
    }

    public boolean isValid() {
        return false;
    }
}
