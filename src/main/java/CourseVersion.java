/**
 * One dated set of hole values of a course; validFrom is a date yyyyMMddHHmm, and endTime > 0 means
 * the version has already been stored.
 */
public final class CourseVersion
{
	public long validFrom;
	public long endTime = -1;
	/**
	 * Indexed by hole from 0; all four arrays keep 18 slots even when the course has nine holes.
	 */
	public byte[] pars = new byte[18];
	public byte[] hcps = new byte[18];
	public byte[] ladiesPars = new byte[18];
	public byte[] ladiesHcps = new byte[18];
	
	public CourseVersion()
	{
	}
}
