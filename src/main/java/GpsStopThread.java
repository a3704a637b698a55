/**
 * Stops the location updates of a GpsTracker on a separate thread.
 */
final class GpsStopThread extends Thread
{
	private final GpsTracker gpsTracker;
	
	GpsStopThread(GpsTracker pCaller)
	{
	    gpsTracker= pCaller;
	}
	
	public final void run() 
	{
	    try {
		    gpsTracker.provider.setLocationListener( null, -1, -1, -1);
		} catch( Exception e) {
	    }
	    // Cleared even when removing the listener throws.
	    gpsTracker.provider = null;
	}
}
