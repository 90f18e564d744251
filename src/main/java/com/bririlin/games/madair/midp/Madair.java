/*
 * Runs the game application. At construction it builds the scrolling main menu, the options list,
 * the score-clearing confirmation list and the player form, and at launch it shows a splash
 * screen. Menu picks and command events are routed to the game canvas, the options, an sms.top5
 * request, the highscores, help or exit. Screens live in static fields and several are created on
 * first use, and screens that go back return here through back. Sounds play on a new thread for
 * each call, and SMS replies arrive through receiveData, which shows an alert before the menu.
 */
package com.bririlin.games.madair.midp;

import com.siemens.mp.game.Light;
import com.siemens.mp.game.Sound;
import com.siemens.mp.io.Connection;
import com.siemens.mp.io.ConnectionListener;

import java.util.Calendar;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import com.bririlin.game.highscore.HighscoreForm;
import com.bririlin.game.highscore.HighscoreStore;
import com.bririlin.game.midlet.GameMidlet;
import com.bririlin.game.screen.BackListener;
import com.bririlin.game.screen.ScrollCanvas;
import com.bririlin.game.screen.SplashScreen;

public final class Madair
	extends GameMidlet
	implements BackListener, ConnectionListener, CommandListener {
	
	/**
	 * These icons load once when the class initialises, and getImage yields null for any image it
	 * cannot read.
	 */
	public static final Image iconOk = getImage("icn_ok.png");
	public static final Image iconCancel = getImage("icn_cancel.png");
	public static final Image iconAbort = getImage("icn_abort.png");
	public static final Image iconNames = getImage("icn_names.png");
	public static final Image iconScore = getImage("icn_score2.png");
	/**
	 * The order matches optionLabels, and confirmIcons matches yesNoItems.
	 */
	private static final Image[] optionIcons = {iconNames, iconScore, iconCancel};
	private static final Image[] confirmIcons = {iconOk, iconCancel};
	private static ScrollCanvas mainMenu = null;
	private static GameCanvas gameScreen = null;
	private static Thread gameThread = null;
	private static Thread soundThread = null;
	private static Displayable playerScreen = null;
	private static Displayable helpScreen = null;
	private static Displayable highscoreScreen = null;
	private static Alert highscoreAlert;
	private static Connection smsConnection;
	public static List scrnOptions = null;
	private static List clearScoresList = null;
	private static final String[] yesNoItems = new String[] {"Ja", "Nein"};
	private static final String[] optionLabels = new String[] {"Spielerdaten", "Highscores löschen", "Zurück"};
	private String expiredMessage = "Die Gültigkeitsdauer dieser Applikation ist abgelaufen, die aktuelle Version finden Sie auf Ihrem WAP-Portal";
	private static SoundPlayer soundPlayer = null;
	
	/**
	 * Plays one of four fixed tone sequences chosen by tone, sleeping after each tone so the next
	 * one follows it. Case 0 takes 400 ms of sleeps, case 1 takes 295 ms, case 2 takes 285 ms (a
	 * 100 ms tone followed by a 150 ms sleep), and case 3 plays sixteen 41 ms tones for 656 ms.
	 * Any other value plays nothing, and any exception, including an interrupt, ends the sequence
	 * without notice.
	 */
	public class SoundPlayer implements Runnable {
		/**
		 * Read once when run reaches the switch, so a later setTone only changes threads that have
		 * not reached it yet.
		 */
		private int tone = 0;
		
		public void setTone(int newTone) {
			tone = newTone;
		}
		
		public void run() {
			try {
				switch (tone) {
					case 0:
						Sound.playTone(440, 30);
						Thread.sleep(30);
						Sound.playTone(660, 30);
						Thread.sleep(30);
						Sound.playTone(440, 40);
						Thread.sleep(40);
						Sound.playTone(220, 100);
						Thread.sleep(100);
						Sound.playTone(110, 200);
						Thread.sleep(200);
						break;
					case 1:
						Sound.playTone(200, 40);
						Thread.sleep(40);
						Sound.playTone(250, 30);
						Thread.sleep(30);
						Sound.playTone(350, 25);
						Thread.sleep(25);
						Sound.playTone(500, 25);
						Thread.sleep(25);
						Sound.playTone(700, 25);
						Thread.sleep(25);
						Sound.playTone(350, 25);
						Thread.sleep(25);
						Sound.playTone(500, 25);
						Thread.sleep(25);
						Sound.playTone(700, 25);
						Thread.sleep(25);
						Sound.playTone(950, 25);
						Thread.sleep(25);
						Sound.playTone(1250, 25);
						Thread.sleep(25);
						Sound.playTone(1600, 25);
						Thread.sleep(25);
						break;
					case 2:
						Sound.playTone(440, 100);
						Thread.sleep(150);
						Sound.playTone(880, 75);
						Thread.sleep(75);
						Sound.playTone(1320, 60);
						Thread.sleep(60);
						break;
					case 3:
						Sound.playTone(698, 41);
						Thread.sleep(41);
						Sound.playTone(784, 41);
						Thread.sleep(41);
						Sound.playTone(880, 41);
						Thread.sleep(41);
						Sound.playTone(988, 41);
						Thread.sleep(41);
						Sound.playTone(1109, 41);
						Thread.sleep(41);
						Sound.playTone(1245, 41);
						Thread.sleep(41);
						Sound.playTone(1397, 41);
						Thread.sleep(41);
						Sound.playTone(1568, 41);
						Thread.sleep(41);
						Sound.playTone(784, 41);
						Thread.sleep(41);
						Sound.playTone(880, 41);
						Thread.sleep(41);
						Sound.playTone(988, 41);
						Thread.sleep(41);
						Sound.playTone(1109, 41);
						Thread.sleep(41);
						Sound.playTone(1245, 41);
						Thread.sleep(41);
						Sound.playTone(1397, 41);
						Thread.sleep(41);
						Sound.playTone(1568, 41);
						Thread.sleep(41);
						Sound.playTone(1760, 41);
						Thread.sleep(41);
						break;
				}
			} catch (Exception e) {}
		}
	}	
	
	public Madair() {
		super();
		
		System.gc();
		Thread.yield();
		setInstance(this);
		
		// create images for the main menu
		Image menuSprites[] = {
			Madair.getImage("mnu_new.png"),
			Madair.getImage("mnu_cont.png"),
			Madair.getImage("mnu_options.png"),
			Madair.getImage("mnu_top5.png"),
			Madair.getImage("mnu_scores.png"),
			Madair.getImage("mnu_help.png"),
			Madair.getImage("mnu_exit.png")
		};
		Image menuScreen[] = {
			Madair.getImage("mnuscrn_1.png"),
			Madair.getImage("mnuscrn_2.png")
		};
		Image menuPointer[] = {
			Madair.getImage("selection.png")
		};
		
		mainMenu = new ScrollCanvas(
			menuScreen, menuSprites, menuPointer,
			15, 45
		);
		
		// Clearing the locals lets the final System.gc reclaim these arrays once nothing else
		// refers to them.
		menuPointer = null;
		menuSprites = null;
		menuScreen = null;
		// Each store is opened once and closed again at start, before the player form reads the
		// settings.
		HighscoreStore.ensureOpen();
		HighscoreStore.closeStore();
		GameSettings.ensureOpen();
		GameSettings.closeStore();
		// The form's constructor reads the settings, which reopens that store, so it is closed
		// again here.
		playerScreen = new PlayerDataForm(this);
		GameSettings.closeStore();
		scrnOptions = new List("Optionen", List.IMPLICIT, optionLabels, optionIcons);
		clearScoresList = new List("Highscores löschen?", List.IMPLICIT, yesNoItems, confirmIcons);
		scrnOptions.setCommandListener(this);
		clearScoresList.setCommandListener(this);
		soundPlayer = new SoundPlayer();
		// Registers this object so that incoming SMS replies are delivered to receiveData.
		Connection.setListener(this);
		System.gc();
	}
	
	
	public void startApp() {
		Light.setLightOn();
		
		Image introMadair1 = null;
		Image introMadair2 = null;
		
		try {
			// If loading fails the images stay null and are passed to the splash screen as they
			// are.
			introMadair1 = Image.createImage("/intro_madair_1.png");
			introMadair2 = Image.createImage("/intro_madair_2.png");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		SplashScreen splash = new SplashScreen(this, introMadair1, introMadair2);
		splash.scheduleReset(5000);		
		showScreen(splash);
		
		introMadair1 = null;
		introMadair2 = null;
		splash = null;
		System.gc();
	}
	
	public void pauseApp() {
	}
		
	public void destroyApp(boolean unconditional) {
		Light.setLightOff();
		gameThread = null;
		mainMenu = null;
		playerScreen = null;
		helpScreen = null;
		highscoreScreen = null;
		gameScreen = null;
	}
	
	/**
	 * The player form returns to the options list, and every other screen returns to the main menu
	 * after its loading state is stopped.
	 */
	public void back(Displayable last) {
		if (last == playerScreen) {
			switchScreen(scrnOptions);
		} else {
			mainMenu.stopLoading();
			switchScreen(mainMenu);
		}
	}
	
	/**
	 * Maps a main menu index to an action: 0 new game, 1 continue, 2 options, 3 sms.top5 request,
	 * 4 highscores, 5 help, 6 exit. Any other index does nothing.
	 */
	public void displayScreen(int idx) {
		switch (idx) {
			case 0: // new game
				// startGame is called only when an existing canvas is reused for a new game.
				if (gameScreen == null) {
					gameScreen = new GameCanvas(this);
				} else {
					gameScreen.startGame();
				}
				// Each pick starts a new thread running the canvas and overwrites the previous
				// thread reference.
				gameThread = new Thread(gameScreen);
				gameThread.start();
				super.switchScreen(gameScreen);
				break;
			case 1: // continue
				// Continue reuses the existing canvas without calling startGame, so play goes on
				// from its current state.
				if (gameScreen == null) {
					gameScreen = new GameCanvas(this);
				}
				gameThread = new Thread(gameScreen);
				gameThread.start();
				super.switchScreen(gameScreen);
				break;
			case 2: // options
				super.switchScreen(scrnOptions);
				break;
			case 3: // sms.top5
				// Sends the fixed request "102|10" by SMS. On success the menu shows its sent
				// notice, otherwise its loading state is stopped, and the reply arrives later
				// through receiveData.
				if (sendSMS("102|10")) {
					mainMenu.showSmsSent();
				} else {
					mainMenu.stopLoading();
				}
				super.switchScreen(mainMenu);
				break;
			case 4: // zeige highscores
				if (highscoreScreen == null) highscoreScreen = new HighscoreForm(this, "Highscores");
				((HighscoreForm)highscoreScreen).refresh();
				super.switchScreen(highscoreScreen);
				break;
			case 5: // help
				if (helpScreen == null) helpScreen = new HelpScreen(this);
				super.switchScreen(helpScreen);
				break;
			case 6:
				destroyApp(false);
				notifyDestroyed();
				break;
		}
	}
	
	/**
	 * Each call starts a new thread on the one shared SoundPlayer, so calls in quick succession
	 * can play at the same time.
	 */
	public static void playSound(int tone) {
		soundPlayer.setTone(tone);
		soundThread = new Thread(soundPlayer);
		soundThread.start();
	}
	
	public void versionControl() {
		Calendar dateExpire = Calendar.getInstance();
		Calendar dateNow = Calendar.getInstance();
		dateExpire.set(Calendar.YEAR, 2002);
		dateExpire.set(Calendar.MONTH, Calendar.MAY);
		dateExpire.set(Calendar.HOUR_OF_DAY, 0);
		dateExpire.set(Calendar.MINUTE, 0);
		dateExpire.set(Calendar.SECOND, 0);
		
		mainMenu.stopLoading();
		getDisplay().setCurrent(mainMenu);
	}
	
	
	/**
	 * A reply starting with '+' gets the game title and a congratulation in front of its remaining
	 * text, and any other reply just loses its first character. In both cases the game is stopped,
	 * loading ends, and the alert is shown with the main menu behind it.
	 */
	public void receiveData(byte[] data) {
		String message = new String(data);
		if (message.startsWith("+")) {
			message = "Madair\n\nGratuliere! Du bist " + message.substring(1);
		} else {
			message = message.substring(1);
		}
		if (gameScreen != null) gameScreen.stop();
		mainMenu.stopLoading();
		if (highscoreAlert == null) {
			// The alert is created once, and later replies only replace its text.
			highscoreAlert = new Alert("Highscore", message, null, AlertType.INFO);
		} else {
			highscoreAlert.setString(message);
		}
		// MIDP shows the alert first and switches to mainMenu once it is dismissed.
		getDisplay().setCurrent(highscoreAlert, mainMenu);
	}
	
	/**
	 * The connection is created on first use and reused after that. Any exception from send is
	 * reported as false instead of being thrown.
	 */
	public static boolean sendSMS(String _data) {
		if (smsConnection == null) {
			smsConnection = new Connection("SMS:" + "+490000000000");
		}
		try {
			smsConnection.send(_data.getBytes());
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	
	/**
	 * Loads an image from the root of the application's resources by putting '/' in front of the
	 * name, running gc first. Any failure returns null.
	 */
	public static Image getImage(String _res) {
		System.gc();
		Image result = null;
		try {
			result = Image.createImage("/" + _res);
		} catch (Exception e) {}
		return result;
	}
	
	/**
	 * On the options list, index 0 opens the player form with freshly loaded settings, 1 asks for
	 * confirmation and 2 returns to the menu. On the confirmation list, index 0 ("Ja") clears the
	 * scores, and both answers go back to options.
	 */
	public void commandAction(Command command, Displayable displayable) {
		if (displayable == scrnOptions) {
			if (scrnOptions.getSelectedIndex() == 0) {
				// The form is created again here if destroyApp has cleared the field.
				if (playerScreen == null) playerScreen = new PlayerDataForm(this);
				((PlayerDataForm)playerScreen).loadSettings();
				super.switchScreen(playerScreen);
			} else if (scrnOptions.getSelectedIndex() == 1) {
				// highscores löschen
				switchScreen(clearScoresList);
			} else if (scrnOptions.getSelectedIndex() == 2) {
				mainMenu.stopLoading();
				switchScreen(mainMenu);
			}
		} else if (displayable == clearScoresList) {
			if (clearScoresList.getSelectedIndex() == 0) {
				// ja
				HighscoreStore.resetScores();
				// The score store is closed again right after the reset.
				HighscoreStore.closeStore();
				switchScreen(scrnOptions);
			} else {
				// nein
				switchScreen(scrnOptions);
			}
		}
	}
}
