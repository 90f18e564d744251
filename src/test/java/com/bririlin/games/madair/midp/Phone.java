package com.bririlin.games.madair.midp;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.microemu.app.Headless;

import com.bririlin.game.midlet.GameMidlet;
import com.bririlin.game.screen.ScrollCanvas;
import com.bririlin.game.screen.SplashScreen;

/**
 * Starts Madair once, in MicroEmulator's headless mode within the test's
 * JVM, and works its screens the way a player does. What the program prints
 * (the stand-ins' lines) is kept for the tests to read.
 */
final class Phone {
	/**
	 * Set only once; later calls to start return at once, so both test classes share one running
	 * MIDlet.
	 */
	static Madair madair;
	static Displayable firstScreen;
	private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

	static synchronized void start() {
		if (madair != null) return;
		final PrintStream console = System.out;
		// Every byte goes to the console and is also kept; autoflush passes each println on at
		// once.
		System.setOut(new PrintStream(new OutputStream() {
			public synchronized void write(int b) {
				console.write(b);
				synchronized (printed) { printed.write(b); }
			}
		}, true));
		Headless.main(new String[] {"--appclassloader", "system", Madair.class.getName()});
		waitFor(() -> GameMidlet.getInstance() != null && current() != null, 10000);
		madair = (Madair) GameMidlet.getInstance();
		firstScreen = current();
		// Either way, start returns with the menu shown.
		if (!(firstScreen instanceof ScrollCanvas)) {
			waitFor(() -> get(firstScreen, SplashScreen.class, "painted") == Boolean.TRUE, 5000);
			press((Canvas) firstScreen, Canvas.FIRE);
			waitFor(() -> current() instanceof ScrollCanvas, 5000);
		}
	}

	static Displayable current() {
		return GameMidlet.getDisplay().getCurrent();
	}

	/** Where what is printed from now on begins, for printedSince. */
	static int mark() {
		// Byte counts serve as string offsets in printedSince only while each printed character is
		// one byte.
		synchronized (printed) { return printed.size(); }
	}

	static String printedSince(int from) {
		synchronized (printed) { return printed.toString().substring(from); }
	}

	static void waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			// Fails the test rather than hanging, polling every 5 ms.
			assertTrue("timed out waiting", System.currentTimeMillis() < end);
			sleep(5);
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Rethrown unchecked so that callers and lambdas need no throws clause.
			throw new RuntimeException(e);
		}
	}

	static void press(Canvas canvas, int gameAction) {
		int key = canvas.getKeyCode(gameAction);
		// The key goes straight to the screen's handler, not through the display's event queue;
		// any other kind of Canvas throws ClassCastException.
		if (canvas instanceof GameCanvas) ((GameCanvas) canvas).keyPressed(key);
		else if (canvas instanceof ScrollCanvas) ((ScrollCanvas) canvas).keyPressed(key);
		else ((SplashScreen) canvas).keyPressed(key);
	}

	/** Goes to the main menu's top entry, down to the entry and fires it. */
	static ScrollCanvas menu(int entry) {
		waitFor(() -> current() instanceof ScrollCanvas, 5000);
		ScrollCanvas menu = (ScrollCanvas) current();
		// The menu holds entries 0 to 6, so seven presses on UP reach the top from any entry.
		for (int i = 0; i < 7; i++) press(menu, Canvas.UP);
		for (int i = 0; i < entry; i++) press(menu, Canvas.DOWN);
		press(menu, Canvas.FIRE);
		return menu;
	}

	/** Opens the player data form from the menu through Options, "Spielerdaten". */
	static PlayerDataForm playerData() {
		menu(2);
		waitFor(() -> current() == Madair.scrnOptions, 5000);
		select(Madair.scrnOptions, 0);
		waitFor(() -> current() instanceof PlayerDataForm, 5000);
		return (PlayerDataForm) current();
	}

	/** Stores the player data through the form's OK, and goes back to the menu. */
	static void settings(String name, int top5, int effects) {
		// Form item 1 takes effects and item 2 takes top5.
		PlayerDataForm form = playerData();
		((TextField) form.get(0)).setString(name);
		((ChoiceGroup) form.get(1)).setSelectedIndex(effects, true);
		((ChoiceGroup) form.get(2)).setSelectedIndex(top5, true);
		command(form, (Command) get(form, "okCommand"));
		waitFor(() -> current() == Madair.scrnOptions, 5000);
		select(Madair.scrnOptions, 2);
		waitFor(() -> current() instanceof ScrollCanvas, 5000);
	}

	static Thread gameThread() {
		return (Thread) get(null, Madair.class, "gameThread");
	}

	/** Fire during a game: back to the menu, once the game's thread has stopped. */
	static void pause(GameCanvas game) {
		// Taken before the press, so the wait is on the thread that was running.
		Thread thread = gameThread();
		press(game, Canvas.FIRE);
		// Waiting for the thread to end means that fields read afterwards no longer change.
		waitFor(() -> !thread.isAlive() && current() instanceof ScrollCanvas, 5000);
	}

	/** Selects an entry of an implicit list, as its select key does. */
	static void select(List list, int index) {
		// An implicit List fires SELECT_COMMAND for the entry under the cursor.
		list.setSelectedIndex(index, true);
		command(list, List.SELECT_COMMAND);
	}

	/**
	 * The listener is called on the caller's thread, not the display's event thread.
	 */
	static void command(Displayable screen, Command command) {
		((CommandListener) get(screen, Displayable.class, "listener")).commandAction(command, screen);
	}

	static Object get(Object owner, String name) {
		// getDeclaredField finds only fields of the owner's own class; for inherited fields, name
		// the class that declares them.
		return get(owner, owner.getClass(), name);
	}

	static Object get(Object owner, Class type, String name) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			// With a null owner, this reads a static field.
			return field.get(owner);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static int getInt(Object owner, String name) {
		return ((Integer) get(owner, name)).intValue();
	}

	static int getInt(Object owner, Class type, String name) {
		return ((Integer) get(owner, type, name)).intValue();
	}
}
