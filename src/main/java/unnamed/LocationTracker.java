package unnamed;

import javax.microedition.location.Location;
import javax.microedition.location.LocationProvider;

/**
 * Hands the locations of a JSR-179 provider to the tracker as GPS fixes (type 4).
 */
final class LocationTracker {
    LocationProvider provider;

    LocationTracker(LocationProvider provider) {
        this.provider = provider;
    }

    /**
     * A null location is asked from the provider, waiting at most 60 s.
     */
    final void locationUpdated(LocationProvider source, Location location) {
        try {
            if (location == null) {
                location = source.getLocation(60);
            }
            GeoPoint point = new GeoPoint(location.getQualifiedCoordinates().getLatitude(),
                    location.getQualifiedCoordinates().getLongitude(),
                    location.getQualifiedCoordinates().getHorizontalAccuracy());
            point.setType(4);
            Utils.getCallback().onFixReceived(point);
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }
}
