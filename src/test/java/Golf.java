import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/** Helpers of the round tests: a course of one's own and a round on it, made through the program's screens. */
class Golf {
	static final String PARS = "443544354453445344";

	/** Makes the course (Courses > <New Course>, then Edit Holes: one par digit per hole) unless it is stored already. */
	static void course(String club, String pars) {
		Phone.mainMenu();
		Phone.pick("Courses ");
		List l = (List) Phone.waitForTitle("Courses");
		// The round tests share one JVM's record stores, so the course is made only once.
		for (int i = 0; i < l.size(); i++) if (l.getString(i).equals(club)) return;
		Phone.pick("<New Course>");
		Phone.waitForTitle("Edit Course");
		Phone.type("Club name", club);
		Phone.command("Save");
		CourseScreen cs = Phone.waitFor(CourseScreen.class);
		// The row that Select opens Edit Holes from, set directly rather than moved to with the
		// arrow keys.
		cs.selectedRow = 11;
		Phone.command("Select");
		CourseEditForm2 f = Phone.waitFor(CourseEditForm2.class);
		for (int i = 0; i < pars.length(); i++) {
			// The arguments are row then column, the reverse of CoursesTest.cell: row i+1 of
			// column 1 is hole i's par.
			cell(f, i + 1, 1);
			Phone.key(pars.charAt(i));
		}
		Phone.command("Save");
		Phone.waitFor(CourseScreen.class);
	}

	/** New Round on the course with the given tee for yourself: leaves the setup screen. */
	static RoundSetupScreen setup(String club, String tee) {
		Phone.mainMenu();
		Phone.pick("New Round ");
		Phone.waitForTitle("Select Course");
		Phone.pick(club);
		Phone.waitForTitle("");
		Phone.pick(tee);
		return Phone.waitFor(RoundSetupScreen.class);
	}

	/** Puts the cursor of a canvas on a cell, as the arrow keys do. */
	static void cell(ScoreEntryCanvas c, int row, int col) {
		c.selectedRow = row;
		c.selectedCol = col;
	}

	/** Types digits on the current canvas's keypad. */
	static void keys(String digits) {
		for (int i = 0; i < digits.length(); i++) Phone.key(digits.charAt(i));
	}

	/** Adds a player on the setup screen's first "Add Player" row: picks him from Players, made there with <New Player> first if need be. */
	static void addPartner(RoundSetupScreen s, String name, String hcp, int hcpSystem) {
		// The first "Add Player" row lies three rows below the last player.
		cell(s, Phone.midlet().game.playerCount + 3, 1);
		Phone.command("Select");
		List l = (List) Phone.waitForTitle("Player " + (Phone.midlet().game.playerCount + 1));
		boolean known = false;
		for (int i = 0; i < l.size(); i++) known |= l.getString(i).equals(name);
		if (!known) {
			Phone.pick("<New Player>");
			Phone.waitForTitle("Edit Player");
			// Short name from initials: "Ashby Partner" gives "AP". A name without a space gives
			// its first letter twice.
			Phone.type("Short Name", name.substring(0, 1) + name.charAt(name.indexOf(' ') + 1));
			Phone.type("Name", name);
			Phone.type("Hcp", hcp);
			// -1 keeps the form's own HCP System choice.
			if (hcpSystem >= 0) Phone.choose("HCP System", hcpSystem);
			Phone.command("Save");
			// Back on the player list, which has the same title as before.
			l = (List) Phone.waitForTitle(l.getTitle());
		}
		Phone.pick(name);
		Phone.waitFor(RoundSetupScreen.class);
	}

	/** Settings > User Interface Settings: one choice (e.g. "Default Screen", 0 hole view, 1 scorecard), saved. */
	static void uiSetting(String label, int index) {
		Phone.mainMenu();
		Phone.pick("Settings ");
		Phone.waitForTitle("Settings");
		Phone.pick("User Interface Settings");
		Phone.waitForTitle("User Interface Settings");
		Phone.choose(label, index);
		Phone.command("Save");
		Phone.waitForTitle("Settings");
	}

	/** A round on the course with yourself (Yellow) and a partner (hcp 12.4, America), opened in the hole view. */
	static HoleInfoScreen round(String club) {
		course(club, PARS);
		RoundSetupScreen s = setup(club, "Yellow");
		addPartner(s, "Ashby Partner", "12.4", -1);
		Phone.command("Start Round");
		return Phone.waitFor(HoleInfoScreen.class);
	}

	/** Draws the current canvas as the phone's screen does (headless mode never paints it). */
	static ScoreEntryCanvas paint() {
		ScoreEntryCanvas c = Phone.waitFor(ScoreEntryCanvas.class);
		// tap and touch read currentGroup, overflowIndex, pageCount and the cell sizes only after
		// this paint.
		Phone.serially(() -> Phone.call(c, Canvas.class, "paint", Image.createImage(c.getWidth(), c.getHeight()).getGraphics()));
		return c;
	}

	/** The text the canvas shows in a cell. */
	static String text(ScoreEntryCanvas c, int row, int col) {
		String[] text = {null};
		Phone.serially(() -> {
			// Cleared first so the text comes from this cell's action alone.
			Phone.call(c, ScoreEntryCanvas.class, "resetCellState");
			Phone.call(c, ScoreEntryCanvas.class, "onCellAction", col, row, 0);
			text[0] = c.cellText;
		});
		return text[0];
	}

	static int field(Object o, String name) {
		try {
			java.lang.reflect.Field f = ScoreEntryCanvas.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.getInt(o);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Taps an option of the touch option area below the table, for the selected cell (".." turns the page). */
	static void tap(String label) {
		ScoreEntryCanvas c = paint();
		String[] labels = ScoreEntryCanvas.optionLabels[field(c, "currentGroup")];
		// The loop runs past the array if the group has no such label.
		int k = 0;
		while (!labels[k].equals(label)) k++;
		int over = field(c, "overflowIndex");
		if (over >= 0 && k >= over) {
			touch(c, over);
			paint();
			// Options at or past overflowIndex are on the next page once ".." is touched. For
			// example, with pageCount 4 and overflowIndex 3, option 5 becomes cell 2.
			k = k - field(c, "pageCount") + 1;
		}
		touch(c, k);
	}

	private static void touch(ScoreEntryCanvas c, int cell) {
		int pages = field(c, "pageCount"), w = field(c, "sideCellWidth"), h = field(c, "sideCellHeight");
		// The option area fills the bottom two rows of height h, and each row holds pageCount
		// cells. For example, with pageCount 4, w 30, h 20 and height 300, cell 5 is touched at x
		// 45, y 290.
		int x = cell % pages * w + w / 2, y = c.getHeight() - 2 * h + cell / pages * h + h / 2;
		Phone.serially(() -> Phone.call(c, ScoreEntryCanvas.class, "pointerPressed", x, y));
		Phone.serially(() -> Phone.call(c, ScoreEntryCanvas.class, "pointerReleased", x, y));
	}

	/** Taps the title bar and picks an entry of its menu (the views other than the current one). */
	static void view(String item) {
		ScoreEntryCanvas c = paint();
		Phone.serially(() -> Phone.call(c, ScoreEntryCanvas.class, "pointerPressed", c.getWidth() / 2, 5));
		Phone.serially(() -> Phone.call(c, ScoreEntryCanvas.class, "pointerReleased", c.getWidth() / 2, 5));
		String[] items = {"Hole View", "GPS View", "Statistics", "Scorecard", "Sidegames"};
		// Presses DOWN once for each other view before the target, then once more below to land on
		// it.
		for (int i = 0; !items[i].equals(item); i++) if (!items[i].equalsIgnoreCase(c.title)) Phone.press(Canvas.DOWN);
		Phone.press(Canvas.DOWN);
		Phone.press(Canvas.FIRE);
	}
}
