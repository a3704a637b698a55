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
		assertEquals("yes", Golf.text(f, 2, 1));
		Golf.cell(f, 1, 1);
		Golf.keys("005");
		Phone.command("Save");
		Phone.waitFor(SidegameScreen.class);
		Golf.paint();
		assertEquals(5, g.gameStakes[0]);
		// the halved second hole carries over to the third
		assertEquals("10", Golf.text(s, 1, 1));
		assertEquals("5", Golf.text(s, 1, 2));
		assertEquals("$", Golf.text(s, 11, 0));
		assertEquals("5", Golf.text(s, 11, 1));
		assertEquals("-5", Golf.text(s, 11, 2));

		// Longest Drive: its row shows in the hole view, where the mark is set
		Phone.command("Add");
		Phone.waitForTitle("Add Sidegame");
		Phone.pick("Longest Drive");
		Phone.waitFor(PlayerSettingsForm.class);
		Phone.command("Save");
		Phone.waitFor(SidegameScreen.class);
		Golf.view("Hole View");
		h = Phone.waitFor(HoleInfoScreen.class);
		assertEquals("L.Drive", Golf.text(h, 10, 0));
		Golf.cell(h, 10, 2);
		Golf.keys("1");
		assertEquals("x", Golf.text(h, 10, 2));
		Golf.view("Sidegames");
		s = Phone.waitFor(SidegameScreen.class);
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
		Golf.cell(f, 8, 1);
		Golf.keys("0");
		assertEquals("no", Golf.text(f, 8, 1));
		Phone.command("Save");
		assertEquals("In Nassau the number of players can be 2 or 4.", Phone.alert(null));
		Phone.waitFor(PlayerSettingsForm.class);
		Golf.keys("1");
		Phone.command("Save");
		Phone.waitFor(SidegameScreen.class);
		assertTrue(m.game.hasStakes(1));
	}
}
