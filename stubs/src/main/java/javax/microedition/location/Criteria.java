// Stand-in for JSR-179 (Location API) javax.microedition.location.Criteria: only the members the
// MIDlet calls. Written from the callers (GpsTracker); no vendor code.
package javax.microedition.location;

/** What a provider must offer; 0 means no requirement. */
public class Criteria {
    int horizontalAccuracy, verticalAccuracy, preferredResponseTime, preferredPowerConsumption;

    public Criteria() {
    }

    /** Metres; LocationProvider.getInstance finds no provider if the track never gets this good. */
    public void setHorizontalAccuracy(int metres) {
        horizontalAccuracy = metres;
    }

    public void setVerticalAccuracy(int metres) {
        verticalAccuracy = metres;
    }

    public void setPreferredResponseTime(int millis) {
        preferredResponseTime = millis;
    }

    public void setPreferredPowerConsumption(int level) {
        preferredPowerConsumption = level;
    }
}
