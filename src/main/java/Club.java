/**
 * A club by name and number, with a length slot for each of 18 holes.
 */
public final class Club {

	public String name;
	public short[] holeLengths = new short[18];
	public int number;
	
	public Club(String clubName, int clubNumber) {
		name = clubName;
		number = clubNumber;
	}

}
