// Stand-in for JSR-179 (Location API) javax.microedition.location.LocationProvider: only the
// members the MIDlet calls (GpsTracker, GpsStopThread). Written from the callers; no vendor code.
// The provider plays the recorded track named by -Dgps.track (see stubs.GpsTrack).
package javax.microedition.location;

import java.io.IOException;

import stubs.GpsTrack;

public class LocationProvider {
    public static final int AVAILABLE = 1;
    public static final int TEMPORARILY_UNAVAILABLE = 2;
    public static final int OUT_OF_SERVICE = 3;

    private final GpsTrack track;
    private volatile int state = AVAILABLE;
    /** The thread delivering to the current listener; replaced or cleared to stop it. */
    private Thread player;

    private LocationProvider(GpsTrack track) {
        this.track = track;
    }

    /** A provider playing the track; null if the track never meets the criteria's horizontal accuracy. */
    public static LocationProvider getInstance(Criteria criteria) throws LocationException {
        GpsTrack track;
        try {
            track = GpsTrack.open();
        } catch (IOException e) {
            throw new LocationException(e.getMessage());
        }
        if (criteria != null && criteria.horizontalAccuracy > 0 && track.bestAccuracy() > criteria.horizontalAccuracy)
            return null;
        return new LocationProvider(track);
    }

    public int getState() {
        return state;
    }

    /**
     * Sends the listener one result per interval seconds (-1: the default, one second; 0: no
     * periodic results) on a daemon thread. A null listener stops the results. timeout and maxAge
     * are checked as the API says but change nothing: every fix is fresh.
     */
    public synchronized void setLocationListener(final LocationListener listener, int interval, int timeout, int maxAge) {
        if (interval < -1 || (timeout < 1 && timeout != -1) || (maxAge < 1 && maxAge != -1)
                || (interval > 0 && timeout > interval))
            throw new IllegalArgumentException();
        player = null;
        notifyAll();
        if (listener == null || interval == 0)
            return;
        final long period = interval == -1 ? GpsTrack.PERIOD : interval * 1000L;
        player = new Thread("LocationProvider") {
            public void run() {
                play(this, listener, period);
            }
        };
        player.setDaemon(true);
        player.start();
    }

    private void play(Thread me, LocationListener listener, long period) {
        try {
            for (long due = System.currentTimeMillis() + period;; due = Math.max(due + period, System.currentTimeMillis())) {
                synchronized (this) {
                    for (long wait; player == me && (wait = due - System.currentTimeMillis()) > 0;)
                        wait(wait);
                    if (player != me)
                        return;
                }
                double[] fix = track.next();
                // State is only ever AVAILABLE or TEMPORARILY_UNAVAILABLE here; a device provider
                // can also report OUT_OF_SERVICE.
                int now = fix == null ? TEMPORARILY_UNAVAILABLE : AVAILABLE;
                if (now != state) {
                    state = now;
                    listener.providerStateChanged(this, now);
                }
                listener.locationUpdated(this, new Location(fix == null ? null
                        : new QualifiedCoordinates(fix[0], fix[1], Float.NaN, (float) fix[2])));
            }
        } catch (InterruptedException e) {
            // the thread is gone
        }
    }
}
