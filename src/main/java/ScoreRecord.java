/**
 * Plain holder for four five-slot slope and rating arrays, general and ladies', every slot
 * starting at -1.
 */
public final class ScoreRecord
{
	public long validFrom;
	public long syncedAt = -1;
	public short[] slopes = new short[]{-1, -1, -1, -1, -1};
	public short[] ladiesSlopes = new short[]{-1, -1, -1, -1, -1};
	public short[] ratings = new short[]{-1, -1, -1, -1, -1};
	public short[] ladiesRatings = new short[]{-1, -1, -1, -1, -1};
	
	public ScoreRecord()
	{
	}
}
