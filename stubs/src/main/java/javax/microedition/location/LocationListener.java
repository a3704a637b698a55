// Stand-in for JSR-179 (Location API) javax.microedition.location.LocationListener, as the MIDlet
// implements it (GpsTracker). No vendor code.
package javax.microedition.location;

public interface LocationListener {
    void locationUpdated(LocationProvider provider, Location location);

    void providerStateChanged(LocationProvider provider, int newState);
}
