/*
 * Shows the stored highscores as numbered text on a form with one back command. The constructor
 * adds a shared text item that first reads a loading message. refresh reads the names and scores
 * from HighscoreStore, builds one text block and closes the store again. The back command hands
 * this form to the listener given at construction.
 */
package com.bririlin.game.highscore;

import com.bririlin.game.screen.BackListener;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * <p>
 * This class shows a form and a list of highscores read from the
 * highscore store.
 * </p>
 */
public class HighscoreForm extends Form 
	implements CommandListener 
{
	private static final String LOADING_TEXT = "Lade Highscores";
	private static final String BACK_LABEL = "Zurück";
	

	/**
	 * Static, so every form instance shares this one item and its last rendered text.
	 */
	private static StringItem  	listItem 		= new StringItem( null, LOADING_TEXT );
	
	private static HighscoreStore store = null;
	private static StringBuffer buffer = null;
	
	private static Command backCommand =  new Command( BACK_LABEL, Command.SCREEN, 1 );
	
	private BackListener parentListener = null;

	public HighscoreForm( BackListener listener, String title )
	{
		super( title );

		// append the score items
		this.append( listItem );

		this.addCommand( backCommand );
		this.setCommandListener( this );

		this.parentListener = listener;

		HighscoreStore.closeStore();
	}
	
	public void refresh()
	{
		// render the names
		buffer = new StringBuffer();
		
		int[] scores = HighscoreStore.getScores();
		String[] names = HighscoreStore.getNames();
		
		// Each entry becomes two lines: its rank and name, then its score indented below.
		for ( int i = 0; i < names.length; i++ )
		{
			buffer.append( "" + ( i +1 )  + ". " + names[ i ] + "\n" );
			buffer.append( "   " + scores[ i ] + "\n" );
		}
		
		listItem.setText( buffer.toString() );
		
		HighscoreStore.closeStore();
	}

	public void commandAction( Command c, Displayable d )
	{
		System.gc();
		
		parentListener.back( this );
	}
}
