/**
 * A course's tee by name and colour, with a length slot for each of 18 holes.
 */
public final class Club {

	public String name;
	public short[] holeLengths = new short[18];
	public int color;
	
	public Club(String teeName, int teeColor) {
		name = teeName;
		color = teeColor;
	}

}
