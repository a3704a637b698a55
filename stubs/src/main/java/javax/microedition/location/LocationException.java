// Stand-in for JSR-179 (Location API) javax.microedition.location.LocationException, thrown by the
// stand-in LocationProvider.getInstance when no track can be played. No vendor code.
package javax.microedition.location;

public class LocationException extends Exception {
    public LocationException(String message) {
        super(message);
    }
}
