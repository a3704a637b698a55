/*
 * Drives the Players screens through the Phone helper the way a user would, then reads stored
 * records back through new Player and new Course objects to check what was saved. The helpers
 * players, commandOn and listed all work on whatever list is currently shown, so a test must bring
 * a list up before it calls them. The tests cover creating, editing and deleting a player. They
 * also cover the refusals for a missing short name, a duplicate name, the user's own profile and a
 * player who still has rounds, and a course that a stored round still refers to.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Job 2, Players: new, edit, delete, and what the program refuses. */
public class PlayersTest {
	/**
	 * Starts the program afresh on each call, so earlier screens from the same test are dropped;
	 * the menu label is matched exactly as given, trailing space included.
	 */
	static List players() {
		Phone.start();
		Phone.pick("Players ");
		return Phone.shownList();
	}

	/** Selects the entry starting with the text, then gives the command from the Menu, as a user does. */
	static void commandOn(String entry, String command) {
		List l = Phone.shownList();
		// Every matching row is selected in turn, so the last entry that starts with the text
		// wins; if none matches, the old selection stays and the assertion below fails with the
		// entry text as its message.
		for (int i = 0; i < l.size(); i++) if (l.getString(i).startsWith(entry)) l.setSelectedIndex(i, true);
		assertTrue(entry, l.getString(l.getSelectedIndex()).startsWith(entry));
		Phone.menu(command);
	}

	static boolean listed(String name) {
		List l = Phone.shownList();
		// Uses exact equality, unlike the prefix match in commandOn, so a row shown with a suffix
		// such as "(you)" must be given in full.
		for (int i = 0; i < l.size(); i++) if (l.getString(i).equals(name)) return true;
		return false;
	}

	@Test
	public void newEditAndDeletePlayer() {
		players();
		Phone.command("New");
		Phone.waitForTitle("Edit Player");
		Phone.type("Short Name", "PT");
		Phone.type("Name", "Pat Testplayer");
		Phone.type("Hcp", "12.4");
		Phone.choose("Sex", 1);
		Phone.choose("HCP System", 3);
		Phone.type("Home Club", "Ashby");
		Phone.type("Member Number", "77");
		Phone.command("Save");
		List l = Phone.shownList();
		assertEquals("Pat Testplayer", l.getString(l.getSelectedIndex()));
		Player p = new Player("Pat Testplayer", Phone.midlet());
		assertEquals("PT", p.shortName);
		// The handicap is stored in tenths: "12.4" typed gives 124, and the "8" typed later gives
		// 80.
		assertEquals(124, p.handicap);
		// The stored code for a choice need not equal its index on the form: Sex index 1 is stored
		// as 0, and HCP System index 3 as 1.
		assertEquals("female", 0, p.sex);
		assertEquals("Europe", 1, p.hcpSystem);
		assertEquals("Ashby", p.homeClub);
		assertEquals("77", p.memberNumber);

		Phone.pick("Pat Testplayer");
		Phone.waitForTitle("Edit Player");
		// Reopening the form turns the stored tenths back into decimal text, and each choice back
		// into the index that was picked.
		assertEquals("12.4", ((TextField) Phone.item("Hcp")).getString());
		assertEquals(1, ((ChoiceGroup) Phone.item("Sex")).getSelectedIndex());
		assertEquals(3, ((ChoiceGroup) Phone.item("HCP System")).getSelectedIndex());
		Phone.type("Hcp", "8");
		Phone.command("Save");
		Phone.shownList();
		p = new Player("Pat Testplayer", Phone.midlet());
		// Reading the same name again finds the edited record, with the new handicap and the short
		// name unchanged.
		assertEquals("edited in place", 80, p.handicap);
		assertEquals("PT", p.shortName);

		commandOn("Pat Testplayer", "Delete");
		// The confirmation text is checked and then answered with the midlet's yesCommand before
		// the list is shown again.
		assertEquals("Are you sure you want to delete Pat Testplayer?", Phone.alert(Phone.midlet().yesCommand));
		Phone.shownList();
		assertFalse(listed("Pat Testplayer"));
	}

	@Test
	public void shortNameRequiredNoDuplicateNameOwnProfileKept() {
		players();
		Phone.command("New");
		Phone.waitForTitle("Edit Player");
		Phone.type("Name", "Nobody Short");
		Phone.command("Save");
		// Only the name is typed, so Save is refused and the form stays open to take the short
		// name next.
		assertEquals("Please fill all the required fields marked by *.", Phone.alert(null));
		Phone.type("Short Name", "MS");
		Phone.type("Name", "MY SELF");
		Phone.command("Save");
		// The name differs only in letter case from the user's own profile, and the save is still
		// refused as a duplicate.
		assertEquals("Player with the same name already exists.", Phone.alert(null));
		Phone.waitForTitle("Edit Player");
		Phone.command("Cancel");
		Phone.shownList();
		// Cancel after both refusals stores neither name.
		assertFalse(listed("MY SELF"));
		assertFalse(listed("Nobody Short"));

		commandOn("My Self (you)", "Delete");
		assertEquals("Your own player profile cannot be deleted.", Phone.alert(null));
		assertTrue(listed("My Self (you)"));
	}

	/** A player asked for by a name that is not stored takes no stored player's fields, so the match check lets it be saved. */
	@Test
	public void nameNotStoredGivesANewPlayer() {
		MScoreCard m = Phone.start();
		Player p = new Player("Nobody Stored", m);
		// No stored player has this name, so the constructor leaves the name unset.
		assertNull(p.name);
		p.name = "Nobody Stored";
		p.shortName = "NS";
		assertFalse(p.claimMatch(false));
	}

	/** A stored round keeps its player (deletion refused) and its course (only hidden from the list). */
	@Test
	public void roundKeepsItsPlayerAndCourse() {
		MScoreCard m = Phone.start();
		// A player built with a null name starts blank; after save it is read back by name so the
		// round holds the stored player.
		Player p = new Player(null, m);
		p.name = "Rory Withrounds";
		p.shortName = "RW";
		p.save();
		p = new Player(p.name, m);
		// Key 0 starts a new course; c.courseKey is read after save to look the course up again.
		Course c = new Course(m, 0);
		c.name = "Rounds Kept Golf";
		c.save();
		GameRound g = new GameRound(m);
		g.courseData = c;
		g.players[0] = p;
		g.playerCount = 1;
		g.save(true, false);
		try {
			players();
			commandOn("Rory Withrounds", "Delete");
			// The first alert is the delete confirmation; answering yes brings up the refusal
			// checked on the next line.
			Phone.alert(m.yesCommand);
			assertEquals("Cannot delete the player because it has rounds.", Phone.alert(null));
			assertTrue(listed("Rory Withrounds"));

			Phone.mainMenu();
			Phone.pick("Courses ");
			Phone.shownList();
			Phone.pick("Rounds Kept Golf");
			CourseScreen cs = Phone.waitFor(CourseScreen.class);
			// Row 13 of the course screen is set directly before Select, and the yes answer takes
			// the course off the list.
			cs.selectedRow = 13;
			Phone.command("Select");
			Phone.alert(m.yesCommand);
			assertFalse(listed("Rounds Kept Golf"));
			// A fresh Course loaded by key still has the name, so the round's course record stays
			// behind.
			assertEquals("still stored for the round", "Rounds Kept Golf", new Course(m, c.courseKey).name);
		} finally {
			// The round goes first, since the player cannot be deleted while it has rounds, as
			// shown above; the course is then handed to saveOrDelete on a freshly loaded copy.
			GameRound.deleteRecord(g.recordId);
			assertTrue(p.delete());
			new Course(m, c.courseKey).saveOrDelete();
		}
	}
}
