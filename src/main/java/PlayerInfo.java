public final class PlayerInfo
{
	public int playerId = 0;
	public int teeIndex = 0;
	public String name = "";
	public int handicap = 0;
	public int courseHandicap = 0;
	public int strokes = 0;
	public int position = -1;
	/**
	 * Coordinates default to 0 until a position is set.
	 */
	public double latitude = 0;
	public double longitude = 0;
	public double lastLatitude = 0;
	public double lastLongitude = 0;
	public boolean active = false;
	
	public PlayerInfo(int hole, int shotNumber)
	{
		playerId = hole;
		teeIndex = shotNumber;
	}
}
