// Stand-in for JSR-179 (Location API) javax.microedition.location.QualifiedCoordinates: only the
// members the MIDlet calls. Written from the callers (GpsTracker); no vendor code.
package javax.microedition.location;

/** Coordinates with the accuracy of the fix. */
public class QualifiedCoordinates extends Coordinates {
    private final float horizontalAccuracy;

    QualifiedCoordinates(double latitude, double longitude, float altitude, float horizontalAccuracy) {
        super(latitude, longitude, altitude);
        // Negative accuracy kept; the API throws.
        this.horizontalAccuracy = horizontalAccuracy;
    }

    /** Horizontal accuracy in metres (1 sigma). */
    public float getHorizontalAccuracy() {
        return horizontalAccuracy;
    }
}
