public class LocationTracker implements Runnable
{
	/**
	 * Both arrays have 30 fixed slots; selectByGroup stops adding once they are full.
	 */
	public volatile int[] distances = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
	public volatile HazardInfo[] nearbyPoints = new HazardInfo[]{null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null};
	public volatile int accuracy = -1;
	public int filterValue = 0;
	protected Course course;
	public volatile int status = 0;
	protected MScoreCard card;
	public volatile boolean running = false;
	private String[] fields = new String[25];
	
	public final void selectByGroup(int group)
	{
		// reset array
		int found = 0;
		HazardInfo hazard;
		
		for (int i = 0; i < nearbyPoints.length; i++)
			nearbyPoints[i] = null;
		
		// load nearby points
		for (int i = 0; i < course.entries.size(); i++)
		{
			hazard = course.getEntry(i);

			if (hazard.hole == group)
			{
				nearbyPoints[found++] = hazard;
				if (found >= nearbyPoints.length)
					break;
			}
		}
		
		filterValue = group;
	}

	/**
	 * Creates location tracker object based on available libraries.
	 * 
	 * @param mScoreCard The MScoreCard object.
	 * @param course The course whose points are tracked.
	 * @return Instance of the LocationTracker class.
	 */
	public static LocationTracker create(MScoreCard mScoreCard, Course course)
	{
		LocationTracker result = null;

		try
		{
			// jsr-179 location api

			if (mScoreCard.GpsType > 1)
				throw new Exception();

			// Each try checks that the platform API is present before loading the class that
			// depends on it. A GpsType of 0 lets every option be tried in turn.
			Class.forName("javax.microedition.location.LocationProvider");
			result = (LocationTracker) Class.forName("GpsTracker").newInstance();
		}

		catch (Exception e)
		{
			try
			{
				// jsr-82 bluetooth api

				if (mScoreCard.GpsType != 2 && mScoreCard.GpsType != 0)
					throw new Exception();

				Class.forName("javax.bluetooth.DiscoveryAgent");
				Class.forName("GpsReceiver");
				result = (LocationTracker) Class.forName("GpsReceiver").newInstance();
			}

			catch (Exception ee)
			{
				try
				{
					// fallback implementation

					if (mScoreCard.GpsType != 3 && mScoreCard.GpsType != 0)
						throw new Exception();

					result = (LocationTracker) Class.forName("GpsReader").newInstance();
				}
				
				catch (Exception eee) { }
			}
		}

		// no library found, return null
		if (result == null)
			return null;

		result.card = mScoreCard;
		result.course = course;
		return result;
	}

	/**
	 * Calculates the distance in meters based on geographical coordinates
	 * 
	 * @param lat1 Latitude of first point.
	 * @param lon1 Longitude of first point.
	 * @param lat2 Latitude of second point.
	 * @param lon2 Longitude of second point.
	 * 
	 * @return Distance between the 2 points in meters.
	 */
	
	public int distanceMeters(double lat1, double lon1, double lat2, double lon2)
	{
		try
		{
			// Flat-earth approximation: 69.1 miles per degree, longitude scaled by cos(lat), then
			// miles converted to metres. It is adequate only over short distances.
			double xd = 69.1 * (lat2-lat1);
			double yd = 69.1 * (lon2-lon1) * Math.cos(Math.toRadians(lat1));
			double r = Math.sqrt(xd*xd + yd*yd) * 1609.344;
			return (int)r;
		}
		catch (Exception e)
		{
			return -1;
		}
	}
	
	/**
	 * Splits the text following each comma into an array.
	 * 
	 * @param source String to be split.
	 * 
	 * @return Array of strings.
	 */
	
	protected final String[] splitFields(String source)
	{
		// Fields are the text after each comma, so text before the first comma is dropped. The
		// shared array is reused between calls, and entries beyond the current count keep old
		// values.
		int f = 0;
		int p = 0;
		int c;
		
		while (p >= 0)
		{
			p = source.indexOf(",", p);
			if (p >= 0)
			{
				if (f >= fields.length)
					// error
					return null;
				c = source.indexOf(",", p+1);
				if (c < 0)
					c = source.length();
				fields[f] = source.substring(p + 1, c);
				f++;
				if (p >= 0)
					p++;
			}
		}
		
		return fields;
	}
	
	public final void reset()
	{
		for (int i = 0; i < distances.length; i++)
			distances[i] = -1;
		filterValue = 0;
	}
	
	public void stop()
	{
	}
	
	public double getLatitude()
	{
		return 0;
	}
	
	public double getLongitude()
	{
		return 0;
	}

	public void run()
	{
	}
}
