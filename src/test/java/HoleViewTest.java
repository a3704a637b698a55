/*
 * Plays rounds on one club and checks the cell text the hole view and statistics draw, plus the
 * round as stored. Values go in with keypad digits through Golf.keys and taps on the option area
 * through Golf.tap. Golf.round makes the course only when the Courses list lacks it, so all the
 * tests share it. Golf.text reads cells on the phone's event thread.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Hole view (values per hole, net, points, totals, holes) and the statistics of a round. */
public class HoleViewTest {
	static final String CLUB = "Ashby Test Club";

	@Test
	public void valuesTypedPerHoleAreScoredAndStored() {
		MScoreCard m = Phone.start();
		HoleInfoScreen h = Golf.round(CLUB);
		GameRound g = m.game;
		assertEquals("Hole 1", Golf.text(h, 0, 0));
		assertEquals("Par 4", Golf.text(h, 0, 2));
		// rows: strokes, putts, fairway (F, <), then the club from the option area, penalties, saves (UD, UA)
		Golf.keys("54" + "21" + "54");
		Golf.cell(h, 7, 2);
		Golf.tap("7");
		Golf.cell(h, 8, 1);
		// Row 8 takes penalties 1 and 0, and row 9 takes saves 2 and 1; the 2 shows as UD.
		Golf.keys("10" + "21");
		assertEquals("5", Golf.text(h, 4, 1));
		assertEquals("F", Golf.text(h, 6, 1));
		assertEquals("<", Golf.text(h, 6, 2));
		assertEquals("7", Golf.text(h, 7, 2));
		assertEquals("UD", Golf.text(h, 9, 1));
		// hcp 36: two strokes a hole, 5 on par 4 is net 3 and 3 points; hcp 12 gets none on a hole without hcp
		assertEquals("3", Golf.text(h, 13, 1));
		assertEquals("3", Golf.text(h, 14, 1));
		assertEquals("2", Golf.text(h, 13, 2));
		// Row 15 is strokes against par for me: 5 on par 4 gives +1.
		assertEquals("+1", Golf.text(h, 15, 1));

		Phone.command("Next Hole");
		assertEquals("Hole 2", Golf.text(h, 0, 0));
		Golf.keys("3");
		// Both rows read 8: the 5 of hole 1 plus the 3 of hole 2.
		assertEquals("8", Golf.text(h, 16, 1));
		assertEquals("8", Golf.text(h, 17, 1));
		Phone.command("Prev Hole");
		// Two Prev Hole presses from hole 2 go past hole 1 and wrap to hole 18; Next Hole wraps
		// back to hole 1.
		Phone.command("Prev Hole");
		assertEquals("Hole 18", Golf.text(h, 0, 0));
		Phone.command("Next Hole");
		assertEquals("5", Golf.text(h, 4, 1));
		Phone.command("Goto Hole");
		Phone.waitForTitle("Goto Hole");
		Phone.pick("2");
		Phone.waitFor(HoleInfoScreen.class);
		assertEquals("3", Golf.text(h, 4, 1));

		// the round as stored holds what was typed
		GameRound stored = new GameRound(m);
		// A fresh GameRound loaded by recordId proves the values were saved while the round was
		// still open.
		stored.loadRecord(g.recordId);
		Player me = stored.players[0], partner = stored.players[1];
		assertArrayEquals(new byte[] {5, 3}, new byte[] {me.strokes[0], me.strokes[1]});
		assertEquals(4, partner.strokes[0]);
		assertEquals(2, me.putts[0]);
		assertEquals(1, partner.putts[0]);
		assertEquals(5, me.fairways[0]);
		assertEquals(4, partner.fairways[0]);
		assertEquals(1, me.penalties[0]);
		assertEquals(2, me.saves[0]);
		assertEquals(1, partner.saves[0]);
		assertEquals("7", g.players[1].clubs[0]);
	}

	@Test
	public void statisticsOfTheRoundPerNine() {
		MScoreCard m = Phone.start();
		HoleInfoScreen h = Golf.round(CLUB);
		Golf.keys("54" + "21" + "54");
		Golf.cell(h, 9, 1);
		Golf.keys("2");
		Phone.command("Next Hole");
		Golf.keys("3");
		Golf.view("Statistics");
		Golf.paint();
		// After a paint, contentHeight fills all but two pixels of the canvas, so no option strip
		// is drawn.
		assertEquals("no option strip below the statistics", h.getHeight() - 2, h.contentHeight);
		assertEquals("Total", Golf.text(h, 3, 0));
		assertEquals("8", Golf.text(h, 4, 1));
		assertEquals("0", Golf.text(h, 7, 1));
		assertEquals("1", Golf.text(h, 11, 1));
		assertEquals("1", Golf.text(h, 13, 1));
		assertEquals("2", Golf.text(h, 9, 1));
		assertEquals("100", Golf.text(h, 21, 1));
		assertEquals("0", Golf.text(h, 21, 2));
		assertEquals("100", Golf.text(h, 22, 1));
		assertEquals("1", Golf.text(h, 8, 2));
		// RIGHT steps the statistics from Total to Front9 to Back9. No strokes were typed on the
		// back nine, so it shows 0.
		Phone.press(javax.microedition.lcdui.Canvas.RIGHT);
		assertEquals("Front9", Golf.text(h, 3, 0));
		Phone.press(javax.microedition.lcdui.Canvas.RIGHT);
		assertEquals("Back9", Golf.text(h, 3, 0));
		assertEquals("0", Golf.text(h, 4, 1));
	}

	@Test
	public void upToDownNavigationFillsOnePlayerAfterTheOther() {
		MScoreCard m = Phone.start();
		try {
			Golf.uiSetting("HoleView Navigation", 1);
			HoleInfoScreen h = Golf.round(CLUB);
			// Navigation 1 moves down one player's column: the digits become my strokes, putts and
			// fairway, and the cursor stays in column 1.
			Golf.keys("525");
			Player me = m.game.players[0];
			assertArrayEquals(new byte[] {5, 2, 5}, new byte[] {me.strokes[0], me.putts[0], me.fairways[0]});
			assertEquals(1, h.selectedCol);
		} finally {
			// The setting outlives the test in the shared MIDlet, so it is set back to 0 even
			// after a failure.
			Golf.uiSetting("HoleView Navigation", 0);
		}
	}
}
