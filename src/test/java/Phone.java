import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** Test helper: runs the MIDlet in MicroEmulator's headless mode and acts on its screens as a user does. */
public class Phone {
	static boolean started;
	static SplashCanvas splash;

	/**
	 * Starts the MIDlet once per test JVM (record stores in memory), answers the first-run screens
	 * (Continue on the splash, own player profile "Me", yards) and leaves it on the main menu.
	 */
	static MScoreCard start() {
		// The MIDlet and its in-memory record stores live for the whole JVM, so the first-run
		// screens are answered only once.
		if (!started) {
			started = true;
			// The system class loader lets tests cast to the MIDlet's classes and read their
			// fields.
			Headless.main(new String[] {"--usesystemclassloader", "MScoreCard"});
			waitFor(SplashCanvas.class);
			command("Continue");
			waitForTitle("Your Player Profile");
			type("Short Name", "Me");
			type("Name", "My Self");
			command("Save");
			waitForTitle("Measurement");
			pick("Yards");
		}
		mainMenu();
		return midlet();
	}

	/** Closes the MIDlet and starts it again in the same phone: its record stores stay. */
	static MScoreCard restart() {
		MScoreCard old = midlet();
		try {
			MIDletBridge.getMIDletAccess(old).destroyApp(true);
			Object common = call(null, Common.class, "getInstance");
			Common.class.getMethod("initMIDlet", boolean.class).invoke(common, true);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// Waits up to 10 s for the new MIDlet instance to replace the old one.
		for (int i = 0; i < 200 && midlet() == old; i++) sleep(50);
		splash = waitFor(SplashCanvas.class);
		command("Continue");
		return midlet();
	}

	/** Goes back to the main menu, as the program does after a finished job. */
	static List mainMenu() {
		midlet().showMainMenu(0);
		return shownList();
	}

	/** Waits until the list the program built last (its chooseScreen) is the current screen, not an older list of the same title. */
	static List shownList() {
		// Compares by identity with chooseScreen, since an older list can carry the same title.
		for (int i = 0; i < 200 && current() != midlet().chooseScreen; i++) sleep(50);
		if (current() != midlet().chooseScreen) throw new AssertionError("expected the program's list but screen is " + describe(current()));
		return midlet().chooseScreen;
	}

	static Displayable waitForTitle(String title) {
		for (int i = 0; i < 200; i++) {
			Displayable d = current();
			// A null title never matches, and "" matches only an empty title.
			if (d != null && title.equals(d.getTitle())) return d;
			sleep(50);
		}
		throw new AssertionError("expected '" + title + "' but screen is " + describe(current()));
	}

	static MScoreCard midlet() {
		return (MScoreCard) MIDletBridge.getCurrentMIDlet();
	}

	static Displayable current() {
		return Display.getDisplay(midlet()).getCurrent();
	}

	/** Waits until the current screen is of the given type (the MIDlet changes screens from timers and threads). */
	static <T> T waitFor(Class<T> type) {
		for (int i = 0; i < 200; i++) {
			Displayable d = current();
			if (type.isInstance(d)) return type.cast(d);
			sleep(50);
		}
		throw new AssertionError("expected " + type.getSimpleName() + " but screen is " + describe(current()));
	}

	static String describe(Displayable d) {
		return d == null ? "none" : d.getClass().getSimpleName() + " '" + d.getTitle() + "'";
	}

	static void sleep(long ms) {
		try { Thread.sleep(ms); } catch (InterruptedException e) { throw new RuntimeException(e); }
	}

	/** Fires the given command on the current screen (for the program's commands whose label is empty). */
	static void fire(Command c) {
		Displayable d = current();
		listener(d).commandAction(c, d);
	}

	/** Fires the command with the given label on the current screen. */
	static void command(String label) {
		for (int i = 0; i < 200; i++) {
			Displayable d = current();
			// Reads the screen's commands through MicroEmulator's non-public getCommands.
			Vector cmds = (Vector) call(d, Displayable.class, "getCommands");
			for (int j = 0; j < cmds.size(); j++) {
				Command c = (Command) cmds.elementAt(j);
				if (label.equals(c.getLabel())) {
					listener(d).commandAction(c, d);
					return;
				}
			}
			// Fails on the last try only, listing the labels there.
			if (i == 199) throw new AssertionError("no command '" + label + "' on " + describe(d) + ": " + labels(cmds));
			sleep(50);
		}
	}

	/** Fires the command as MicroEmulator's Menu soft key does: it queues its screen back first, then fires. */
	static void menu(String label) {
		Display.getDisplay(midlet()).setCurrent(current());
		command(label);
	}

	static String labels(Vector cmds) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < cmds.size(); i++) sb.append('[').append(((Command) cmds.elementAt(i)).getLabel()).append(']');
		return sb.toString();
	}

	static CommandListener listener(Displayable d) {
		return (CommandListener) call(d, Displayable.class, "getCommandListener");
	}

	/** Picks the list entry whose text starts with the given text and selects it. */
	static void pick(String text) {
		List l = waitFor(List.class);
		// The first entry with the prefix wins.
		for (int i = 0; i < l.size(); i++) {
			if (l.getString(i).startsWith(text)) {
				// Selected first so the listener reads this entry on SELECT_COMMAND.
				l.setSelectedIndex(i, true);
				listener(l).commandAction(List.SELECT_COMMAND, l);
				return;
			}
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < l.size(); i++) sb.append('[').append(l.getString(i)).append(']');
		throw new AssertionError("no entry '" + text + "' in " + describe(l) + ": " + sb);
	}

	/** The item of the current form whose label starts with the given text. */
	static Item item(String label) {
		Form f = waitFor(Form.class);
		for (int i = 0; i < f.size(); i++) {
			String l = f.get(i).getLabel();
			// Items without a label are skipped.
			if (l != null && l.startsWith(label)) return f.get(i);
		}
		throw new AssertionError("no item '" + label + "' on " + describe(f));
	}

	static void type(String label, String text) {
		((TextField) item(label)).setString(text);
	}

	static void choose(String label, int index) {
		((Choice) item(label)).setSelectedIndex(index, true);
	}

	/** Waits for an alert, answers it with the given command (null: its own OK) and returns its text. */
	static String alert(Command answer) {
		Alert a = waitFor(Alert.class);
		String text = a.getString();
		// null answers with the alert's "OK" command.
		if (answer == null) command("OK");
		else fire(answer);
		// Waits for the alert to go so the next wait does not find it again.
		for (int i = 0; i < 200 && current() == a; i++) sleep(50);
		return text;
	}

	/** Presses the key of a game action (Canvas.UP, DOWN, LEFT, RIGHT, FIRE) on the current canvas. */
	static void press(int gameAction) {
		// Maps the game action to this canvas's key code.
		key(waitFor(Canvas.class).getKeyCode(gameAction));
	}

	/** Presses a key on the current canvas. */
	static void key(int keyCode) {
		Canvas c = waitFor(Canvas.class);
		serially(() -> call(c, Canvas.class, "keyPressed", keyCode));
	}

	/** Runs the action on the phone's event thread, between its paints (a canvas shares its cell state with paint), and waits for it. */
	static void serially(Runnable action) {
		// Carries a RuntimeException from the event thread back to the caller. countDown is in
		// finally, so the wait ends whatever the action throws.
		RuntimeException[] failed = {null};
		java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
		Display.getDisplay(midlet()).callSerially(() -> {
			try { action.run(); } catch (RuntimeException e) { failed[0] = e; } finally { done.countDown(); }
		});
		try { done.await(); } catch (InterruptedException e) { throw new RuntimeException(e); }
		if (failed[0] != null) throw failed[0];
	}

	static Object call(Object target, Class<?> owner, String name, Object... args) {
		try {
			// Only the owner's declared methods are searched. The first one with this name and
			// number of arguments is called, so same-arity overloads are not told apart.
			for (Method m : owner.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					return m.invoke(target, args);
				}
			}
			throw new NoSuchMethodException(name);
		} catch (java.lang.reflect.InvocationTargetException e) {
			// Rethrows what the invoked method threw, not the reflection wrapper.
			throw new RuntimeException(e.getCause());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
