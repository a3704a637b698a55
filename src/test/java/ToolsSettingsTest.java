/*
 * Drives the emulated phone through the Tools, Settings, Help and About menus and checks what each
 * screen saves, shows or refuses. Settings are checked after a restart, so they must come back
 * from storage and not from memory. Tests that change stored settings or the club list first take
 * a copy and write it back in a finally block, so a failed assertion does not leave other tests
 * with changed data. The helpers settings and save open a settings entry and then leave it.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Jobs 16 Tools (Edit Club List), 17 Settings and 18 Help, About. */
public class ToolsSettingsTest {
	/**
	 * Starts the phone again on each call, so the Settings menu is always reached from the main
	 * menu; pass a null title for entries that do not open a titled form, such as Keyboard
	 * Configuration and Time Settings.
	 */
	static void settings(String entry, String title) {
		Phone.start();
		Phone.pick("Settings ");
		Phone.shownList();
		Phone.pick(entry);
		if (title != null) Phone.waitForTitle(title);
	}

	/**
	 * Waiting for a list confirms that the save worked and left the form; a refused save shows an
	 * alert instead.
	 */
	static void save() {
		Phone.command("Save");
		Phone.shownList();
	}

	@Test
	public void eachSettingSavedAndKeptAfterRestart() {
		MScoreCard m = Phone.start();
		// The arrays are cloned so the finally block can restore the old values even if the app
		// changes the arrays in place.
		byte[] options = (byte[]) m.displayOptions.clone();
		byte chunk = m.chunk, screen = m.defaultScreen, navigation = m.holeViewNavigation, lock = m.showLockMenu;
		int gps = m.GpsType, zone = m.timeZoneDiff, spacing = ScoreEntryCanvas.lineSpacing;
		String email = m.email;
		char[] mapping = (char[]) m.keyMapping.clone();
		try {
			settings("User Settings", "User Settings");
			// A ten-digit key is still refused; the key is then cleared, so the next save stores
			// only the new e-mail.
			Phone.type("License Key", "1234567890");
			Phone.command("Save");
			assertEquals("Invalid license key.", Phone.alert(null));
			Phone.type("E-mail", "kept@golf.example");
			Phone.type("License Key", "");
			save();

			settings("Internet Settings", "Internet Settings");
			((ChoiceGroup) ((Form) Phone.current()).get(0)).setSelectedIndex(0, chunk == 0);
			save();

			settings("User Interface Settings", "User Interface Settings");
			// Each of these choices is set to the opposite of its current 0/1 value; for example,
			// measure 0 (yards) becomes 1.
			Phone.choose("Measure", 1 - options[0]);
			Phone.choose("Default Screen", 1 - screen);
			Phone.choose("HoleView Navigation", 1 - navigation);
			((ChoiceGroup) Phone.item("Menu Commands")).setSelectedIndex(1, lock == 0);
			Phone.choose("Font", 3);
			Phone.type("Extra Row Height", "5");
			((ChoiceGroup) Phone.item("Visible Fields")).setSelectedIndex(1, options[6] == 0);
			save();

			settings("Keyboard Configuration", null);
			KeyboardSettingsScreen k = Phone.waitFor(KeyboardSettingsScreen.class);
			// The screen opens on row 3, which is the row for digit 0, so typing 'x' must show up
			// later as keyMapping[0].
			assertEquals("on the action of digit 0", 3, k.selectedRow);
			Phone.key('x');
			save();

			settings("GPS Settings", "GPS Settings");
			Phone.choose("GPS connection", 2);
			save();

			settings("Time Settings", null);
			List times = Phone.shownList();
			assertEquals(50, times.size());
			// Row 26 of the 50 half-hour steps is -12 h + 26 × 0.5 h = +1 h, which is stored as 10
			// tenths.
			times.setSelectedIndex(26, true);
			Phone.fire(List.SELECT_COMMAND);
			assertEquals("Settings", Phone.shownList().getTitle());

			// A restart reloads everything from storage, so the assertions below test what was
			// saved.
			m = Phone.restart();
			assertEquals("kept@golf.example", m.email);
			assertEquals(1 - chunk, m.chunk);
			assertEquals(1 - options[0], m.displayOptions[0]);
			assertEquals(1 - screen, m.defaultScreen);
			assertEquals(1 - navigation, m.holeViewNavigation);
			assertEquals(1 - lock, m.showLockMenu);
			assertEquals(3, m.fontSize);
			assertEquals(5, ScoreEntryCanvas.lineSpacing);
			assertEquals("Putts shown", 1 - options[6], m.displayOptions[6]);
			assertEquals('x', m.keyMapping[0]);
			assertEquals("Bluetooth", 2, m.GpsType);
			assertEquals("half-hour steps from -12 h, in tenths of an hour", 10, m.timeZoneDiff);
			// The reopened form must also show the saved font and row height.
			settings("User Interface Settings", "User Interface Settings");
			assertEquals(3, ((ChoiceGroup) Phone.item("Font")).getSelectedIndex());
			assertEquals("5", ((TextField) Phone.item("Extra Row Height")).getString());
		} finally {
			// Writes every saved field back to its old value and calls saveSettings, so later
			// tests start from the same stored settings.
			m = Phone.midlet();
			m.displayOptions = options;
			m.fontSize = options[1];
			ScoreEntryCanvas.lineSpacing = spacing;
			m.chunk = chunk;
			m.defaultScreen = screen;
			m.holeViewNavigation = navigation;
			m.showLockMenu = lock;
			m.GpsType = gps;
			m.timeZoneDiff = zone;
			m.keyMapping = mapping;
			m.email = email;
			m.saveSettings();
		}
	}

	/** The licence check stays in force: a key of another length or with letters is refused too, and the trial stays. */
	@Test
	public void malformedLicenceKeysRefused() {
		settings("User Settings", "User Settings");
		String[] keys = {"12345", "12345abcde"};
		for (int i = 0; i < keys.length; i++) {
			Phone.type("License Key", keys[i]);
			Phone.command("Save");
			assertEquals("Invalid license key.", Phone.alert(null));
		}
		Phone.command("Cancel");
		Phone.shownList();
		// Version 0 with an empty key means the trial is still in force.
		assertEquals("trial", 0, Phone.midlet().version);
		assertEquals("", Phone.midlet().key);
	}

	@Test
	public void clubListChosenSavedAndKeptAfterRestart() throws Exception {
		Phone.start();
		// Keeps only the first record of the clubs store, or null if the store is empty, so it can
		// be put back later.
		RecordStore rs = RecordStore.openRecordStore("clubs", true);
		RecordEnumeration re = rs.enumerateRecords(null, null, false);
		int id = re.hasNextElement() ? re.nextRecordId() : -1;
		byte[] before = id < 0 ? null : rs.getRecord(id);
		// Club 17 is the Iron 3, as the assertion on its number shows; the test flips its
		// selection.
		boolean iron3 = ClubRepository.getInstance().getClub(17).selected;
		try {
			Phone.pick("Tools ");
			Phone.shownList();
			Phone.pick("Edit Club List");
			Phone.waitForTitle("Club List");
			ChoiceGroup irons = (ChoiceGroup) Phone.item("Irons");
			assertTrue(irons.getString(2).endsWith("Iron 3"));
			irons.setSelectedIndex(2, !iron3);
			save();
			assertEquals("Tools", Phone.current().getTitle());
			ClubRepository running = ClubRepository.getInstance();
			// The last value in option row 4 must still point to the Putter after the edit.
			int[] choices = ScoreEntryCanvas.optionValues[4];
			assertEquals("the hole view keeps its Putter", "Putter", running.getClub(choices[choices.length - 1]).value);

			Phone.restart();
			// A new repository reads the stored list, while the singleton keeps what is in memory.
			ClubRepository stored = new ClubRepository();
			assertEquals("one Putter", running.clubCount, stored.clubCount);
			assertEquals("iron 3 chosen as saved", !iron3, stored.getClub(17).selected);
			assertEquals("still an iron", 3, stored.getClub(17).number);
			assertEquals("putter added back", "Putter", stored.getClub(stored.clubCount).value);
		} finally {
			// Empties the store and adds back the kept record, then clears the private singleton
			// by reflection, so getInstance reloads the restored list.
			rs = RecordStore.openRecordStore("clubs", true);
			re = rs.enumerateRecords(null, null, false);
			while (re.hasNextElement()) rs.deleteRecord(re.nextRecordId());
			if (before != null) rs.addRecord(before, 0, before.length);
			rs.closeRecordStore();
			Field f = ClubRepository.class.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
			ClubRepository.getInstance();
		}
	}

	@Test
	public void aboutAndHelp() throws Exception {
		// The About text prints this property as the Location API version, so it is set when
		// missing to make the "1.0" line predictable.
		if (System.getProperty("microedition.location.version") == null)
			System.setProperty("microedition.location.version", "1.0");
		Phone.start();
		// The number of round records read here must match the "Rounds: N (" line in About.
		RecordStore rounds = RecordStore.openRecordStore("rounds", true);
		int count = rounds.getNumRecords();
		rounds.closeRecordStore();
		Phone.pick("About ");
		String about = ((StringItem) ((Form) Phone.waitForTitle("About")).get(0)).getText();
		assertTrue(about, about.startsWith("mScorecard 6.0\n"));
		assertTrue(about, about.indexOf("\nPhone: MicroEmulator") > 0);
		assertTrue(about, about.indexOf("\nLocation API: 1.0\nBluetooth API: yes\n") > 0);
		assertTrue(about, about.indexOf("\nRounds: " + count + " (") > 0);
		Phone.command("Back");
		// Back goes to the main menu with About still selected.
		assertEquals("About ", Phone.shownList().getString(Phone.shownList().getSelectedIndex()));

		Phone.pick("Help ");
		Form help = (Form) Phone.waitForTitle("Help");
		assertTrue(((StringItem) help.get(0)).getText().startsWith("INTRODUCTION\n"));
		assertEquals(4, help.size());
		Phone.command("Back");
		assertEquals("mScorecard", Phone.shownList().getTitle());
	}
}
