/*
 * Holds one position with its precision and the extra values (type, label, origin, timeout) that
 * the tracker stores with it. The constructors and setters store values as given; isValid decides
 * whether a position is usable, and copy makes an independent point with every field carried over.
 */
package unnamed;

/**
 * A position with its precision, time and origin. Equality is identity, so points can be used as
 * Hashtable keys (Utils.removeOutliers).
 */
public final class GeoPoint {
    private double latitude;
    private double longitude;
    private double precision;
    /**
     * Set when the point is made; copy carries the source's time over instead of taking a new one.
     */
    private long timestamp = System.currentTimeMillis();
    private int type;
    private String label;
    private int origin;
    private int timeout;

    /**
     * Leaves latitude and longitude at 0, which isValid rejects until both are set.
     */
    public GeoPoint() {
    }

    public GeoPoint(double latitude, double longitude, double precision) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.precision = precision;
    }

    public final double getLatitude() {
        return latitude;
    }

    public final void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public final double getLongitude() {
        return longitude;
    }

    public final void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public final double getPrecision() {
        return precision;
    }

    public final void setPrecision(double precision) {
        this.precision = precision;
    }

    public final long getTimestamp() {
        return timestamp;
    }

    public final void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public final int getType() {
        return type;
    }

    public final void setType(int type) {
        this.type = type;
    }

    public final String getLabel() {
        return label;
    }

    public final void setLabel(String label) {
        this.label = label;
    }

    public final int getOrigin() {
        return origin;
    }

    public final void setOrigin(int origin) {
        this.origin = origin;
    }

    public final int getTimeout() {
        return timeout;
    }

    public final void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * Same rule as GeoLocation.isValid: both coordinates inside their ranges and not within 1e-6
     * of zero.
     */
    public final boolean isValid() {
        // The bounds are exclusive: (45, 180) fails on longitude. A point on the equator, such as
        // (0.0, 10.0), also fails, because its latitude is within 1e-6 of zero.
        return latitude > -90.0D && latitude < 90.0D && Math.abs(latitude) > 1.0E-6D
                && longitude > -180.0D && longitude < 180.0D && Math.abs(longitude) > 1.0E-6D;
    }

    public final boolean isSameLocation(GeoPoint other) {
        // Exact double comparison of the coordinates only; precision, time and type are ignored,
        // and null gives false.
        return other != null && other.latitude == latitude && other.longitude == longitude;
    }

    /**
     * A field-by-field copy, timestamp included, so changing the copy leaves this point unchanged.
     */
    public final GeoPoint copy() {
        GeoPoint point = new GeoPoint(latitude, longitude, precision);
        point.timestamp = timestamp;
        point.type = type;
        point.label = label;
        point.origin = origin;
        point.timeout = timeout;
        return point;
    }
}
