import static org.junit.Assert.*;

import org.junit.Test;

/** Scorecard of a round: holes and players, Out/In/Tot, scores typed there, adjusted and gross scores. */
public class ScorecardTest {
	static final String CLUB = "Ashby Test Club";

	@Test
	public void scorecardSumsNinesAndShowsAdjustedOrGross() {
		MScoreCard m = Phone.start();
		Golf.course(CLUB, Golf.PARS);
		RoundSetupScreen s = Golf.setup(CLUB, "Yellow");
		// a South African handicap plays adjusted scores (bogey at most on holes without hcp)
		Golf.addPartner(s, "Ashby Springbok", "18", 5);
		Phone.command("Start Round");
		HoleInfoScreen h = Phone.waitFor(HoleInfoScreen.class);
		// On hole 1 this types 5 for the first player and 9 for the partner.
		Golf.keys("59");
		Golf.view("Scorecard");
		RoundScorecardScreen c = Phone.waitFor(RoundScorecardScreen.class);
		Golf.paint();
		assertEquals("Me", Golf.text(c, 0, 3));
		assertEquals("AS", Golf.text(c, 0, 4));
		assertEquals("4", Golf.text(c, 1, 1));
		assertEquals("5", Golf.text(c, 1, 3));
		// On a par 4, the bogey cap turns the typed 9 into 5.
		assertEquals("adjusted", "5", Golf.text(c, 1, 4));
		Phone.command("Show Gross Score");
		assertEquals("9", Golf.text(c, 1, 4));
		// Row 10 is Out, row 20 is In, and row 21 is the total: 36 + 36 = 72 for the pars.
		assertEquals("Out", Golf.text(c, 10, 0));
		assertEquals("36", Golf.text(c, 10, 1));
		assertEquals("In", Golf.text(c, 20, 0));
		assertEquals("36", Golf.text(c, 20, 1));
		assertEquals("72", Golf.text(c, 21, 1));
		// a hole of the back nine typed in the scorecard: row 11 is hole 10
		Golf.cell(c, 11, 3);
		Golf.keys("6");
		assertEquals(6, m.game.players[0].strokes[9]);
		// The player's Out holds only hole 1's 5, In holds hole 10's 6, and the total is 11.
		assertEquals("5", Golf.text(c, 10, 3));
		assertEquals("6", Golf.text(c, 20, 3));
		assertEquals("11", Golf.text(c, 21, 3));
		assertEquals("+3", Golf.text(c, 22, 3));
		// In gross mode the partner's total is the 9 of hole 1 alone.
		assertEquals("9", Golf.text(c, 21, 4));
		Phone.command("Show Adjusted Score");
		assertEquals("5", Golf.text(c, 1, 4));
		Phone.command("Show Putts");
		// Putts were never typed, so the putts view leaves hole 1 empty.
		assertEquals("", Golf.text(c, 1, 3));
	}
}
