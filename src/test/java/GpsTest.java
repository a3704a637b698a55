import static org.junit.Assert.*;

import java.io.File;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 10 (GPS) and the GPS part of job 11: every back-end plays gps-walk.txt, up hole 1 to its green's front, middle and back. */
public class GpsTest {
	/**
	 * Key codes passed straight to Phone.key, unlike Phone.press, which maps game actions through
	 * the canvas.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
	/**
	 * Latitudes of the walk's fixes. at() matches them within 0.000005 degrees.
	 */
	static final double FAIRWAY = 38.352, FRONT = 38.35426, MIDDLE = 38.35436, BACK = 38.35446;

	@BeforeClass
	public static void walk() {
		// Read by the GPS back-ends. The track does not loop, so the walk stops at its last fix.
		// Only COM7 connects.
		System.setProperty("gps.track", new File("src/test/resources/gps-walk.txt").getAbsolutePath());
		System.setProperty("gps.track.loop", "false");
		System.setProperty("gps.comm.port", "COM7");
	}

	@After
	public void gpsOff() {
		Phone.midlet().stopGPS();
		// a serial or Bluetooth reader stops the GPS once more when its thread ends: let it end before the next GPS starts
		for (int i = 0; i < 400 && readerRuns(); i++) Phone.sleep(20);
	}

	static boolean readerRuns() {
		// A reader thread is found by the class names in any thread's stack.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			for (StackTraceElement e : stack)
				if (e.getClassName().equals("GpsReader") || e.getClassName().equals("GpsReceiver")) return true;
		return false;
	}

	/** Settings > GPS Settings (0 auto, 1 Location API, 2 Bluetooth, 3 serial), then New Round on the club (made first if new); the hole view. */
	static HoleInfoScreen round(int gps, String club, boolean newCourse) {
		Phone.start();
		Phone.pick("Settings");
		Phone.waitForTitle("Settings");
		Phone.pick("GPS Settings");
		Phone.choose("GPS connection", gps);
		Phone.command("Save");
		Phone.waitForTitle("Settings");
		Phone.mainMenu();
		Phone.pick("New Round");
		Phone.waitForTitle("Select Course");
		if (newCourse) {
			Phone.pick("<New Course>");
			Phone.type("Club name", club);
			Phone.command("Save");
			Phone.waitFor(CourseScreen.class);
			Phone.command("Back");
			Phone.waitForTitle("Select Course");
		}
		Phone.pick(club);
		Phone.waitForTitle("");
		Phone.pick("White");
		Phone.waitFor(RoundSetupScreen.class);
		Phone.command("Start Round");
		return Phone.waitFor(HoleInfoScreen.class);
	}

	/** Whether the current screen is a list starting with this entry (the Bluetooth device list, filled while searching). */
	static boolean listed(String entry) {
		try {
			// An empty list, or a screen that is not a list, gives false, so callers keep polling.
			return ((List) Phone.current()).getString(0).equals(entry);
		} catch (RuntimeException e) {
			return false;
		}
	}

	/** Waits until the GPS reports the walk's fix at this latitude. */
	static void at(double lat) {
		// Waits up to 500 times 20 ms, 10 s.
		for (int i = 0; i < 500; i++) {
			LocationTracker t = Phone.midlet().gpsReceiver;
			if (t != null && t.status == 1 && Math.abs(t.getLatitude() - lat) < 0.000005) return;
			Phone.sleep(20);
		}
		LocationTracker t = Phone.midlet().gpsReceiver;
		fail("GPS never at " + lat + ": " + (t == null ? "off" : t.status + " " + t.getLatitude()));
	}

	/** The text the canvas draws in a cell. */
	static String cell(ScoreEntryCanvas c, int col, int row) {
		Phone.call(c, ScoreEntryCanvas.class, "resetCellState");
		// onCellAction is looked up on the screen's own class because Phone.call searches only the
		// methods the given class declares.
		Phone.call(c, c.getClass(), "onCellAction", col, row, 0);
		return c.cellText;
	}

	/** The hole view's GPS row: front, middle and back of the green. */
	static String greenRow(HoleInfoScreen hv) {
		return cell(hv, 1, 2) + " " + cell(hv, 2, 2) + " " + cell(hv, 3, 2);
	}

	static void waitGreenRow(HoleInfoScreen hv, String expected) {
		for (int i = 0; i < 300 && !greenRow(hv).equals(expected); i++) Phone.sleep(20);
		assertEquals(expected, greenRow(hv));
	}

	/** Select on the selected cell of the hole view's GPS row, answered Yes. */
	static void store(String where) {
		Phone.key(FIRE);
		Alert a = (Alert) Phone.waitForTitle("Store Location?");
		assertEquals("Store your current location as " + where + " OF THE GREEN?", a.getString());
		Phone.fire(Phone.midlet().yesCommand);
		Phone.waitFor(HoleInfoScreen.class);
	}

	@Test
	public void locationApiMarksTheGreenAndShowsDistancesAsTheWalkGoes() {
		HoleInfoScreen hv = round(1, "Ashby GPS Club", true);
		MScoreCard m = Phone.midlet();
		Phone.command("GPS");
		at(FRONT);
		assertTrue(m.gpsReceiver instanceof GpsTracker);
		Phone.key(UP);
		Phone.key(LEFT);
		Phone.key(LEFT);
		store("FRONT");
		at(MIDDLE);
		Phone.key(RIGHT);
		store("MIDDLE");
		at(BACK);
		Phone.key(RIGHT);
		store("BACK");
		// The marks are 0.0001 degrees of latitude apart, about 11 m or 12 yd, so at the back the
		// front is 24 yd away and the middle 12.
		waitGreenRow(hv, "f:24 m:12 b:0");

		// hole 2 has no points yet: mark one in the GPS view; back on hole 1 its green points are listed
		Phone.command("Next Hole");
		assertEquals("f:- m:- b:-", greenRow(hv));
		Phone.command("Change View");
		Phone.key(DOWN);
		Phone.key(FIRE);
		Phone.waitFor(GpsScreen.class);
		Phone.key(RIGHT);
		Phone.key(FIRE);
		Phone.waitForTitle("Location");
		Phone.pick("Water");
		Phone.waitFor(ShotLocationScreen.class);
		Phone.command("Save");
		assertEquals("Please fill all fields", ((Alert) Phone.waitFor(Alert.class)).getString());
		Phone.fire(Alert.DISMISS_COMMAND);
		Phone.waitFor(ShotLocationScreen.class);
		Phone.key('1');
		Phone.key('3');
		Phone.command("Save");
		Phone.waitFor(GpsScreen.class);
		// Waits until the water point, marked where the walk stands, is at distance 0.
		for (int i = 0; i < 100 && m.gpsReceiver.distances[0] != 0; i++) Phone.sleep(20);
		HazardInfo water = m.gpsReceiver.nearbyPoints[0];
		assertEquals("Water Front Right 2", water.getFeatureName(false) + " " + water.getDepthName() + " " + water.getSideName() + " " + water.hole);
		assertNull(m.gpsReceiver.nearbyPoints[1]);
		Phone.command("Prev Hole");
		for (int i = 0; i < 100 && m.gpsReceiver.distances[2] != 0; i++) Phone.sleep(20);
		// Front, middle and back of hole 1 at the back of the green; -1 is a point it does not
		// have.
		assertEquals("24 12 0 -1", m.gpsReceiver.distances[0] + " " + m.gpsReceiver.distances[1] + " "
				+ m.gpsReceiver.distances[2] + " " + m.gpsReceiver.distances[3]);

		// Remove Location: the hole's points to choose from; the front goes
		Phone.command("Remove Location");
		// Hole 1's three points. "Green" picks the first entry with that prefix, the front.
		assertEquals(3, Phone.shownList().size());
		Phone.pick("Green");
		Phone.waitForTitle("Remove Location?");
		Phone.fire(m.yesCommand);
		Phone.waitFor(GpsScreen.class);
		// Left: hole 1's middle and back and hole 2's water.
		assertEquals(3, m.game.courseData.entries.size());

		// the points stay with the course: a new round there shows them from the start of the walk
		m.stopGPS();
		Phone.restart();
		hv = round(1, "Ashby GPS Club", false);
		Phone.command("GPS");
		at(FAIRWAY);
		// From the fairway at 38.352, the middle is 0.00236 degrees north, about 263 m or 287 yd,
		// and the back is 0.00246 degrees north, about 274 m or 299 yd. The front point was
		// removed, so it shows "-".
		waitGreenRow(hv, "f:- m:287 b:299");
		at(FRONT);
		waitGreenRow(hv, "f:- m:12 b:24");
	}

	/** The chosen back-end is on: BACK marked at the fairway, then the distance to it from the green. */
	static void followsTheWalk(HoleInfoScreen hv, Class<?> backEnd) {
		MScoreCard m = Phone.midlet();
		Phone.waitFor(HoleInfoScreen.class);
		at(FAIRWAY);
		assertTrue(backEnd.isInstance(m.gpsReceiver));
		Phone.key(UP);
		store("BACK");
		// The new course has no points before this, so BACK is entry 0, stored at the fairway fix.
		assertEquals(FAIRWAY, m.game.courseData.getEntry(0).latitude, 0.000005);
		at(BACK);
		waitGreenRow(hv, "f:- m:- b:299");
	}

	@Test
	public void bluetoothListsTheReceiverAndFollowsTheWalk() throws Exception {
		HoleInfoScreen hv = round(2, "Ashby Bluetooth Club", true);
		MScoreCard m = Phone.midlet();
		// Bluetooth off (no radio yet): the search fails; Search Again searches anew, Cancel stops the GPS
		Phone.command("GPS");
		assertTrue(Phone.alert(null).startsWith("Error when searching GPS devices"));
		for (int i = 0; i < 300 && !listed("<Search Again>"); i++) Phone.sleep(20);
		Phone.pick("<Search Again>");
		assertTrue(Phone.alert(null).startsWith("Error when searching GPS devices"));
		for (int i = 0; i < 300 && !listed("<Search Again>"); i++) Phone.sleep(20);
		Phone.command("Cancel");
		Phone.waitFor(HoleInfoScreen.class);
		assertNull(m.gpsReceiver);

		// The Bluetooth receiver is started only after both failed searches.
		stubs.BluetoothGps.start();
		// Cancel while searching: back to the hole view, GPS off
		Phone.command("GPS");
		Phone.waitForTitle("Searching");
		Phone.command("Cancel");
		Phone.waitFor(HoleInfoScreen.class);
		assertNull(m.gpsReceiver);

		Phone.command("GPS");
		for (int i = 0; i < 300 && !listed("GPS Receiver"); i++) Phone.sleep(20);
		Phone.pick("GPS Receiver");
		followsTheWalk(hv, GpsReceiver.class);
	}

	@Test
	public void serialPortConnectsOnTheConfiguredPortOnly() {
		HoleInfoScreen hv = round(3, "Ashby Serial Club", true);
		MScoreCard m = Phone.midlet();
		Phone.command("GPS");
		Phone.waitForTitle("Connect to GPS");
		Phone.choose("Connect via COM Port", 3);
		Phone.command("Connect");
		assertEquals("Cannot connect to the GPS device", ((Alert) Phone.waitFor(Alert.class)).getString());
		assertNull(m.gpsReceiver);
		Phone.fire(Alert.DISMISS_COMMAND);
		Phone.waitFor(HoleInfoScreen.class);

		// GPS View offers GPS again after the same failure, then connects on COM7
		Phone.command("Change View");
		Phone.key(DOWN);
		Phone.key(FIRE);
		Phone.waitFor(GpsScreen.class);
		Phone.command("GPS");
		Phone.waitForTitle("Connect to GPS");
		Phone.choose("Connect via COM Port", 3);
		Phone.command("Connect");
		Phone.waitFor(Alert.class);
		Phone.fire(Alert.DISMISS_COMMAND);
		// Waits for the GPS view to be back and drawn before GPS is chosen again.
		Golf.paint();
		Phone.command("GPS");
		Phone.waitForTitle("Connect to GPS");
		Phone.choose("Connect via COM Port", 7);
		Phone.command("Connect");
		Phone.waitFor(GpsScreen.class);
		Phone.command("Change View");
		Phone.key(DOWN);
		Phone.key(FIRE);
		followsTheWalk(Phone.waitFor(HoleInfoScreen.class), GpsReader.class);

		// GPS row, first cell: Turn off GPS?
		Phone.key(LEFT);
		Phone.key(LEFT);
		Phone.key(LEFT);
		Phone.key(FIRE);
		Phone.waitForTitle("GPS Off?");
		Phone.fire(m.yesCommand);
		Phone.waitFor(HoleInfoScreen.class);
		assertNull(m.gpsReceiver);
	}

	@Test
	public void shotTrackingTakesTheShotsStartAndEndFromTheGps() {
		round(0, "Ashby Shot Club", true);
		MScoreCard m = Phone.midlet();
		Phone.command("Change View");
		Phone.key(DOWN);
		Phone.key(FIRE);
		GpsScreen gv = Phone.waitFor(GpsScreen.class);
		Phone.key(RIGHT);
		Phone.key(FIRE);
		Phone.key(LEFT);
		at(FAIRWAY);
		assertTrue("Auto Select takes the Location API", m.gpsReceiver instanceof GpsTracker);
		Phone.key(FIRE);
		ShotEditScreen shot = Phone.waitFor(ShotEditScreen.class);
		assertEquals("Start", cell(shot, 0, 0));
		Phone.key(FIRE);
		assertEquals("38.3519,-98.2044", cell(shot, 0, 1));
		at(BACK);
		// The distance from the shot's start to the back fix, with a trailing space.
		assertEquals("299 ", cell(shot, 1, 0));
		Phone.key(RIGHT);
		assertEquals("End", cell(shot, 2, 0));
		Phone.key(FIRE);
		assertEquals("38.3544,-98.2043", cell(shot, 1, 1));
		Phone.command("Save");
		Phone.waitFor(GpsScreen.class);
		assertEquals("299", cell(gv, 1, 3));
		assertEquals(1, m.game.entries.size());
	}
}
