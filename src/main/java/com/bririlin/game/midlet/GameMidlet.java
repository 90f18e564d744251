package com.bririlin.game.midlet;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * This is a base class for MIDlet based games. It handles state
 * and output screen handling.
 * 
 */
public abstract class GameMidlet extends MIDlet
{
	// states the midlet can be in
	private final static int STATE_NONE = 0;
	/**
	 * Indexed by state value: index 0 is STATE_NONE and 1 to 8 follow the constants below. Keep
	 * both in the same order.
	 */
	final static String[] STATE_NAMES = { "null", "STARTUP", "WRONG_DEVICE", "MENU", 
				"EXIT_GAME", "CONTINUE_GAME", "NEW_GAME", "GAME_RUNNING", "GAME_PAUSED" };
	/**
	 * Each state is the previous one plus 1, giving STARTUP = 1 up to GAME_PAUSED = 8.
	 */
	public final static int STATE_STARTUP = STATE_NONE + 1;
	public final static int STATE_WRONG_DEVICE = STATE_STARTUP + 1;
	public final static int STATE_MENU = STATE_WRONG_DEVICE + 1; 
	public final static int STATE_EXIT_GAME = STATE_MENU + 1;
	public final static int STATE_CONTINUE_GAME = STATE_EXIT_GAME + 1;
	public final static int STATE_NEW_GAME = STATE_CONTINUE_GAME + 1;
	public final static int STATE_GAME_RUNNING = STATE_NEW_GAME + 1; 
	public final static int STATE_GAME_PAUSED = STATE_GAME_RUNNING + 1;

	// definition of current state
	public static int currentState = STATE_STARTUP;
	
	// definition of previous state
	public static int previousState = STATE_STARTUP;

	// self reference for static methods
	public static GameMidlet instance = null;
	
	/**
	 * Stores the instance reference for the static methods.
	 */
	public GameMidlet() {
		// The static helpers use this reference and stay unusable until a GameMidlet has been
		// constructed.
		instance = this;
	}
	
	/**
	 * Start midlet application.
	 */
	public abstract void startApp();

	/**
	 * Called by the environment to pause the application.
	 */
	public abstract void pauseApp();	

	/**
	 * Destroys the app.
	 */
	protected abstract void destroyApp(boolean unconditional); 	
	
	/**
	 * Retrieve the state.
	 * @return the current state
	 */
	public static int getState() {
		return currentState;
	}
	
	/**
	 * Set the state of the this application.
	 * @param nstate
	 */
	public static void setState( int nstate ){
		// Only one step of history is kept. Setting the same state twice makes previousState equal
		// currentState.
		previousState = currentState;
		currentState = nstate;
	}
	
	/**
	 * Return the previous state.
	 * @return the previous state
	 */
	public static int getPreviousState(){
		return previousState;
	}

	/**
	 * Retrieve the midlets display
	 * @return the display of the {@link GameMidlet} instance
	 */
	public static Display getDisplay()
	{
		// Needs instance to be set, either by the constructor or by setInstance().
		return Display.getDisplay( instance );
	}
	
	/**
	 * Shows the given displayable on the display.
	 * @param d
	 */
	public static void showScreen( Displayable d){
		getDisplay().setCurrent( d );
	}
	
	/**
	 * Sets the singleton instance
	 * @param midlet
	 */
	public static void setInstance( GameMidlet midlet){
		instance = midlet;
	}

	/**
	 * Convenience method to retrieve instance.
	 * @return the instance
	 */
	public static GameMidlet getInstance()
	{
		return instance; 
	}
	
	/**
	 * Switch to the given screen.
	 * 
	 * @param displayable the canvas item to render	   
	 */
	public void switchScreen(Displayable displayable)
	{
	   showScreen(displayable);
	}


	/**
	 * Shows the screen with the given index; does nothing by default.
	 */
	public void displayScreen(int i) {
	
	}
}
