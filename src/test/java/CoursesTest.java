/*
 * Drives the course screens through Phone the way a user would, then checks what the program
 * stored. The first test makes a course in the Edit Course form and fills its holes and a tee. It
 * restarts the MIDlet so the values are read back from the record store, then deletes the course.
 * The second test writes a newline-separated record straight into the "courses" store and checks
 * the tee ratings read from it. The third stores a nine-hole course through Course.save and checks
 * the hole hcp checks on Save. All tests share the one MIDlet that Phone.start launches per JVM.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 3, Courses: new course, course screen, edit course, holes and tees, kept after a restart, delete. */
public class CoursesTest {
	/**
	 * Phone.key takes an int, so each char widens to its own code, which for a digit is that
	 * keypad key ('4' is 52).
	 */
	static void keys(String s) {
		for (int i = 0; i < s.length(); i++) Phone.key(s.charAt(i));
	}

	static void down(int n) {
		for (int i = 0; i < n; i++) Phone.press(Canvas.DOWN);
	}

	/** Courses > the course: its course screen. */
	static CourseScreen open(String entry) {
		// start leaves the main menu showing, and shownList waits until the Courses list is the
		// current chooseScreen. Without that wait, pick's waitFor(List.class) could match the main
		// menu list that is still on screen.
		Phone.start();
		Phone.pick("Courses ");
		Phone.shownList();
		Phone.pick(entry);
		return Phone.waitFor(CourseScreen.class);
	}

	/**
	 * Column comes before row here: onCellAction(col, row, 0) sets cellText to what the canvas
	 * would show in that cell.
	 */
	static String cell(ScoreEntryCanvas c, int col, int row) {
		c.onCellAction(col, row, 0);
		return c.cellText;
	}

	/** A course stored by the program's own code, as a download or an earlier session leaves it. */
	static Course stored(String club, int holes) {
		// Only pars[0] is set and holeCount decides how many holes the course has. Callers reopen
		// the course later by c.courseKey.
		Course c = new Course(Phone.start(), 0);
		c.name = club;
		c.holeCount = (byte) holes;
		c.currentVersion.pars[0] = 4;
		c.save();
		return c;
	}

	@Test
	public void newCourseEditedKeptAfterRestartAndDeleted() {
		Phone.start();
		Phone.pick("Courses ");
		Phone.shownList();
		Phone.pick("<New Course>");
		Phone.waitForTitle("Edit Course");
		Phone.command("Save");
		// Save on the empty form only raises the required-fields alert; alert(null) dismisses it
		// with the alert's own OK.
		assertEquals("Please fill all the required fields marked by *.", Phone.alert(null));
		Phone.type("Club name", "Lindrick Test Club");
		Phone.type("Course name", "North");
		Phone.type("Country", "England");
		Phone.type("State", "YK");
		Phone.type("City", "Worksop");
		Phone.type("Zip", "S81");
		Phone.type("Address", "1 Links Lane");
		Phone.type("Website", "lindrick.example");
		Phone.type("Phone", "0123");
		Phone.type("Email", "club@lindrick.example");
		// Index 0 of Yardages is what the check after the restart reads as units 1 ("meters").
		Phone.choose("Yardages", 0);
		Phone.command("Save");
		CourseScreen cs = Phone.waitFor(CourseScreen.class);
		assertEquals("Lindrick Test Club (North)", cell(cs, 0, 0));
		assertEquals("YK, England", cell(cs, 0, 3));

		// From the top row, two DOWNs reach Edit Course. Num Holes index 1 is read back as
		// holeCount 9, and after Save the selection stays on that row (checked below).
		down(2);
		Phone.press(Canvas.FIRE);
		Phone.waitForTitle("Edit Course");
		Phone.choose("Num Holes", 1);
		Phone.command("Save");
		Phone.waitFor(CourseScreen.class);
		assertEquals("Edit Course", cell(cs, 0, cs.selectedRow));

		down(1);
		Phone.press(Canvas.FIRE);
		Phone.waitFor(CourseEditForm2.class);
		// Each digit fills the selected hole's cell and moves one row down. So three UPs return to
		// hole 1, and each RIGHT steps to the next column: par, hcp, ladies par, ladies hcp. The
		// values of hole 1 come back after the restart as 4, 7, 5 and 9.
		keys("435");
		for (int i = 0; i < 3; i++) Phone.press(Canvas.UP);
		Phone.press(Canvas.RIGHT);
		keys("725");
		for (int i = 0; i < 3; i++) Phone.press(Canvas.UP);
		Phone.press(Canvas.RIGHT);
		keys("5");
		Phone.press(Canvas.UP);
		Phone.press(Canvas.RIGHT);
		keys("9");
		Phone.command("Save");
		Phone.waitFor(CourseScreen.class);

		down(1);
		Phone.press(Canvas.FIRE);
		Phone.waitFor(TeeEditScreen.class);
		Phone.press(Canvas.FIRE);
		Phone.waitForTitle("Tee1 Settings");
		Phone.type("Tee Name", "Champ");
		Phone.choose("Tee Color", 5);
		// okCommand is fired directly because Phone.command can only find commands by label.
		Phone.fire(Phone.midlet().okCommand);
		Phone.waitFor(TeeEditScreen.class);
		down(1);
		// The fifteen digits are read back as five three-digit values: slope 125, CR 725, ladies
		// slope 118, ladies CR 701, and the first hole's length 345.
		keys("125725118701345");
		Phone.command("Save");
		Phone.waitFor(CourseScreen.class);

		// restart keeps the record stores, so every check below reads the course as it was saved,
		// not the objects the screens edited.
		Phone.restart();
		cs = open("Lindrick Test Club (North)");
		Course c = cs.course;
		assertEquals("Lindrick Test Club|North|England|YK|Worksop|S81|1 Links Lane|lindrick.example|0123|club@lindrick.example",
			c.name + "|" + c.subtitle + "|" + c.country + "|" + c.state + "|" + c.city + "|" + c.zip + "|" + c.address + "|" + c.website + "|" + c.phone + "|" + c.email);
		assertEquals("meters", 1, c.units);
		assertEquals(9, c.holeCount);
		CourseVersion v = c.currentVersion;
		assertEquals("pars", "435", "" + v.pars[0] + v.pars[1] + v.pars[2]);
		assertEquals("hcps", "725", "" + v.hcps[0] + v.hcps[1] + v.hcps[2]);
		assertEquals("ladies par, hcp of hole 1", "59", "" + v.ladiesPars[0] + v.ladiesHcps[0]);
		assertEquals("Champ", c.tees[0].name);
		// The tee stores the value behind index 5 of Tee Color, not the index itself.
		assertEquals(TeeEditScreen.teeColorValues[5], c.tees[0].color);
		ScoreRecord r = c.currentRecord;
		assertEquals("slope, CR, ladies slope, ladies CR", "125 725 118 701", r.slopes[0] + " " + r.ratings[0] + " " + r.ladiesSlopes[0] + " " + r.ladiesRatings[0]);
		assertEquals(345, c.tees[0].holeLengths[0]);

		down(5);
		assertEquals("Delete Course", cell(cs, 0, cs.selectedRow));
		// Yes on the delete alert returns to the Courses list; shownList waits for that list
		// before the check that no entry still starts with the club name.
		Phone.press(Canvas.FIRE);
		assertEquals("Are you sure you want to delete Lindrick Test Club (North)?", Phone.alert(Phone.midlet().yesCommand));
		List l = Phone.shownList();
		for (int i = 0; i < l.size(); i++) assertFalse(l.getString(i).startsWith("Lindrick Test Club"));
	}

	@Test
	public void courseStoredBeforeVersion550KeepsItsRatings() throws Exception {
		// One value per line: a header, then four tees of six lines each, then eighteen holes of
		// six lines each. The check reads the fourth tee's 113, 701, 120 and 722 back as slope,
		// CR, ladies slope and ladies CR.
		StringBuffer b = new StringBuffer("0\nOld Format Test Club\n55055\nEngland\n\nAshby\n\n0\n");
		for (int i = 0; i < 4; i++) b.append("113\n701\n120\n722\nTee").append(i).append("\n1\n");
		for (int i = 0; i < 18; i++) b.append("4\n0\n300\n300\n300\n300\n");
		byte[] data = b.toString().getBytes();
		Phone.start();
		// The record bypasses Course.save, so opening the course must parse this exact layout.
		RecordStore rs = RecordStore.openRecordStore("courses", true);
		rs.addRecord(data, 0, data.length);
		rs.closeRecordStore();
		CourseScreen cs = open("Old Format Test Club");
		ScoreRecord r = cs.course.currentRecord;
		assertEquals("slope, CR, ladies slope, ladies CR", "113 701 120 722", r.slopes[3] + " " + r.ratings[3] + " " + r.ladiesSlopes[3] + " " + r.ladiesRatings[3]);
		cs.course.saveOrDelete();
	}

	@Test
	public void holeHandicapsUniqueAndWithinNineOnNineHoles() {
		Course c = stored("Nine Hcp Test Club", 9);
		try {
			open("Nine Hcp Test Club");
			down(3);
			Phone.press(Canvas.FIRE);
			CourseEditForm2 h = Phone.waitFor(CourseEditForm2.class);
			Phone.press(Canvas.RIGHT);
			// Both digits land as hcp 5, on holes 1 and 2, so Save rejects them as a duplicate.
			keys("55");
			Phone.command("Save");
			assertEquals("Error: Hcp value 5 is entered multiple times.", Phone.alert(null));
			Phone.press(Canvas.UP);
			keys("12");
			Phone.command("Save");
			// The value retyped on hole 2 falls outside the 1-9 range that the alert gives for
			// nine holes.
			assertEquals("Error: Hcp values should be in a range of 1-9 for nine-hole courses", Phone.alert(null));
			Phone.press(Canvas.UP);
			keys("4");
			Phone.press(Canvas.UP);
			Phone.press(Canvas.UP);
			Phone.press(Canvas.RIGHT);
			Phone.press(Canvas.RIGHT);
			keys("5");
			// A ladies hcp equal to the men's shows as "=" and is stored as 0, as the check on
			// ladiesHcps[0] shows.
			assertEquals("ladies hcp equal to the men's shows as", "=", cell(h, 4, 1));
			Phone.command("Save");
			Phone.waitFor(CourseScreen.class);
			// A new Course built from courseKey reads the store, not the copy the screen holds.
			CourseVersion v = new Course(Phone.midlet(), c.courseKey).currentVersion;
			assertEquals("54", "" + v.hcps[0] + v.hcps[1]);
			assertEquals(0, v.ladiesHcps[0]);

			// The selection is still on the Edit Holes row, so FIRE opens the hole grid again.
			Phone.press(Canvas.FIRE); // Edit Holes again: only hole 1's hcp cleared
			Phone.waitFor(CourseEditForm2.class);
			Phone.press(Canvas.RIGHT);
			keys("0");
			Phone.command("Save");
			Phone.waitFor(CourseScreen.class);
			v = new Course(Phone.midlet(), c.courseKey).currentVersion;
			assertEquals("04", "" + v.hcps[0] + v.hcps[1]);
		} finally {
			// This runs even when an assertion fails, because later tests run in the same MIDlet
			// and record stores.
			new Course(Phone.midlet(), c.courseKey).saveOrDelete();
		}
	}
}
