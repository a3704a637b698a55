import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Shot tracking without GPS: shots of a hole with club, landing, direction, penalties, distance, putt; delete. */
public class ShotTest {
	static final String CLUB = "Ashby Test Club";

	@Test
	public void shotsOfAHoleMakeItsScore() {
		MScoreCard m = Phone.start();
		Golf.round(CLUB);
		GameRound g = m.game;
		Golf.view("GPS View");
		GpsScreen gps = Phone.waitFor(GpsScreen.class);
		Golf.paint();
		// Row 3, column 1 is the add entry of the shot table when no shot has been recorded.
		assertEquals("<add>", Golf.text(gps, 3, 1));
		Golf.cell(gps, 3, 1);
		Phone.command("Select");
		ShotEditScreen e = Phone.waitFor(ShotEditScreen.class);
		assertEquals("Hole 1 - Stroke 1", e.title);
		Golf.tap("5");
		Golf.cell(e, 4, 1);
		// landed on the fairway, straight, one penalty, 150 yards: each value moves the cursor down
		Golf.keys("3" + "5" + "1" + "150");
		assertEquals("Fairway", Golf.text(e, 4, 1));
		assertEquals("Straight", Golf.text(e, 5, 1));
		Phone.command("Save");
		Phone.waitFor(GpsScreen.class);
		PlayerInfo shot = g.findEntry(1, 1);
		assertEquals("5", shot.club);
		assertEquals(3, shot.landing);
		assertEquals(5, shot.direction);
		assertEquals(1, shot.penalties);
		// The distance is stored in meters, converted from the yards typed.
		assertEquals(m.yardsToMeters(150), shot.distance);
		// A shot with one penalty counts 2 strokes.
		assertEquals("a shot and its penalty", 2, g.players[0].strokes[0]);
		assertEquals(1, g.players[0].penalties[0]);

		// the next shot is number 3, after the penalty: a putt into the hole
		Golf.paint();
		Golf.cell(gps, 4, 1);
		Phone.command("Select");
		e = Phone.waitFor(ShotEditScreen.class);
		assertEquals("Hole 1 - Stroke 3", e.title);
		Golf.cell(e, 4, 1);
		Golf.keys("1");
		// Row 8 is the putt flag, and 1 sets it.
		Golf.cell(e, 8, 1);
		Golf.keys("1");
		Phone.command("Save");
		Phone.waitFor(GpsScreen.class);
		assertEquals(3, g.players[0].strokes[0]);
		assertEquals("putts", 1, g.players[0].putts[0]);
		GameRound stored = new GameRound(m);
		stored.loadRecord(g.recordId);
		assertEquals(2, stored.entries.size());
		// findEntry counts shots, not strokes: the putt is stroke 3 but entry 2.
		assertTrue(stored.findEntry(1, 2).putt);

		// delete the first shot: the buttons right of the table, Delete, Yes
		Golf.cell(gps, 3, 1);
		Phone.command("Select");
		e = Phone.waitFor(ShotEditScreen.class);
		// RIGHT moves to the buttons beside the table, and two DOWN presses reach Delete.
		Phone.press(Canvas.RIGHT);
		Phone.press(Canvas.DOWN);
		Phone.press(Canvas.DOWN);
		Phone.press(Canvas.FIRE);
		Phone.alert(m.yesCommand);
		Phone.waitFor(GpsScreen.class);
		assertEquals(1, g.entries.size());
		// After the deletion the remaining shot is renumbered 1 and carries the score alone.
		assertTrue("the putt is the first shot now", g.findEntry(1, 1).putt);
		assertEquals("the shot and its penalty gone", 1, g.players[0].strokes[0]);
		assertEquals(0, g.players[0].penalties[0]);
	}

	/** GPS View of two players: the header's Par is that of the player whose strokes row holds the cursor. */
	@Test
	public void gpsViewHeaderFollowsThePlayerRow() {
		String club = "Ashby Ladies Club";
		Phone.start();
		Golf.course(club, Golf.PARS);
		// Edit Holes again: hole 1 has ladies par 5
		CourseScreen cs = Phone.waitFor(CourseScreen.class);
		// Row 11 of the course screen is Edit Holes.
		cs.selectedRow = 11;
		Phone.command("Select");
		CourseEditForm2 f = Phone.waitFor(CourseEditForm2.class);
		// Row 1 is hole 1, and column 3 holds its ladies par.
		Golf.cell(f, 1, 3);
		Golf.keys("5");
		Phone.command("Save");
		Phone.waitFor(CourseScreen.class);
		RoundSetupScreen s = Golf.setup(club, "Red");
		Golf.cell(s, 4, 1);
		Phone.command("Select");
		Phone.waitForTitle("Player 2");
		Phone.pick("<New Player>");
		Phone.waitForTitle("Edit Player");
		Phone.type("Short Name", "AL");
		Phone.type("Name", "Ashby Lady");
		Phone.choose("Sex", 1);
		Phone.command("Save");
		Phone.waitForTitle("Player 2");
		Phone.pick("Ashby Lady");
		Phone.waitFor(RoundSetupScreen.class);
		Phone.command("Start Round");
		Phone.waitFor(HoleInfoScreen.class);
		Golf.view("GPS View");
		GpsScreen gps = Phone.waitFor(GpsScreen.class);
		// Rows 24 and 25 are the strokes rows of player 1 and player 2.
		Golf.cell(gps, 24, 1);
		assertEquals("Par 4", Golf.text(gps, 0, 2));
		Golf.cell(gps, 25, 1);
		assertEquals("Par 5", Golf.text(gps, 0, 2));
	}
}
