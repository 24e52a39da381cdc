package unnamed;

/**
 * One placemark of a buddies answer: the position, with the time of the report as its timestamp.
 */
public final class Placemark {
    GeoPoint position = new GeoPoint();
}
