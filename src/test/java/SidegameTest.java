import static org.junit.Assert.*;

import org.junit.Test;

/** Side games of a round: adding one with its stake and per-player settings, results, Nassau's players, cancel. */
public class SidegameTest {
	static final String CLUB = "Ashby Test Club";

	@Test
	public void skinsWithCarryoverPayTheStakes() {
		MScoreCard m = Phone.start();
		HoleInfoScreen h = Golf.round(CLUB);
		GameRound g = m.game;
		// Kept to show at the end that cancelling the settings leaves the round's date as stored.
		long date = g.roundDate;
		Golf.keys("54");
		Phone.command("Next Hole");
		Golf.keys("33");
		Phone.command("Next Hole");
		Golf.keys("45");
		Golf.view("Sidegames");
		SidegameScreen s = Phone.waitFor(SidegameScreen.class);
		Phone.command("Add");
		Phone.waitForTitle("Add Sidegame");
		Phone.pick("Skins");
		PlayerSettingsForm f = Phone.waitFor(PlayerSettingsForm.class);
		Golf.paint();
		// The skins results below depend on row 2 being yes before any edit.
		assertEquals("yes", Golf.text(f, 2, 1));
		Golf.cell(f, 1, 1);
		// Three keys enter the stake as 5, which gameStakes[0] confirms after Save.
		Golf.keys("005");
		Phone.command("Save");
		Phone.waitFor(SidegameScreen.class);
		Golf.paint();
		assertEquals(5, g.gameStakes[0]);
		// the halved second hole carries over to the third
		assertEquals("10", Golf.text(s, 1, 1));
		assertEquals("5", Golf.text(s, 1, 2));
		// Hole 1 (5 against 4) gives the second player 5, and hole 3 with the carry gives the
		// first 10, so the money row nets +5 and -5.
		assertEquals("$", Golf.text(s, 11, 0));
		assertEquals("5", Golf.text(s, 11, 1));
		assertEquals("-5", Golf.text(s, 11, 2));

		// Longest Drive: its row shows in the hole view, where the mark is set
		h = addLongestDrive();
		assertEquals("L.Drive", Golf.text(h, 10, 0));
		Golf.cell(h, 10, 2);
		Golf.keys("1");
		assertEquals("x", Golf.text(h, 10, 2));
		Golf.view("Sidegames");
		s = Phone.waitFor(SidegameScreen.class);
		// Row 6 is Longest Drive; the one mark set in column 2 counts as 1 there.
		assertEquals("1", Golf.text(s, 6, 2));

		// Cancel leaves the stake and the round as stored
		Golf.cell(s, 1, 0);
		Phone.command("Select");
		f = Phone.waitFor(PlayerSettingsForm.class);
		Golf.cell(f, 1, 1);
		Golf.keys("009");
		Phone.command("Cancel");
		Phone.waitFor(SidegameScreen.class);
		assertEquals(5, m.game.gameStakes[0]);
		assertEquals(date, m.game.roundDate);
	}

	@Test
	public void nassauNeedsTwoOrFourPlayers() {
		MScoreCard m = Phone.start();
		Golf.round(CLUB);
		Golf.view("Sidegames");
		Phone.waitFor(SidegameScreen.class);
		Phone.command("Add");
		Phone.waitForTitle("Add Sidegame");
		Phone.pick("Nassau");
		PlayerSettingsForm f = Phone.waitFor(PlayerSettingsForm.class);
		// Setting row 8 to no leaves a player count other than 2 or 4, so Save is refused.
		Golf.cell(f, 8, 1);
		Golf.keys("0");
		assertEquals("no", Golf.text(f, 8, 1));
		Phone.command("Save");
		assertEquals("In Nassau the number of players can be 2 or 4.", Phone.alert(null));
		Phone.waitFor(PlayerSettingsForm.class);
		// The form comes back on the same cell, so 1 sets row 8 to yes again.
		Golf.keys("1");
		Phone.command("Save");
		Phone.waitFor(SidegameScreen.class);
		assertTrue(m.game.hasStakes(1));
	}

	/** Adds Longest Drive on the side-games screen with its settings as they come, then opens the hole view, where its marks are set. */
	static HoleInfoScreen addLongestDrive() {
		Phone.command("Add");
		Phone.waitForTitle("Add Sidegame");
		Phone.pick("Longest Drive");
		Phone.waitFor(PlayerSettingsForm.class);
		Phone.command("Save");
		Phone.waitFor(SidegameScreen.class);
		Golf.view("Hole View");
		return Phone.waitFor(HoleInfoScreen.class);
	}

	@Test
	public void carriedLongestDriveGoesToTheNextWinOnlyAndRemoveIsStored() {
		MScoreCard m = Phone.start();
		Golf.course(CLUB, Golf.PARS);
		RoundSetupScreen setup = Golf.setup(CLUB, "Yellow");
		Golf.addPartner(setup, "Ashby Partner", "12.4", -1);
		Golf.addPartner(setup, "Ashby Springbok", "18", 5);
		Phone.command("Start Round");
		Phone.waitFor(HoleInfoScreen.class);
		Golf.view("Sidegames");
		Phone.waitFor(SidegameScreen.class);
		HoleInfoScreen h = addLongestDrive();
		// hole 1 carried, hole 2 won by the partner, hole 3 none, hole 4 won by me
		String marks = "c2-1";
		for (int i = 0; i < marks.length(); i++) {
			if (marks.charAt(i) != '-') {
				// A carry is key 3 in column 1; a win is key 1 in the winner's column.
				Golf.cell(h, 10, marks.charAt(i) == 'c' ? 1 : marks.charAt(i) - '0');
				Golf.keys(marks.charAt(i) == 'c' ? "3" : "1");
			}
			Phone.command("Next Hole");
		}
		Golf.view("Sidegames");
		SidegameScreen s = Phone.waitFor(SidegameScreen.class);
		// Hole 2 earns the partner 2 with hole 1's carry; hole 4 earns me only 1, as hole 3 had no
		// mark and carried nothing.
		assertEquals("1", Golf.text(s, 6, 1));
		assertEquals("2", Golf.text(s, 6, 2));
		assertEquals("0", Golf.text(s, 6, 3));

		// Remove is stored: the game stays removed when the round is reopened
		Golf.cell(s, 6, 0);
		Phone.command("Remove");
		// The record id finds the same round again in the Rounds list after Quit.
		Integer id = new Integer(m.game.recordId);
		Phone.command("Quit");
		Phone.alert(m.yesCommand);
		javax.microedition.lcdui.List l = (javax.microedition.lcdui.List) Phone.waitForTitle("Rounds");
		l.setSelectedIndex(m.chooseScreen.entries.indexOf(id), true);
		Phone.command("Show");
		Phone.waitFor(HoleInfoScreen.class);
		assertFalse(m.game.hasStakes(5));
	}
}
