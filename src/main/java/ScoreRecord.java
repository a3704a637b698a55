/**
 * Score slots use -1 for "not set"; syncedAt -1 means the record has not been synced.
 */
public final class ScoreRecord
{
	public long createdAt;
	public long syncedAt = -1;
	public short[] scoresA = new short[]{-1, -1, -1, -1, -1};
	public short[] scoresB = new short[]{-1, -1, -1, -1, -1};
	public short[] scoresC = new short[]{-1, -1, -1, -1, -1};
	public short[] scoresD = new short[]{-1, -1, -1, -1, -1};
	
	public ScoreRecord()
	{
	}
}
