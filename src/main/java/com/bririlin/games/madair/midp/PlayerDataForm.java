/*
 * Edits the player name and the effects and sms.top5 flags stored by GameSettings, and mirrors
 * them in public static fields. loadSettings copies the stored values into the form fields and the
 * statics. OK writes the form back through saveSettings, and both OK and cancel close the store
 * and return through the navigator. A stored index of 0 ("Ein" or "Ja") maps to true and any other
 * value to false.
 */
package com.bririlin.games.madair.midp;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import com.bririlin.game.screen.BackListener;

public class PlayerDataForm extends Form implements CommandListener {
	private BackListener navigator = null;
	private TextField nameField = null;
	private ChoiceGroup top5Choice = null;
	private ChoiceGroup effectsChoice = null;
	private Command okCommand = null;
	private Command cancelCommand = null;
	/**
	 * Index 0 must stay the yes or on choice, because a stored 0 is read as enabled.
	 */
	private static String[] yesNoItems = new String[] {"Ja", "Nein"};
	private static String[] onOffItems = new String[] {"Ein", "Aus"};
	
	public static boolean top5Enabled = false;
	public static boolean effectsEnabled = true;
	public static boolean settingsLoaded = true;
	public static String playerName = null;
	
	public PlayerDataForm(BackListener _navigator) {
		super("Spielerdaten");
		navigator = _navigator;
		
		// The field accepts at most 10 characters.
		nameField = new TextField("Name", "", 10, TextField.ANY);
		effectsChoice = new ChoiceGroup("Effekte ein?", ChoiceGroup.EXCLUSIVE, onOffItems, null);
		top5Choice = new ChoiceGroup("sms.top5", ChoiceGroup.EXCLUSIVE, yesNoItems, null);
		
		okCommand = new Command("OK", Command.SCREEN, 2);
		cancelCommand = new Command("Abbruch", Command.EXIT, 2);

		append(nameField);
		append(effectsChoice);
		append(top5Choice);
		addCommand(okCommand);
		addCommand(cancelCommand);
		setCommandListener(this);
		loadSettings();
		GameSettings.closeStore();
	}
	
	public void loadSettings() {
		playerName = GameSettings.getPlayerName();
		nameField.setString(playerName);
		
		int tmpEffects = GameSettings.getEffectsSetting();
		// The stored int is used directly as the choice index, so it must be 0 or 1.
		effectsChoice.setSelectedIndex(tmpEffects, true);
		
		if (tmpEffects == 0) {
			effectsEnabled = true;
		} else {
			effectsEnabled = false;
		}
		
		int tmpTop5 = GameSettings.getTop5Setting();
		top5Choice.setSelectedIndex(tmpTop5, true);
		
		if (tmpTop5 == 0) {
			top5Enabled = true;
		} else {
			top5Enabled = false;
		}
		
		// Closes the store that the getters above opened.
		GameSettings.closeStore();
	}
	
	public void commandAction(Command _cb, Displayable _form) {
		if (_cb == okCommand) {
			int tmpTop5 = top5Choice.getSelectedIndex();
			int tmpEffects = effectsChoice.getSelectedIndex();
			
			playerName = nameField.getString().trim();
			// A trimmed name longer than 10 characters is cut to its first 9, so an 11-character
			// name keeps 9.
			if (playerName.length() > 10) playerName = playerName.substring(0, 9);
			GameSettings.saveSettings(playerName, tmpTop5, tmpEffects);
			if (tmpTop5 == 0) {
				top5Enabled = true;
			} else {
				top5Enabled = false;
			}
			if (tmpEffects == 0) {
				effectsEnabled = true;
			} else {
				effectsEnabled = false;
			}
		}
		// Runs for both commands, so cancel saves nothing but still closes the store and goes
		// back.
		GameSettings.closeStore();
		System.gc();
		navigator.back(this);
	}
}
