/**
 * Mutable record of one shot on one hole: club, direction, landing, penalties and putt flag, with
 * current and previous coordinates; distance starts at -1.
 */
public final class PlayerInfo
{
	public int hole = 0;
	public int shotNumber = 0;
	public String club = "";
	public int direction = 0;
	public int landing = 0;
	public int penalties = 0;
	public int distance = -1;
	public double latitude = 0;
	public double longitude = 0;
	public double lastLatitude = 0;
	public double lastLongitude = 0;
	public boolean putt = false;
	
	public PlayerInfo(int hole, int shotNumber)
	{
		this.hole = hole;
		this.shotNumber = shotNumber;
	}
}
