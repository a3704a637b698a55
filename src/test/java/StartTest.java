import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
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
		Phone.waitForTitle("mScorecard");

		Phone.command("Exit");
		Alert confirm = Phone.waitFor(Alert.class);
		assertEquals("Exit mScorecard?", confirm.getTitle());
		Phone.fire(m.confirmCommand);
		Phone.waitForTitle("mScorecard");
	}
}
