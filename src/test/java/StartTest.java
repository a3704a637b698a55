import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class StartTest {
	@Test
	public void firstRunCreatesOwnProfileAndReachesMainMenu() {
		MScoreCard m = Phone.start();
		assertTrue("own profile stored", m.myPlayerId > 0);
		assertEquals("yards chosen", 0, m.displayOptions[0]);
		List menu = Phone.mainMenu();
		assertEquals(8, menu.size());
		assertEquals("New Round ", menu.getString(0));
		assertEquals("About ", menu.getString(7));

		// a restart is another trial start: one time fewer left, and no first-run screens again
		long left = m.expiryDate;
		m = Phone.restart();
		assertEquals(left - 1, m.expiryDate);
		// the splash draws its white version and trial lines on its picture, not on white
		Image screen = Image.createImage(Phone.splash.getWidth(), Phone.splash.getHeight());
		Phone.call(Phone.splash, SplashCanvas.class, "paint", screen.getGraphics());
		int[] pixel = new int[1];
		// The centre pixel is read; the mask drops alpha so only the colour is compared.
		screen.getRGB(pixel, 0, 1, screen.getWidth() / 2, screen.getHeight() / 2, 1, 1);
		assertNotEquals(0xffffff, pixel[0] & 0xffffff);
		Phone.waitForTitle("mScorecard");

		Phone.command("Exit");
		Alert confirm = Phone.waitFor(Alert.class);
		assertEquals("Exit mScorecard?", confirm.getTitle());
		// No keeps the MIDlet running and brings back the main menu.
		Phone.fire(m.noCommand);
		Phone.waitForTitle("mScorecard");
	}
}
