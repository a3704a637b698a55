// Stand-in for JSR-179 (Location API) javax.microedition.location.Coordinates: only the members
// the MIDlet calls. Written from the callers (GpsTracker); no vendor code.
package javax.microedition.location;

/** A point on the earth in WGS84 decimal degrees. */
public class Coordinates {
    /** Mean earth radius in metres (IUGG). */
    private static final double EARTH_RADIUS = 6371008.8;

    private double latitude;
    private double longitude;

    /** The altitude (metres) is accepted as the API has it; no caller reads it back. */
    public Coordinates(double latitude, double longitude, float altitude) {
        setLatitude(latitude);
        setLongitude(longitude);
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLatitude(double latitude) {
        if (!(latitude >= -90 && latitude <= 90))
            throw new IllegalArgumentException("latitude " + latitude);
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        if (!(longitude >= -180 && longitude < 180))
            throw new IllegalArgumentException("longitude " + longitude);
        this.longitude = longitude;
    }

    /** Great-circle distance to another point in metres (haversine on a sphere). */
    public float distance(Coordinates to) {
        // The Location API measures on the WGS84 ellipsoid; this sphere gives slightly different
        // distances.
        double p1 = Math.toRadians(latitude), p2 = Math.toRadians(to.latitude);
        double dp = Math.sin((p2 - p1) / 2), dl = Math.sin(Math.toRadians(to.longitude - longitude) / 2);
        double a = dp * dp + Math.cos(p1) * Math.cos(p2) * dl * dl;
        return (float) (2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(a))));
    }
}
