/*
 * Connects to a JSR-179 location provider on a background thread, then turns each position update
 * into distances to the current hole's points and refreshes the GPS screen on card. The running
 * flag gates updates: the constructor sets it, run clears it once the listener is registered, and
 * stop sets it again. Each valid update keeps the most accurate of the last three fixes taken
 * within 2.5 seconds. If no fix arrives for over 4 seconds, status reports the provider as
 * temporarily unavailable. The latitude and longitude getters return 0 unless a fix exists and the
 * status is AVAILABLE.
 */
import javax.microedition.location.Coordinates;
import javax.microedition.location.Criteria;
import javax.microedition.location.Location;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.QualifiedCoordinates;

public class GpsTracker extends LocationTracker implements Runnable, LocationListener
{
    volatile LocationProvider provider = null;
    private volatile QualifiedCoordinates lastFix = null;
    private long lastFixTime = 0;
    /**
     * Ring buffer of the last three raw fixes. Their times sit at the same index in
     * recentFixTimes, and nextFixIndex is the slot to overwrite next. A time of 0 marks a slot
     * that was never filled.
     */
    private QualifiedCoordinates[] recentFixes = new QualifiedCoordinates[3];
    private long[] recentFixTimes = new long[] { 0, 0, 0 };
    private int nextFixIndex = 0;
    
    public GpsTracker()
    {
        this.running = true;
    }
    
    public void run()
    {
        String error = "";
        try {
            // In JSR-179 a value of 0 for these criteria means no requirement, so any available
            // provider qualifies.
            Criteria criteria = new Criteria();
            criteria.setHorizontalAccuracy(0);
            criteria.setVerticalAccuracy(0);
            criteria.setPreferredResponseTime(0);
            criteria.setPreferredPowerConsumption(0);
            provider = LocationProvider.getInstance (criteria);
            if (provider != null)
                provider.setLocationListener (this, 1, -1, -1);
        } catch (Exception e) {
            error = e.getMessage();
            provider = null;
        }
    
        // On failure the GPS is stopped, the error text is shown, and the method returns with
        // running still set, so locationUpdated keeps ignoring calls.
        if (provider == null) {
            card.stopGPS();
            card.nextScreen = card.GPSCanvas;
            card.chooseScreen = null;
            card.showAlert (-1, "Could not connect to the GPS device. \nerror: " + error);
            return;
        }
        
        // Clearing running is what lets locationUpdated process fixes from here on.
        running = false;
        card.updateGPSScreen();
    }
    
    public final void stop()
    {
        this.running = true;	// To make locationUpdated return immediately if it is running
        if (provider == null)
            return;
        
        // The shutdown work runs on its own GpsStopThread, so stop returns as soon as that thread
        // starts.
        GpsStopThread t = new GpsStopThread (this);
        t.start();
    }
    
    public void locationUpdated (LocationProvider p, Location l)
    {
        if (running)
            return;
        try
        {
            int i, j;
            if (l.isValid())
            {
                QualifiedCoordinates qc = l.getQualifiedCoordinates();
                QualifiedCoordinates best = null;
                float acc = 10000;
                
                lastFixTime = System.currentTimeMillis();
                // Finds the most accurate fix from the last 2500 ms. Unfilled slots have time 0,
                // so they fall outside the window and their null entries are never read.
                for (i = 0; i < recentFixes.length; i++)
                {
                    if (lastFixTime - recentFixTimes[i] < 2500)
                    {
                        if (recentFixes[i].getHorizontalAccuracy() < acc)
                        {
                            acc = recentFixes[i].getHorizontalAccuracy();
                            best = recentFixes[i];
                        }
                    }
                }
                
                // Example: buffered fixes with accuracy 8 and 12 m lie inside the window and the
                // new fix is 15 m, so the 8 m fix is used. With no recent fix, best is null and
                // the new fix is taken.
                if (qc.getHorizontalAccuracy() < acc || best == null)
                    best = qc;
                
                // The new fix is buffered even when an older one is chosen, so it can win the next
                // comparison.
                recentFixes [nextFixIndex] = qc;
                recentFixTimes [nextFixIndex] = lastFixTime;
                nextFixIndex++;
                if (nextFixIndex >= recentFixes.length)
                    nextFixIndex = 0;
                
                lastFix = best;
                
                if (lastFix != null)
                {
                    // This runs before the distance loop, so distances are measured against points
                    // chosen for the hole being played.
                    if (filterValue != course.currentHole)
                        selectByGroup (course.currentHole);
                    
                    // A single Coordinates object is reused for each point; only latitude and
                    // longitude change, and altitude stays 0.
                    Coordinates nc = new Coordinates (0, 0, 0);
                    for (j = 0; j < distances.length; j++)
                    {
                        if (nearbyPoints[j] == null)
                        {
                            distances[j] = -1;
                            continue;
                        }
                        
                        nc.setLatitude (nearbyPoints[j].latitude);
                        nc.setLongitude (nearbyPoints[j].longitude);
                        // Distances are stored in distances: meters, or yards when
                        // displayOptions[0] is 0. A negative result is turned positive.
                        int distance = (int)lastFix.distance (nc);
                        if (card.displayOptions[0] == 0)
                            distance = card.metersToYards (distance);
                        if (distance < 0)
                            distance = -distance;
                        distances[j] = distance;
                    }
                    
                    accuracy = (int)lastFix.getHorizontalAccuracy();
                }
            }
            
            this.status = p.getState();
            
            // Example: the provider says AVAILABLE but the last valid fix is 5000 ms old, so
            // status becomes TEMPORARILY_UNAVAILABLE and accuracy -1. The getters then return 0.
            if (status == LocationProvider.AVAILABLE && System.currentTimeMillis() - lastFixTime > 4000)
            {
                status = LocationProvider.TEMPORARILY_UNAVAILABLE;
                accuracy = -1;
            }
            
            card.updateGPSScreen();
        }
        catch (Exception e)
        {
        }
    }
    
    public final int distanceMeters (double lat1, double long1, double lat2, double long2)
    {
        return (int)(new Coordinates (lat1, long1, 0).distance (new Coordinates (lat2, long2, 0)));
    }
    
    public void providerStateChanged (LocationProvider p, int s)
    {
        // Only losses of availability are pushed here. A return to AVAILABLE is picked up by the
        // next locationUpdated through p.getState().
        if (s != LocationProvider.AVAILABLE)
        {
            this.status = s;
            card.updateGPSScreen();
        }
    }
    
    public final double getLatitude()
    {
        if (lastFix == null || status != LocationProvider.AVAILABLE)
            return 0;
        // Truncates to six decimals. Example: 47.1234567 becomes 47123456 and then 47.123456.
        // Values up to 180 fit in an int after scaling, and the cast cuts negatives toward zero.
        return ((int)(lastFix.getLatitude() * 1000000)) / 1000000.0;
    }
    
    public final double getLongitude()
    {
        if (lastFix == null || status != LocationProvider.AVAILABLE)
            return 0;
        return ((int)(lastFix.getLongitude() * 1000000)) / 1000000.0;
    }
}
