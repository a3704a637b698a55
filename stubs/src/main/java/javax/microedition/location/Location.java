// Stand-in for JSR-179 (Location API) javax.microedition.location.Location: only the members the
// MIDlet calls. Written from the callers (GpsTracker); no vendor code.
package javax.microedition.location;

/** One result of the provider: a fix, or a report that there was none. */
public class Location {
    private final QualifiedCoordinates coordinates;

    /** coordinates null: no fix this time. */
    Location(QualifiedCoordinates coordinates) {
        this.coordinates = coordinates;
    }

    public boolean isValid() {
        return coordinates != null;
    }

    /** The fix, or null when the location is not valid. */
    public QualifiedCoordinates getQualifiedCoordinates() {
        return coordinates;
    }
}
