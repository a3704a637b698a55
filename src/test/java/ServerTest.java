/*
 * Runs the server-backed features against a local WebServer, with the standard http.proxyHost and
 * http.proxyPort properties routing the program's HTTP requests to it. Each test first sets the
 * account with the account helper and then drives the screens. Where another phone's data is
 * needed, post sends it straight to the server in the same line-based format, using blocks built
 * by course and rep. The alert helper polls, because server replies arrive after the triggering
 * command returns. The proxy properties and the server are shared by every test in the class and
 * are set up once and torn down once.
 */
import static org.junit.Assert.*;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Scanner;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.WebServer;

/** The server jobs (JOBS.md 12-16) against the web-server stand-in, which the proxy setting points the program's URL at. */
public class ServerTest {
	/**
	 * One server is shared by every test in the class, so rounds and courses posted by one test
	 * stay on it for the later ones.
	 */
	static WebServer server;

	@BeforeClass
	public static void startServer() {
		// The port is read back with port() wherever it is needed, rather than being fixed.
		server = WebServer.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		// These are standard Java networking properties; HttpURLConnection then sends requests for
		// any host to the local server.
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
		// Both properties are cleared afterwards so that other test classes connect without the
		// proxy.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** Settings > User Settings: e-mail and password, licence key left empty. */
	static void account(String email, String password) {
		// Restarts the program before editing settings and ends on the main menu, ready for the
		// next navigation.
		Phone.start();
		Phone.pick("Settings");
		Phone.waitForTitle("Settings");
		Phone.pick("User Settings");
		Phone.waitForTitle("User Settings");
		Phone.type("E-mail", email);
		Phone.type("Password", password);
		Phone.command("Save");
		Phone.waitForTitle("Settings");
		Phone.mainMenu();
	}

	/** Settings > Internet Settings > Chunk Data. */
	static void chunk(boolean on) {
		Phone.mainMenu();
		Phone.pick("Settings");
		Phone.waitForTitle("Settings");
		Phone.pick("Internet Settings");
		((ChoiceGroup) ((Form) Phone.waitForTitle("Internet Settings")).get(0)).setSelectedIndex(0, on);
		Phone.command("Save");
		Phone.waitForTitle("Settings");
		assertEquals(on ? 1 : 0, Phone.midlet().chunk);
	}

	static void alert(String text) {
		// Polls up to 200 times with 50 ms sleeps, about ten seconds, matching on a prefix;
		// String.valueOf turns a null alert text into "null" so startsWith never throws.
		for (int i = 0; i < 200; i++) {
			Displayable d = Phone.current();
			if (d instanceof Alert && String.valueOf(((Alert) d).getString()).startsWith(text)) return;
			Phone.sleep(50);
		}
		Displayable d = Phone.current();
		// On timeout, the failure names the screen shown and, for an alert, its text.
		throw new AssertionError("no alert '" + text + "' but " + Phone.describe(d) + (d instanceof Alert ? ": " + ((Alert) d).getString() : ""));
	}

	/** Selects the list entry starting with the text without firing it, then fires the command. */
	static void commandOn(String entry, String command) {
		// Works like the Players test helper, but fires the command with Phone.command instead of
		// going through the Menu.
		List l = Phone.shownList();
		for (int i = 0; i < l.size(); i++)
			if (l.getString(i).startsWith(entry)) l.setSelectedIndex(i, true);
		assertTrue(entry, l.getString(l.getSelectedIndex()).startsWith(entry));
		Phone.command(command);
	}

	static void openList(String menu) {
		Phone.start();
		Phone.pick(menu);
		Phone.shownList();
	}

	/** Rounds > Download (a command once rounds are stored, else the list entry). */
	static void downloadRounds() {
		openList("Rounds");
		// The last row is checked because the Download entry or command position depends on
		// whether rounds are stored.
		if (Phone.shownList().getString(Phone.shownList().size() - 1).startsWith("<Download>")) Phone.pick("<Download>");
		else Phone.command("Download");
	}

	static String rep(int n, String s) {
		StringBuilder b = new StringBuilder();
		while (n-- > 0) b.append(s);
		return b.toString();
	}

	/** A course block as Course.writeFields writes it: one set of tee ratings, one of hole values, h GPS points. */
	static String course(String club, String name, long key, int h) {
		// The last part writes h as a count line followed by h copies of a seven-line GPS point,
		// so h = 0 writes only the count.
		return "0\n" + club + "\n" + name + "\n0\n" + key + "\n0\n0\nEngland\n\nAshby\n" + rep(5, "\n") + "0\n1\n18\n"
				+ rep(4, "White\n1\n" + rep(18, "300\n")) + "\n1\n" + rep(18, "0\n") + "1\n" + rep(22, "0\n")
				+ "1\n0\n0\n" + rep(18, "4\n0\n0\n0\n") + h + "\n" + rep(h, "1\n1\n0\n2\n52.7512\n-1.4712\n0\n");
	}

	/** A request as another phone sends it: session header, credentials (password "pw"), extra lines. */
	static String post(String script, String email, String extra) throws Exception {
		// Connects straight to the server's loopback port with the script name in the path, not
		// through the program.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/golfrounds/m/" + script).openConnection();
		c.setDoOutput(true);
		try (OutputStream os = c.getOutputStream()) {
			// System.nanoTime makes each request's session line different; the body is sent as
			// ISO-8859-1 bytes.
			os.write(("1\n1\n" + System.nanoTime() + "\n" + email + "\npw\n\n601\n" + extra).getBytes("ISO-8859-1"));
		}
		try (Scanner in = new Scanner(c.getInputStream(), "ISO-8859-1")) {
			// The "\\A" delimiter makes the Scanner return the whole response as a single token.
			return in.useDelimiter("\\A").next();
		}
	}

	@Test
	public void emptyOrWrongPasswordBringsUpLoginForm() {
		// An empty password leads to the login form with an empty message; the password typed
		// there is saved into midlet.password.
		account("login@ashby.example", "");
		downloadRounds();
		Form login = (Form) Phone.waitForTitle("Server Login");
		assertEquals("", ((StringItem) login.get(0)).getText());
		Phone.type("Password", "pw");
		Phone.fire(Phone.midlet().okCommand);
		alert("There were no rounds on the server.");
		assertEquals("pw", Phone.midlet().password);

		account("login@ashby.example", "wrong");
		downloadRounds();
		login = (Form) Phone.waitForTitle("Server Login");
		// A wrong stored password brings the same form up with the server's error text.
		assertEquals("Invalid email address or password.", ((StringItem) login.get(0)).getText());
		Phone.type("Password", "pw");
		Phone.fire(Phone.midlet().okCommand);
		alert("There were no rounds on the server.");
	}

	@Test
	public void serverRoundsPagedBy50DownloadAndTrialSend() throws Exception {
		// another phone publishes 51 rounds to this account: one player, 4 strokes a hole
		for (int i = 0; i < 51; i++) {
			// The second line grows by i, so the 51 rounds differ from one another.
			String round = "202405011000\n" + (1714557600000L + i) + "\n1\n777\n11\n100\n10\n0\n" + rep(18, "4\n2\n1\n-1\n0\n\n-1\n")
					+ "9\n" + rep(9, "0\n0100\n111110000000000\n") + "0\n" + rep(54, "0\n") + "1\n0\n\n0\n";
			String player = "0\nAnn Ashby\n11\nAA\n100\n\n\n1\n0\nann@ashby.example\n";
			// A reply starting with "1\n" is taken as acceptance of the upload.
			assertTrue(post("sendround60.php", "ann@ashby.example", "-1\nrounds@ashby.example\n1\n" + round
					+ course("Server Test Club", "North", 777, 0) + player).startsWith("1\n"));
		}
		account("rounds@ashby.example", "pw");
		downloadRounds();
		Phone.waitForTitle("Rounds on Server");
		List l = Phone.shownList();
		// The first page holds 51 rows: 50 rounds plus the <Next 50> entry.
		assertEquals(51, l.size());
		Phone.pick("<Next 50>");
		Phone.waitForTitle("Rounds on Server");
		// The title does not change between pages, so the test waits until a different List object
		// is shown.
		for (int i = 0; i < 200 && Phone.shownList() == l; i++) Phone.sleep(50);
		l = Phone.shownList();
		// The second page holds <Prev 50> and the one remaining round.
		assertEquals(2, l.size());
		assertEquals("<Prev 50>", l.getString(0));
		Phone.pick("2024");
		alert("Round was downloaded.");

		openList("Rounds");
		// Rounds > Send in the trial version gives the licence message, before the program opens
		// the round.
		commandOn("01--24 Server Test Club (North)", "Send");
		alert("This feature is available only in the full version.");
		openList("Rounds");
		Phone.pick("01--24 Server Test Club (North)");
		Phone.waitFor(HoleInfoScreen.class);
		GameRound g = Phone.midlet().game;
		assertEquals("Ann Ashby", g.players[0].name);
		assertEquals("Server Test Club", g.courseData.name);
		assertEquals(4, g.players[0].strokes[17]);
	}

	@Test
	public void serverCoursesSearchDownloadAndDatedVersions() throws Exception {
		// A course with 20 GPS points is placed on the server for the search.
		post("sendcourse60.php", "ann@ashby.example", course("Ashby Test Links", "", 555, 20));
		account("courses@ashby.example", "pw");
		openList("Courses");
		Phone.pick("<Download>");
		Phone.waitForTitle("Search Filter");
		Phone.type("Course name", "Nowhere Xyz");
		// The other fields are cleared so that only the course name filters the search.
		Phone.type("Country", "");
		Phone.type("State", "");
		Phone.type("City", "");
		Phone.fire(Phone.midlet().okCommand);
		alert("No courses were found that matched your search criteria.");

		downloadCourse("ashby test links");

		Calendar from = Calendar.getInstance();
		from.set(2030, 0, 15);
		CoursesTest.open("Ashby Test Links");
		CoursesTest.down(3); // Edit Holes: the downloaded version is kept, a new one starts at a date
		Phone.press(Canvas.FIRE);
		Phone.waitFor(CourseEditForm2.class);
		CoursesTest.keys("3");
		Phone.command("Save");
		((DateField) ((Form) Phone.waitForTitle("Valid From")).get(1)).setDate(from.getTime());
		Phone.command("Save");
		Phone.waitFor(CourseScreen.class);
		CoursesTest.down(1); // Edit Tees: the same for the ratings
		Phone.press(Canvas.FIRE);
		Phone.waitFor(TeeEditScreen.class);
		CoursesTest.down(1);
		CoursesTest.keys("130");
		Phone.command("Save");
		((DateField) ((Form) Phone.waitForTitle("Valid From")).get(1)).setDate(from.getTime());
		Phone.command("Save");
		Course now = Phone.waitFor(CourseScreen.class).course;
		// Loading with 0 gives the newest version and ratings; both lists now hold two entries.
		now.load(now.courseKey, 0);
		assertEquals(2, now.versions.size());
		// Dividing by 10000 drops the four low digits, so only the day part is compared.
		assertEquals(20300115, now.currentVersion.validFrom / 10000);
		assertEquals(3, now.currentVersion.pars[0]);
		assertEquals(2, now.records.size());
		assertEquals(20300115, now.currentRecord.validFrom / 10000);
		assertEquals(130, now.currentRecord.slopes[0]);
		// A second argument earlier than the new validFrom selects the older version of both the
		// pars and the ratings.
		now.load(now.courseKey, 202912310000L);
		assertEquals("par before the date", 4, now.currentVersion.pars[0]);
		assertEquals("slope before the date", 0, now.currentRecord.slopes[0]);
	}

	/** Courses > <Download>: searches by course name and downloads the first course found. */
	static void downloadCourse(String name) {
		openList("Courses");
		Phone.pick("<Download>");
		Phone.waitForTitle("Search Filter");
		Phone.type("Course name", name);
		Phone.fire(Phone.midlet().okCommand);
		Phone.waitForTitle("Courses on Server");
		Phone.pick("");
		alert("Course was downloaded.");
	}

	/** A rating of a downloaded course cleared and nothing else changed: the new dated ratings keep it. */
	@Test
	public void downloadedRatingClearedAsksForItsDate() throws Exception {
		post("sendcourse60.php", "ann@ashby.example",
				course("Ashby Rated Links", "", 556, 0).replace("\n1\n" + rep(22, "0\n"), "\n1\n0\n0\n130\n" + rep(19, "0\n")));
		account("courses@ashby.example", "pw");
		downloadCourse("ashby rated links");
		CoursesTest.open("Ashby Rated Links");
		CoursesTest.down(4);
		Phone.press(Canvas.FIRE);
		Phone.waitFor(TeeEditScreen.class);
		CoursesTest.down(1);
		// Typing "000" clears the rating to 0; the Valid From form is then saved with its preset
		// date.
		CoursesTest.keys("000");
		Phone.command("Save");
		Phone.waitForTitle("Valid From");
		Phone.command("Save");
		Course now = Phone.waitFor(CourseScreen.class).course;
		now.load(now.courseKey, 0);
		assertEquals(2, now.records.size());
		assertEquals("slope cleared", 0, now.currentRecord.slopes[0]);
		// The older record at index 1 keeps the downloaded 130, while the current record holds the
		// cleared value.
		assertEquals("slope before", 130, ((ScoreRecord) now.records.elementAt(1)).slopes[0]);
	}

	/** The course screen's "Sync with Server" row. */
	static CourseScreen sync(String club) {
		CourseScreen cs = CoursesTest.open(club);
		// DOWN then FIRE on the course screen reaches and triggers the sync row.
		Phone.press(Canvas.DOWN);
		Phone.press(Canvas.FIRE);
		return cs;
	}

	@Test
	public void courseSyncStoresSaysLatestAndOffersTheServersUpdate() throws Exception {
		account("sync@ashby.example", "pw");
		Golf.course("Sync Test Club", Golf.PARS);
		sync("Sync Test Club");
		alert("The course was stored on the server.");
		try {
			chunk(true); // the pieces come together as the same course
			sync("Sync Test Club");
			alert("You have the latest version of the course on your phone already.");
		} finally {
			// Chunking is switched off again even if the sync fails, so later tests send in one
			// piece.
			chunk(false);
		}
		long id = CoursesTest.open("Sync Test Club").course.serverId;
		// The first two characters, the status line, are dropped and the rest is split into one
		// string per line of the course block.
		String[] block = post("getcourse60.php", "sync@ashby.example", id + "\n").substring(2).split("\n");
		block[144] = "5"; // another phone sets par 5 on hole 1
		// The reply for the resent block must begin with a prefix that contains this course's
		// server id.
		assertTrue(post("sendcourse60.php", "sync@ashby.example", String.join("\n", block) + "\n").startsWith("2\n601\n6.0\n" + id + "\n3\n"));
		CourseScreen cs = sync("Sync Test Club");
		alert("The course information has been updated on the server. Do you want to download the updated course.?");
		Phone.fire(Phone.midlet().yesCommand);
		alert("Course was downloaded.");
		// Loading the course again shows that the server's par replaced the local one.
		assertEquals(5, new Course(Phone.midlet(), cs.course.courseKey).currentVersion.pars[0]);
	}

	/** Rounds > Send on the round at the club, in the full version set by this test's own call (a trial gets the licence message). */
	static SendToForm sendForm(String club) {
		openList("Rounds");
		List l = Phone.shownList();
		for (int i = 0; i < l.size(); i++) if (l.getString(i).indexOf(club) >= 0) l.setSelectedIndex(i, true);
		// The full version is set only around Send and reset in the finally block, so every other
		// test still runs as a trial.
		Phone.midlet().version = 1;
		try {
			Phone.command("Send");
			return Phone.waitFor(SendToForm.class);
		} finally {
			Phone.midlet().version = 0;
		}
	}

	/** New Recipient on the Send form: types the address, OK. */
	static void recipient(String address) {
		Phone.command("New Recipient");
		Phone.waitFor(TextBox.class).setString(address);
		Phone.fire(Phone.midlet().okCommand);
		Phone.waitFor(SendToForm.class);
	}

	@Test
	public void sendFormTakesANewRecipientAfterTheSavedOnesAreDeleted() {
		Phone.start();
		Golf.round("Send Test Club");
		sendForm("Send Test Club");
		recipient("first@ashby.example");
		SendToForm f = sendForm("Send Test Club"); // the saved address is on the form again
		// The last item on the form is the ChoiceGroup of saved recipients.
		ChoiceGroup others = (ChoiceGroup) f.get(f.size() - 1);
		// Each pass deletes one recipient and waits for the form to come back, until the group is
		// empty.
		while (others.size() > 0) {
			Phone.command("Delete Recipient");
			Phone.waitForTitle("Delete Recipient");
			Phone.fire(Phone.midlet().deleteCommand);
			Phone.waitFor(SendToForm.class);
		}
		recipient("second@ashby.example");
		int labels = 0;
		for (int i = 0; i < f.size(); i++)
			if (f.get(i) instanceof StringItem && "Others:".equals(((StringItem) f.get(i)).getText())) labels++;
		// After all recipients were deleted, adding one must not create a second "Others:" label.
		assertEquals(1, labels);
		f = sendForm("Send Test Club");
		others = (ChoiceGroup) f.get(f.size() - 1);
		assertEquals(1, others.size());
		assertEquals("second@ashby.example", others.getString(0));
	}

	@Test
	public void playersSendAndDownloadNeedTheFullVersion() {
		openList("Players");
		// Player Send and Download both give the licence message in the trial version.
		commandOn("My Self", "Send");
		alert("This feature is available only in the full version.");
		openList("Players");
		Phone.command("Download");
		alert("This feature is available only in the full version.");
	}

	@Test
	public void checkForUpdatesSaysLatestOrCannotConnect() {
		openList("Tools");
		Phone.pick("Check for Updates");
		alert("You are using the latest version");

		// Port 1 makes the connection fail; the finally block restores the server's port for later
		// tests.
		System.setProperty("http.proxyPort", "1");
		try {
			openList("Tools");
			Phone.pick("Check for Updates");
			alert("Cannot connect to the server.");
		} finally {
			System.setProperty("http.proxyPort", String.valueOf(server.port()));
		}
	}
}
