/*
 * Plays rounds through the Phone and Golf helpers and checks both the screens and the GameRound
 * that is stored. A round is set up with a second player whose tee and handicaps are edited cell
 * by cell, started, and read back with loadRecord. Other tests reopen a round from the Rounds list
 * after a restart, and check that the list copes with an oversized course record and with a round
 * whose course was removed. The last test locks and unlocks the keypad. Rounds are found in the
 * list through chooseScreen.entries, whose positions match the list rows and which holds record
 * ids as Integer.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.Test;

/** New round (setup screen, default screen), rounds list, reopening after a restart, keypad lock. */
public class RoundTest {
	/**
	 * The club every test plays; only the first test creates it with Golf.course here.
	 */
	static final String CLUB = "Ashby Test Club";

	@Test
	public void newRoundWithSecondPlayerOpensTheDefaultScreen() {
		MScoreCard m = Phone.start();
		Golf.course(CLUB, Golf.PARS);
		RoundSetupScreen s = Golf.setup(CLUB, "Yellow");
		GameRound g = m.game;
		assertEquals(1, g.playerCount);
		assertEquals(1, g.players[0].teeIndex);
		// With no handicap entered, the course handicap is 36.
		assertEquals("empty handicap is 36.0", 36, g.players[0].courseHandicap);
		Golf.addPartner(s, "Ashby Partner", "12.4", -1);
		assertEquals(2, g.playerCount);
		assertEquals("partner starts on your tee", 1, g.players[1].teeIndex);
		// A partner's "12.4" gives a course handicap of 12 on the shared tee, index 1.
		assertEquals(12, g.players[1].courseHandicap);
		// partner's tee (column 2), handicap 18.0 (column 3), course handicap (column 4), no hcp round (column 5)
		Golf.cell(s, 4, 2);
		Phone.command("Select");
		Phone.waitForTitle("Player 2");
		Phone.pick("Red");
		Phone.waitFor(RoundSetupScreen.class);
		// Picking Red on the Player 2 list sets tee index 3.
		assertEquals(3, g.players[1].teeIndex);
		Golf.cell(s, 4, 3);
		Golf.keys("180");
		// The typed "180" is taken as tenths, 18.0, and the course handicap is recomputed to 18
		// from it.
		assertEquals(180, g.players[1].roundHandicap);
		assertEquals(18, g.players[1].courseHandicap);
		Golf.cell(s, 4, 4);
		Golf.keys("20");
		// Typing into the course handicap column overrides the computed value directly.
		assertEquals(20, g.players[1].courseHandicap);
		Golf.cell(s, 4, 5);
		Golf.keys("0");
		assertEquals(0, g.players[1].kind);
		Phone.command("Start Round");
		Phone.waitFor(HoleInfoScreen.class);
		// A positive record id shows that Start Round stored the round; a separate GameRound loads
		// it to prove the edits were written, not just held in memory.
		assertTrue("round stored", g.recordId > 0);
		GameRound stored = new GameRound(m);
		stored.loadRecord(g.recordId);
		assertEquals(2, stored.playerCount);
		assertEquals(20, stored.players[1].courseHandicap);
		assertEquals(0, stored.players[1].kind);
		assertEquals("Ashby Partner", stored.players[1].name);

		// Settings > User Interface > Default Screen: Scorecard
		try {
			// The Default Screen index is reset to 0 in the finally block, so other tests still
			// open on HoleInfoScreen even if this part fails.
			Golf.uiSetting("Default Screen", 1);
			Golf.setup(CLUB, "White");
			Phone.command("Start Round");
			Phone.waitFor(RoundScorecardScreen.class);
		} finally {
			Golf.uiSetting("Default Screen", 0);
		}
	}

	@Test
	public void roundLeftIsReopenedFromRoundsAfterRestartThenDeleted() {
		MScoreCard m = Phone.start();
		HoleInfoScreen h = Golf.round(CLUB);
		Golf.keys("54" + "21" + "54");
		Golf.cell(h, 8, 1);
		Golf.keys("10" + "21");
		Phone.command("Next Hole");
		Golf.keys("3");
		// Kept as an Integer because chooseScreen.entries is searched with indexOf, contains and
		// elementAt, which compare with equals against the stored Integer ids.
		Integer id = new Integer(m.game.recordId);
		Phone.command("Quit");
		Phone.alert(m.yesCommand);
		Phone.waitForTitle("Rounds");

		// The restart shows that the round is found again from storage, not from memory.
		m = Phone.restart();
		Phone.mainMenu();
		Phone.pick("Rounds ");
		List l = (List) Phone.waitForTitle("Rounds");
		l.setSelectedIndex(m.chooseScreen.entries.indexOf(id), true);
		Phone.command("Show");
		h = Phone.waitFor(HoleInfoScreen.class);
		// Show opens on the statistics view rather than the hole view.
		assertEquals("Show opens the statistics", "STATISTICS", h.title);
		assertEquals("8", Golf.text(h, 4, 1));
		Golf.view("Hole View");
		String[] hole1 = {"5", "4", "2", "1", "F", "<", "1", "", "UD", "UA"};
		int[] rows = {4, 5, 6, 8, 9};
		// Pairs of values fill columns 1 and 2 of each listed row: i=0 and 1 check row 4, i=2 and
		// 3 row 5, i=4 and 5 row 6, i=6 and 7 row 8, and i=8 and 9 row 9.
		for (int i = 0; i < hole1.length; i++) assertEquals(hole1[i], Golf.text(h, rows[i / 2], 1 + i % 2));
		Phone.command("Next Hole");
		// Next Hole shows hole 2, where "3" was typed before quitting.
		assertEquals("3", Golf.text(h, 4, 1));

		Phone.command("Quit");
		Phone.alert(m.yesCommand);
		l = (List) Phone.waitForTitle("Rounds");
		// After Quit, the list comes back with this round's row selected.
		assertEquals(id, m.chooseScreen.entries.elementAt(l.getSelectedIndex()));
		Phone.command("Delete");
		assertEquals("Delete Item?", Phone.waitFor(Alert.class).getTitle());
		Phone.alert(m.yesCommand);
		Phone.waitForTitle("Rounds");
		assertFalse(Phone.midlet().chooseScreen.entries.contains(id));
	}

	/** A course record larger than the shared buffer, as many GPS points make it, is read for the rounds list. */
	@Test
	public void roundsListReadsACourseLargerThanTheBuffer() {
		MScoreCard m = Phone.start();
		Course c = new Course(m, 0);
		c.name = "Ashby Mapped Links";
		// Entries are added while size times 30 is at most the buffer length, so with a buffer of
		// 3000 the loop stops at 101 entries; i % 18 + 1 cycles the hole numbers 1 to 18.
		for (int i = 0; c.entries.size() * 30 <= MScoreCard.dataBuffer.length; i++)
			c.upsertEntry(i % 18 + 1, 1, i, 2, 52.751234567, -1.471234567, true);
		c.save();
		try {
			// The test passes if opening the list reaches the Rounds title without failing on the
			// large course.
			Phone.pick("Rounds ");
			Phone.waitForTitle("Rounds");
		} finally {
			c.saveOrDelete();
		}
	}

	/** A round whose course record went (deleted while the round was set up) is left out of the list and takes no other course. */
	@Test
	public void roundWhoseCourseIsGoneTakesNoRowNorOtherCourse() {
		MScoreCard m = Phone.start();
		Golf.round(CLUB);
		// The first round is kept for comparison; the second one is set up on a course that is
		// removed before it starts.
		Integer kept = new Integer(m.game.recordId);
		Course gone = new Course(m, 0);
		gone.name = "Ashby Gone Golf";
		gone.save();
		Golf.setup(gone.name, "White");
		// The course is removed after setup but before Start Round, so the round is stored with a
		// key that no longer has a record.
		gone.saveOrDelete();
		Phone.command("Start Round");
		Phone.waitFor(HoleInfoScreen.class);
		Integer id = new Integer(m.game.recordId);
		try {
			Phone.mainMenu();
			Phone.pick("Rounds ");
			List l = (List) Phone.waitForTitle("Rounds");
			// Rows and entries must stay the same length, otherwise indexOf would point at the
			// wrong row.
			assertEquals("one round per row", l.size(), m.chooseScreen.entries.size());
			assertFalse(m.chooseScreen.entries.contains(id));
			// The kept round's row still ends with its own club, so the missing course did not
			// shift names onto other rows.
			assertTrue(l.getString(m.chooseScreen.entries.indexOf(kept)).endsWith(CLUB));
			GameRound stored = new GameRound(m);
			stored.loadRecord(id.intValue());
			// The stored round still carries the old course key, but no course data loads for it.
			assertEquals(gone.courseKey, stored.courseData.courseKey);
			assertEquals("", stored.courseData.name);
		} finally {
			GameRound.deleteRecord(id.intValue());
			GameRound.deleteRecord(kept.intValue());
		}
	}

	@Test
	public void lockedKeysTypeNothingUntilUnlocked() {
		MScoreCard m = Phone.start();
		HoleInfoScreen h = Golf.round(CLUB);
		Phone.command("Lock Keys");
		assertEquals("Keypad locked.", Phone.waitFor(Alert.class).getString());
		Phone.waitFor(HoleInfoScreen.class);
		// While locked, Unlock is the only command.
		assertEquals("[Unlock]", commands());
		Phone.key('5');
		Alert a = Phone.waitFor(Alert.class);
		assertEquals("Keypad Locked", a.getTitle());
		assertEquals("Press Unlock to activate keypad.", a.getString());
		Phone.waitFor(HoleInfoScreen.class);
		// A stroke value of -1 means the locked '5' key recorded nothing.
		assertEquals(-1, m.game.players[0].strokes[0]);
		Phone.command("Unlock");
		// Unlock first shows SwipeHintCanvas, and the UP press leads back to the round screen.
		Phone.waitFor(SwipeHintCanvas.class);
		Phone.press(Canvas.UP);
		Phone.waitFor(HoleInfoScreen.class);
		assertTrue(commands().indexOf("[Next Hole]") >= 0);
		Phone.key('5');
		assertEquals(5, m.game.players[0].strokes[0]);

		// the scorecard locks the same way
		Golf.view("Scorecard");
		Phone.waitFor(RoundScorecardScreen.class);
		Phone.command("Lock Keys");
		Phone.waitFor(Alert.class);
		Phone.waitFor(RoundScorecardScreen.class);
		assertEquals("[Unlock]", commands());
		Phone.command("Unlock");
		Phone.waitFor(SwipeHintCanvas.class);
		Phone.press(Canvas.UP);
		Phone.waitFor(RoundScorecardScreen.class);
		assertTrue(commands().indexOf("[Show Putts]") >= 0);
	}

	static String commands() {
		Displayable d = Phone.current();
		// Reads the current screen's commands by calling Displayable's getCommands through
		// Phone.call; the labels come back in the "[Unlock]" form the assertions compare.
		return Phone.labels((Vector) Phone.call(d, Displayable.class, "getCommands"));
	}
}
