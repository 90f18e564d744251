/*
 * Shows a list of four help topics and, when one is picked, a form whose single text item is
 * filled with that topic's title and text. Both screens send their commands to commandAction.
 * Selecting a list entry opens the form, the form's back command returns to the list, and the menu
 * command on either screen passes this list to the navigator's back.
 */
package com.bririlin.games.madair.midp;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import com.bririlin.game.midlet.GameMidlet;
import com.bririlin.game.screen.BackListener;

public class HelpScreen extends List implements CommandListener {
	private static final int sectionCount = 4;
	
	/**
	 * sectionTitles, sectionTexts and sectionIcons are parallel arrays, and the list index picks
	 * the same entry in each, so all three must keep the same length and order.
	 */
	private static final String[] sectionTitles = {
		"Aufgabe",
		"Steuerung",
		"Punkte",
		"Highscore"
	};
	private static final String[] sectionTexts = {
		"Ziel ist es mit dem Luftschiff alle Flächen des Spielfeldes zu umrunden ohne mit den bösartigen Vögeln zusammenzustossen. In den meisten Flächen befindet sich eine Zahl. Ist eine Fläche ganz umrundet, bekommt man die Zahl in der Fläche gutgeschrieben. In einigen Flächen befindet sich jedoch keine Zahl sondern ein Gegenstand. Wenn eine Fläche mit einem Gegenstand umrundet wird, bekommt das Luftschiff für begrenzte Zeit besondere Fähigkeiten.",
		"Die Steuerung erfolgt mit den Cursortasten oder mit den Tasten 2, 4, 6, 8.",
		"Die Punkte auf den Linien bringen je 10 Punkte. Nach erfolgter Umrundung einer Fläche, die eine Zahl beinhaltet wird die Zahl zum Score dazugezählt. Die Gegenstände die besondere Fähigkeiten verleihen bringen je 100 Punkte. Für das Erfolgreiche abschließen eines Levels gibt es 1000 Punkte.",
		"Es gibt eine lokale Highscoreliste, die am Handy gespeichert wird und eine sms.top5 Liste, die über das Internet abgerufen werden kann."
	};
	private static final Image[] sectionIcons = {
		Madair.getImage("icn_abort.png"),
		Madair.getImage("icn_abort.png"),
		Madair.getImage("icn_abort.png"),
		Madair.getImage("icn_abort.png")
	};
	private BackListener navigator = null;
	private Form textForm = null;
	private StringItem textItem = null;
	private static Command backCommand = new Command("Zurück", Command.SCREEN, 2);
	private static Command menuCommand = new Command("Menü", Command.EXIT, 3);
	private static Command okCommand = new Command("OK", Command.OK, 2);
	
	public HelpScreen(BackListener _navigator) {
		super("Hilfe", List.IMPLICIT, sectionTitles, sectionIcons);
		navigator = _navigator;
		textForm = new Form("Hilfe");
		// One StringItem serves every topic, and commandAction overwrites its label and text
		// before each time the form is shown.
		textItem = new StringItem(null, null);
		textForm.append(textItem);
		textForm.setCommandListener(this);
		textForm.addCommand(backCommand);
		textForm.addCommand(menuCommand);
		// The list gets only menuCommand, because picks in an IMPLICIT list arrive as
		// List.SELECT_COMMAND.
		addCommand(menuCommand);
		setCommandListener(this);
	}
	
	public void commandAction(Command command, Displayable displayable) {
		if (displayable == this) {
			if (command == List.SELECT_COMMAND) {
				int pos = getSelectedIndex();
				textItem.setLabel(sectionTitles[pos]);
				textItem.setText(sectionTexts[pos]);
				GameMidlet.showScreen(textForm);
			} else {
				System.gc();
				navigator.back(this);
			}
		} else if (displayable == textForm) {
			if (command == menuCommand) {
				System.gc();
				navigator.back(this);
			} else {
				GameMidlet.showScreen(this);
			}
		}
	}
}
