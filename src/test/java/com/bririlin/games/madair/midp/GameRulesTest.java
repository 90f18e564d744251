/*
 * Drives one running Madair MIDlet, started once through Phone, to check the rules the menu jobs
 * rest on. It covers the high score store's ranking and first-open defaults, the settings store's
 * defaults, the MIDlet's state and screen switching, and region clearing with its points and bonus
 * modes. It also checks game over with and without a top 5 prompt, and a top 5 reply. Every test
 * shares the phone's record stores and screens, so several reset the high scores before reading
 * them. Pilot flies the airship and reads the game's fields by reflection.
 */
package com.bririlin.games.madair.midp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Alert;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import com.bririlin.game.highscore.HighscoreStore;
import com.bririlin.game.midlet.GameMidlet;
import com.bririlin.game.screen.ScrollCanvas;

/** The rules that the jobs rest on, through the running MIDlet. */
public class GameRulesTest {
	/** The regions of the levels and the points that each one gives. */
	private static final int[] REGIONS = {0, 13, 30, 39, 42, 45};
	/**
	 * POINTS[i] is what clearing REGIONS[i] adds, so clearing region 13 gives 40.
	 */
	private static final int[] POINTS = {20, 40, 80, 100, 100, 100};

	@BeforeClass
	public static void startPhone() {
		// Phone.start returns at once if the MIDlet already runs, so this class and MadairTest
		// share one phone.
		Phone.start();
	}

	@Test
	public void highscoresInsertInOrderAndMoveTheLowerDown() {
		HighscoreStore.resetScores();
		// insertScore returns the 1-based rank: B 100 goes above A 50, C 70 lands between them at
		// 2, and D 10 comes fourth behind B, C and A.
		assertEquals(1, HighscoreStore.insertScore("A", 50));
		assertEquals(1, HighscoreStore.insertScore("B", 100));
		assertEquals(2, HighscoreStore.insertScore("C", 70));
		assertEquals(4, HighscoreStore.insertScore("D", 10));
		assertEquals(5, HighscoreStore.insertScore("E", 5));
		// With five entries held, a score below all of them returns -1 and is not stored.
		assertEquals(-1, HighscoreStore.insertScore("F", 1));
		assertArrayEquals(new String[] {"B", "C", "A", "D", "E"}, HighscoreStore.getNames());
		assertArrayEquals(new int[] {100, 70, 50, 10, 5}, HighscoreStore.getScores());
		assertEquals(70, HighscoreStore.getScore("C"));
		assertEquals(-1, HighscoreStore.getScore("nobody"));
		HighscoreStore.closeStore();
	}

	@Test
	public void getIntOfARecordThatHoldsNoNumberIsMinusOne() {
		HighscoreStore.resetScores();
		HighscoreStore.closeStore();
		HighscoreStore store = new HighscoreStore();
		store.open();
		// After a reset, SLOT_1 holds no number and reads as -1, while SLOT_2 reads as 0.
		assertEquals(-1, store.getInt(HighscoreStore.SLOT_1));
		assertEquals(0, store.getInt(HighscoreStore.SLOT_2));
		store.close();
	}

	@Test
	public void storesAreCreatedAndInitialisedOnFirstOpen() throws Exception {
		HighscoreStore.closeStore();
		// The store must be closed first, as MIDP refuses to delete an open record store; the next
		// getNames then recreates it with five "leer" entries of 0.
		RecordStore.deleteRecordStore("__score_store");
		for (int i = 0; i < 5; i++) {
			assertEquals("leer", HighscoreStore.getNames()[i]);
			assertEquals(0, HighscoreStore.getScores()[i]);
		}
		HighscoreStore.closeStore();
		GameSettings.closeStore();
		RecordStore.deleteRecordStore(GameSettings.storeName);
		assertEquals("Anonym", GameSettings.getPlayerName());
		assertEquals(0, GameSettings.getTop5Setting());
		assertEquals(0, GameSettings.getEffectsSetting());
		GameSettings.closeStore();
	}

	@Test
	public void gameMidletKeepsStateInstanceAndScreen() {
		GameMidlet.setState(GameMidlet.STATE_MENU);
		GameMidlet.setState(GameMidlet.STATE_GAME_PAUSED);
		assertEquals(GameMidlet.STATE_GAME_PAUSED, GameMidlet.getState());
		assertEquals(GameMidlet.STATE_MENU, GameMidlet.getPreviousState());
		assertSame(Phone.madair, GameMidlet.getInstance());
		Phone.waitFor(() -> Phone.current() instanceof ScrollCanvas, 5000);
		GameMidlet.showScreen(Madair.scrnOptions);
		Phone.waitFor(() -> Phone.current() == Madair.scrnOptions, 5000);
		// Entry 2 of the options list leads back to the menu.
		Phone.select(Madair.scrnOptions, 2);
		Phone.waitFor(() -> Phone.current() instanceof ScrollCanvas, 5000);
	}

	@Test
	public void regionsClearWithTheirPointsAndBonusModes() {
		Phone.menu(0);
		Pilot pilot = new Pilot();
		// neighbourCounts holds, for each region, the dots still beside it; a region counts as
		// cleared once this reaches 0 or less.
		byte[] left = (byte[]) Phone.get(null, GameCanvas.class, "neighbourCounts");
		assertEquals(129, pilot.read("totalDots"));
		int[] dotsBeside = {27, 27, 27, 30, 30, 26};
		for (int i = 0; i < REGIONS.length; i++) assertEquals(dotsBeside[i], left[REGIONS[i]]);

		clear(pilot, 0);
		assertEquals(scoreOf(pilot, left), pilot.read("score"));
		clear(pilot, 45);
		// Clearing region 45 gives playerState 2, the mode in which Pilot marks no bird as
		// dangerous.
		assertEquals(2, pilot.read("playerState"));
		Phone.menu(1);
		pilot.chase(() -> birdsEaten(pilot) > 0, 10000);
		Phone.pause(pilot.game);
		// Each bird with enemyState 4 adds 100 on top of dots and region points.
		assertEquals(scoreOf(pilot, left) + 100 * birdsEaten(pilot), pilot.read("score"));
		clear(pilot, 42);
		assertEquals(4, pilot.read("playerState"));
		clear(pilot, 39);
		assertEquals(3, pilot.read("playerState"));
	}

	/** Eats the dots beside a region until it is cleared, then pauses. */
	private static void clear(Pilot pilot, int region) {
		byte[] left = (byte[]) Phone.get(null, GameCanvas.class, "neighbourCounts");
		// Menu entry 1 resumes the paused game, which clear needs after each pause.
		if (!(Phone.current() instanceof GameCanvas)) Phone.menu(1);
		// Region cells hold 10 + region in the grid, so the goal is a dot (2) with such a cell on
		// any side.
		pilot.fly((c, r) -> pilot.grid[r][c] == 2 && (pilot.grid[r - 1][c] == 10 + region
				|| pilot.grid[r + 1][c] == 10 + region || pilot.grid[r][c - 1] == 10 + region
				|| pilot.grid[r][c + 1] == 10 + region), true, () -> left[region] <= 0, 30000);
		Phone.pause(pilot.game);
	}

	private static int scoreOf(Pilot pilot, byte[] left) {
		int score = 10 * pilot.read("dotsEaten");
		// For example, 5 dots eaten with only region 0 cleared gives 50 + 20 = 70.
		for (int i = 0; i < REGIONS.length; i++) if (left[REGIONS[i]] <= 0) score += POINTS[i];
		return score;
	}

	private static int birdsEaten(Pilot pilot) {
		int eaten = 0;
		for (int i = 0; i < pilot.read("activeEnemies"); i++) if (pilot.birds("enemyState")[i] == 4) eaten++;
		return eaten;
	}

	@Test
	public void gameOverWithoutTop5GoesBackWithTheScoreAndNoSms() {
		// Top 5 index 1 turns the prompt off, so the score goes straight into the high scores and
		// no SMS line is printed.
		Phone.settings("Solo", 1, 1);
		HighscoreStore.resetScores();
		Phone.menu(0);
		Pilot pilot = new Pilot();
		int from = Phone.mark();
		pilot.eat(() -> pilot.read("dotsEaten") >= 2, 10000);
		pilot.chase(() -> pilot.read("lives") == 0, 60000);
		int score = pilot.read("score");
		Phone.waitFor(() -> Phone.current() instanceof ScrollCanvas, 5000);
		assertEquals(score, HighscoreStore.getScore("Solo"));
		assertFalse(Phone.printedSince(from).contains("SMS to"));
	}

	@Test
	public void gameOverWithTop5SendsNoSmsWhenThePromptIsNotAnswered() {
		Phone.settings("Pilot", 0, 1);
		Phone.menu(0);
		Pilot pilot = new Pilot();
		int from = Phone.mark();
		pilot.chase(() -> pilot.read("lives") == 0, 60000);
		// Nothing answers the prompt, so the game goes back to the menu without sending.
		Phone.waitFor(() -> Phone.get(pilot.game, "promptShown") == Boolean.TRUE, 5000);
		Phone.waitFor(() -> Phone.current() instanceof ScrollCanvas, 10000);
		assertFalse(Phone.printedSince(from).contains("SMS to"));
	}

	@Test
	public void top5ReplyWithoutPlusShowsTheTextLessItsFirstCharacter() {
		// A reply starting with '-' shows the rest of its text as an alert.
		Phone.madair.receiveData("-Kein Rang".getBytes());
		Phone.waitFor(() -> Phone.current() instanceof Alert, 5000);
		assertEquals("Kein Rang", ((Alert) Phone.current()).getString());
		Phone.command(Phone.current(), Alert.DISMISS_COMMAND);
		Phone.waitFor(() -> Phone.current() instanceof ScrollCanvas, 5000);
	}
}
