/*
 * Works through each menu job of the game in name order, so each test starts on the screen the one
 * before left, and job14 comes last because it destroys the MIDlet. Phone presses keys and fires
 * commands the way a player does. Pilot steers the airship and reads the game's fields by
 * reflection. Results are checked from the game's fields, the record stores and the lines printed
 * by the device stubs, such as SMS, tone, vibrator and light.
 */
package com.bririlin.games.madair.midp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.bririlin.game.highscore.HighscoreForm;
import com.bririlin.game.highscore.HighscoreStore;
import com.bririlin.game.screen.ScrollCanvas;
import com.bririlin.game.screen.SplashScreen;

/** One test for each job of ../shared/JOBS.md, in its order; exit comes last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MadairTest {
	/**
	 * Every SMS the game sends is printed as a line beginning with this prefix, followed by the
	 * message text.
	 */
	private static final String TOP5 = "SMS to +490000000000: ";

	@BeforeClass
	public static void startPhone() {
		Phone.start();
	}

	@Test
	public void job01SplashThenMenuOnAKey() {
		// Phone.start keeps the splash screen it met before firing past it to the menu.
		assertTrue(Phone.firstScreen instanceof SplashScreen);
		assertTrue(Phone.current() instanceof ScrollCanvas);
	}

	@Test
	public void job02MenuCursorScrollsAndFireOpensTheEntry() {
		Phone.waitFor(() -> Phone.current() instanceof ScrollCanvas, 5000);
		ScrollCanvas menu = (ScrollCanvas) Phone.current();
		// Seven presses up reach entry 0 from any of the entries 0 to 6.
		for (int i = 0; i < 7; i++) Phone.press(menu, Canvas.UP);
		assertEquals(0, Phone.getInt(null, ScrollCanvas.class, "selected"));
		assertEquals(0, Phone.getInt(null, ScrollCanvas.class, "scrollIndex"));
		for (int i = 0; i < 6; i++) Phone.press(menu, Canvas.DOWN);
		assertEquals(6, Phone.getInt(null, ScrollCanvas.class, "selected"));
		// scrollIndex trails the cursor: with 6 selected it stands at 4, and moving back up to 2
		// drags it to 2.
		assertEquals(4, Phone.getInt(null, ScrollCanvas.class, "scrollIndex"));
		for (int i = 0; i < 4; i++) Phone.press(menu, Canvas.UP);
		assertEquals(2, Phone.getInt(null, ScrollCanvas.class, "selected"));
		assertEquals(2, Phone.getInt(null, ScrollCanvas.class, "scrollIndex"));
		Phone.press(menu, Canvas.FIRE);
		// loading is set as soon as fire opens an entry and is cleared once the menu shows again.
		assertEquals(Boolean.TRUE, Phone.get(null, ScrollCanvas.class, "loading"));
		Phone.waitFor(() -> Phone.current() == Madair.scrnOptions, 5000);
		Phone.select(Madair.scrnOptions, 2);
		Phone.waitFor(() -> Phone.current() == menu, 5000);
		assertEquals(Boolean.FALSE, Phone.get(null, ScrollCanvas.class, "loading"));
	}

	@Test
	public void job03NewGameEatsDotsAndTheBirdsFly() {
		Phone.menu(0);
		Pilot pilot = new Pilot();
		pilot.eat(() -> pilot.read("dotsEaten") >= 3, 10000);
		assertTrue(Phone.gameThread().isAlive());
		Phone.pause(pilot.game);
		// Each dot is worth 10 while no region is cleared yet.
		assertEquals(10 * pilot.read("dotsEaten"), pilot.read("score"));
		// Start coordinates are in cells and scaled by 4 to the units of enemyX and enemyY; X +
		// 100 * Y folds a position into one number, so bird 0 must have moved.
		assertNotEquals(4 * pilot.birds("enemyStartX")[0] + 100 * 4 * pilot.birds("enemyStartY")[0],
				pilot.birds("enemyX")[0] + 100 * pilot.birds("enemyY")[0]);
	}

	@Test
	public void job04AllDotsEatenAddTheLevelBonusAndLoadTheNextLevel() {
		Phone.menu(0);
		Pilot pilot = new Pilot();
		// The game is stopped one dot short so the score just before the level ends can be read.
		pilot.eat(() -> pilot.read("dotsEaten") == pilot.read("totalDots") - 1, 120000);
		Phone.pause(pilot.game);
		int before = pilot.read("score");
		int regions = 0;
		byte[] left = (byte[]) Phone.get(null, GameCanvas.class, "neighbourCounts");
		int[] points = {20, 40, 80, 100, 100, 100};
		int[] lastRegions = {0, 13, 30, 39, 42, 45};
		// A region with exactly 1 dot beside it is cleared by that last dot, so its points come
		// with the level change.
		for (int i = 0; i < lastRegions.length; i++) if (left[lastRegions[i]] == 1) regions += points[i];
		Phone.menu(1);
		pilot.eat(() -> pilot.read("level") == 2, 20000);
		Phone.pause(pilot.game);
		// The gain minus 10 for the last dot and any region points is the level bonus, expected in
		// 1000 to 2599.
		int levelBonus = pilot.read("score") - before - 10 - regions;
		assertTrue("level bonus " + levelBonus, levelBonus >= 1000 && levelBonus < 2600);
		// Level 2 runs with a frame delay of 75 and again 129 dots.
		assertEquals(75, Phone.getInt(null, GameCanvas.class, "frameDelay"));
		assertEquals(129, pilot.read("totalDots"));
	}

	@Test
	public void job05GameOverSendsTheScoreBySms() {
		// Top 5 index 0 turns the prompt on, and effects index 0 turns effects on.
		Phone.settings("Pilot", 0, 0);
		HighscoreStore.resetScores();
		Phone.menu(0);
		Pilot pilot = new Pilot();
		int from = Phone.mark();
		pilot.chase(() -> pilot.read("lives") == 2, 30000);
		// The first chase ends after one life is lost; the second runs until none are left.
		pilot.chase(() -> pilot.read("lives") == 0, 60000);
		int score = pilot.read("score");
		Phone.waitFor(() -> Phone.get(pilot.game, "promptShown") == Boolean.TRUE, 5000);
		// FIRE answers the prompt with yes, and the game sends the SMS before returning to the
		// menu.
		Phone.press(pilot.game, Canvas.FIRE);
		Phone.waitFor(() -> Phone.current() instanceof ScrollCanvas, 10000);
		// The message carries the player's name and final score between fixed fields.
		assertTrue(Phone.printedSince(from).contains(TOP5 + "101|10|1|1|Pilot|" + score + "|1|null"));
		assertEquals(score, HighscoreStore.getScore("Pilot"));
	}

	@Test
	public void job06FirePausesAndContinueResumes() {
		Phone.menu(0);
		Pilot pilot = new Pilot();
		pilot.eat(() -> pilot.read("dotsEaten") >= 2, 10000);
		Phone.pause(pilot.game);
		int dots = pilot.read("dotsEaten"), score = pilot.read("score");
		Phone.menu(1);
		// Continue brings back the same GameCanvas, not a new game.
		assertSame(pilot.game, new Pilot().game);
		pilot.eat(() -> pilot.read("dotsEaten") > dots, 10000);
		Phone.pause(pilot.game);
		// Score and dots carry over the pause, so only the new dots add 10 each.
		assertEquals(score + 10 * (pilot.read("dotsEaten") - dots), pilot.read("score"));
	}

	@Test
	public void job07PlayerDataOkStoresAndAbbruchKeeps() {
		Phone.settings("Tester", 1, 1);
		assertEquals("Tester", GameSettings.getPlayerName());
		assertEquals(1, GameSettings.getTop5Setting());
		assertEquals(1, GameSettings.getEffectsSetting());
		// A setting of 1 leaves both flags off.
		assertFalse(PlayerDataForm.top5Enabled);
		assertFalse(PlayerDataForm.effectsEnabled);
		PlayerDataForm form = Phone.playerData();
		assertEquals("Tester", ((TextField) form.get(0)).getString());
		assertEquals(1, ((ChoiceGroup) form.get(1)).getSelectedIndex());
		assertEquals(1, ((ChoiceGroup) form.get(2)).getSelectedIndex());
		((TextField) form.get(0)).setString("Other");
		((ChoiceGroup) form.get(2)).setSelectedIndex(0, true);
		// Cancel drops the edits in the form, so the stored name and settings stay as they were.
		Phone.command(form, (Command) Phone.get(form, "cancelCommand"));
		Phone.waitFor(() -> Phone.current() == Madair.scrnOptions, 5000);
		assertEquals("Tester", GameSettings.getPlayerName());
		assertEquals(1, GameSettings.getTop5Setting());
		assertFalse(PlayerDataForm.top5Enabled);
		// Entry 2 of the options list returns to the menu for the next test.
		Phone.select(Madair.scrnOptions, 2);
	}

	@Test
	public void job08ClearHighscoresJaAndNein() {
		HighscoreStore.insertScore("Best", 500);
		Phone.menu(2);
		Phone.waitFor(() -> Phone.current() == Madair.scrnOptions, 5000);
		javax.microedition.lcdui.List confirm = (javax.microedition.lcdui.List) Phone.get(null, Madair.class, "clearScoresList");
		Phone.select(Madair.scrnOptions, 1);
		Phone.waitFor(() -> Phone.current() == confirm, 5000);
		// Entry 1 of the confirm list keeps the scores, while entry 0 at 333 clears all five to
		// "leer" and 0.
		Phone.select(confirm, 1);
		Phone.waitFor(() -> Phone.current() == Madair.scrnOptions, 5000);
		assertEquals(500, HighscoreStore.getScore("Best"));
		Phone.select(Madair.scrnOptions, 1);
		Phone.waitFor(() -> Phone.current() == confirm, 5000);
		Phone.select(confirm, 0);
		Phone.waitFor(() -> Phone.current() == Madair.scrnOptions, 5000);
		for (int i = 0; i < 5; i++) {
			assertEquals("leer", HighscoreStore.getNames()[i]);
			assertEquals(0, HighscoreStore.getScores()[i]);
		}
		Phone.select(Madair.scrnOptions, 2);
	}

	@Test
	public void job09HighscoresListsTheFiveInOrder() {
		HighscoreStore.resetScores();
		HighscoreStore.insertScore("Anna", 300);
		HighscoreStore.insertScore("Ben", 700);
		Phone.menu(4);
		Phone.waitFor(() -> Phone.current() instanceof HighscoreForm, 5000);
		Form form = (Form) Phone.current();
		// Each rank shows its name, then its score indented by three spaces on the next line, best
		// first.
		assertEquals("1. Ben\n   700\n2. Anna\n   300\n3. leer\n   0\n4. leer\n   0\n5. leer\n   0\n",
				((StringItem) form.get(0)).getText());
		Phone.command(form, (Command) Phone.get(null, HighscoreForm.class, "backCommand"));
		Phone.waitFor(() -> Phone.current() instanceof ScrollCanvas, 5000);
	}

	@Test
	public void job10Top5RequestSendsAnSms() {
		int from = Phone.mark();
		Phone.menu(3);
		Phone.waitFor(() -> Phone.get(null, ScrollCanvas.class, "loading") == Boolean.FALSE, 5000);
		// A top 5 request prints an SMS line ending right after "102|10", and the menu stays shown
		// with showSMSSend off.
		assertTrue(Phone.printedSince(from).contains(TOP5 + "102|10\n"));
		assertTrue(Phone.current() instanceof ScrollCanvas);
		assertEquals(Boolean.FALSE, Phone.get(null, ScrollCanvas.class, "showSMSSend"));
	}

	@Test
	public void job11Top5ReplyStopsTheGameAndShowsTheRank() {
		Phone.menu(0);
		new Pilot();
		Thread game = Phone.gameThread();
		// A reply starting with '+' ends the running game's thread and shows its text after the
		// '+' in a congratulation alert.
		Phone.madair.receiveData("+3. von 120".getBytes());
		Phone.waitFor(() -> !game.isAlive() && Phone.current() instanceof Alert, 5000);
		assertEquals("Madair\n\nGratuliere! Du bist 3. von 120", ((Alert) Phone.current()).getString());
		Phone.command(Phone.current(), Alert.DISMISS_COMMAND);
		Phone.waitFor(() -> Phone.current() instanceof ScrollCanvas, 5000);
	}

	@Test
	public void job12HelpSectionsAndBack() {
		Phone.menu(5);
		Phone.waitFor(() -> Phone.current() instanceof HelpScreen, 5000);
		HelpScreen help = (HelpScreen) Phone.current();
		// Help entry 1 opens the "Steuerung" section.
		Phone.select(help, 1);
		Form text = (Form) Phone.get(help, "textForm");
		Phone.waitFor(() -> Phone.current() == text, 5000);
		assertEquals("Steuerung", text.get(0).getLabel());
		assertTrue(((StringItem) text.get(0)).getText().startsWith("Die Steuerung erfolgt mit den Cursortasten"));
		Phone.command(text, (Command) Phone.get(null, HelpScreen.class, "backCommand"));
		Phone.waitFor(() -> Phone.current() == help, 5000);
		Phone.command(help, (Command) Phone.get(null, HelpScreen.class, "menuCommand"));
		Phone.waitFor(() -> Phone.current() instanceof ScrollCanvas, 5000);
	}

	@Test
	public void job13EffectsOnlyWhenOn() {
		Phone.settings("Quiet", 1, 1);
		Phone.menu(0);
		Pilot pilot = new Pilot();
		int from = Phone.mark();
		pilot.chase(() -> pilot.read("lives") == 2, 30000);
		Phone.pause(pilot.game);
		// The short sleep lets any tone or vibrator line from losing a life reach the log before
		// it is read.
		Phone.sleep(500);
		String quiet = Phone.printedSince(from);
		assertFalse(quiet, quiet.contains("Vibrator") || quiet.contains("Tone"));
		// With effects index 0, losing a life must print a 400 ms vibration and a 440 Hz tone.
		Phone.settings("Loud", 1, 0);
		Phone.menu(0);
		from = Phone.mark();
		pilot.chase(() -> pilot.read("lives") == 2, 30000);
		Phone.pause(pilot.game);
		Phone.sleep(500);
		String loud = Phone.printedSince(from);
		assertTrue(loud, loud.contains("Vibrator 400 ms") && loud.contains("Tone 440 Hz, 30 ms"));
	}

	@Test
	public void job14ExitDestroysTheMidlet() {
		int from = Phone.mark();
		// Menu entry 6 exits, which switches the light off and clears mainMenu.
		Phone.menu(6);
		Phone.waitFor(() -> Phone.printedSince(from).contains("Light off"), 5000);
		assertNull(Phone.get(null, Madair.class, "mainMenu"));
	}
}
