/*
 * Adapts a GeoPoint into a Java ME Location by mapping the point's type code to an accuracy and a
 * location-method value, then stores the coordinates as QualifiedCoordinates. isValid accepts only
 * coordinates that are set, lie inside the open latitude and longitude ranges, and are neither
 * zero nor within 1e-6 of zero on either axis.
 */
package unnamed;

import javax.microedition.location.Location;
import javax.microedition.location.QualifiedCoordinates;

public final class GeoLocation extends Location {
    private static final double minLongitude = -180.0D;
    private static final double maxLongitude = 180.0D;
    private static final double minLatitude = -90.0D;
    private static final double maxLatitude = 90.0D;
    private static final double epsilon = 1.0E-6D;
    private QualifiedCoordinates coordinates;
    private int locationMethod;

    public GeoLocation() {
    }

    /**
     * Type 4 gives 10 m accuracy with method 1, type 2 gives 100 m with method 16, and type 1
     * gives 1000 m with method 8. Any other type keeps accuracy 0 and method 0. Altitude is fixed
     * at 0 and vertical accuracy at 10.
     */
    public GeoLocation(GeoPoint point) {
        float accuracy = 0.0F;
        if (point.getType() == 4) {
            accuracy = 10.0F;
            this.locationMethod = 1;
        } else if (point.getType() == 2) {
            accuracy = 100.0F;
            this.locationMethod = 16;
        } else if (point.getType() == 1) {
            accuracy = 1000.0F;
            this.locationMethod = 8;
        }

        this.coordinates = new QualifiedCoordinates(point.getLatitude(), point.getLongitude(), 0.0F, accuracy, 10.0F);
    }

    public final QualifiedCoordinates getQualifiedCoordinates() {
        return this.coordinates;
    }

    public final int getLocationMethod() {
        return this.locationMethod;
    }

    public final boolean isValid() {
        return this.coordinates != null && this.coordinates.getLongitude() != 0.0D && this.coordinates.getLatitude() != 0.0D && this.coordinates.getLatitude() > -90.0D && this.coordinates.getLatitude() < 90.0D && Math.abs(this.coordinates.getLatitude()) > 1.0E-6D && this.coordinates.getLongitude() > -180.0D && this.coordinates.getLongitude() < 180.0D && Math.abs(this.coordinates.getLongitude()) > 1.0E-6D;
    }
}
