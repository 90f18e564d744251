package com.bririlin.game.screen;

import com.bririlin.games.madair.midp.Madair;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This canvas displays two images until a key is pressed or a scheduled
 * timeout occurs. After that the game's version control is invoked on
 * the listener.
 *
 */
public class SplashScreen extends Canvas
{
	/** The images to display */
	private Image topImage = null;
	private Image bottomImage = null;
	
	/** The listener that takes over when the splash screen ends */
	private BackListener listener = null;

	/**
	 * Drawing happens only once until reset(); later paint calls leave the screen unchanged.
	 */
	protected boolean painted = false;
	
	private Timer timer; 

	private static class ResetTask extends TimerTask 
	{
		private final SplashScreen splashScreen;
	
		private ResetTask(SplashScreen splashScreen) 
		{
			this.splashScreen = splashScreen;
		}
	
		public void run() 
		{
			// Runs on the Timer thread, so reset() and versionControl() run off the UI thread in
			// this path.
			splashScreen.reset();
		}				
	}
	
	/**
	 * Creates the splash screen.
	 * 
	 * @param newListener The listener to call after the display screen has timed out or
	 * 			   a key was pressed.
	 * @param top  The image to display on the top part of the screen
	 * @param bottom The image to display below the top image
	 */
	public SplashScreen(BackListener newListener, Image top, Image bottom)
	{
		super();
		
		listener 	= newListener;
		this.topImage = top;
		this.bottomImage = bottom;

		// create the timer
		timer 		= new Timer();
	}
	
	/**
	 * Called to display the splash screen.
	 * 
	 */
	public void paint(Graphics g)
	{
		if( painted == false )
		{
			// draw the images
			g.setColor(0x00FFFFFF);
			g.fillRect(0,0,getWidth(),getHeight());
			g.drawImage(topImage, 0, 0, Graphics.TOP|Graphics.LEFT);
			// The bottom image is placed directly below the top image.
			g.drawImage(bottomImage, 0, topImage.getHeight(), Graphics.TOP|Graphics.LEFT);

			painted = true;
		}
	}
	
	/**
	 * On any keyboard event stop the displaying.
	 */
	public void keyPressed(int keyCode)
	{
		reset();
	}

	/**
	 * Instructs the {@link SplashScreen} to reset and to hand control to
	 * the {@link SplashScreen#listener} after the given amount of milli-seconds.
	 * 
	 * @param millis the delay in milli-seconds
	 */
	public void scheduleReset(int millis)
	{
		// After reset() the timer is null, so scheduling then does nothing.
		if (timer != null)
		{
			// schedule the display time
			timer.schedule( new ResetTask(this), millis);
		}
	}	
	/**
	 * Invoked by the timer or a key press. Stops the splash screen, drops
	 * the images and hands control back to the game.
	 */
	protected void reset()
	{
		// cancel the timer if it is still running
		if (this.timer != null)
		{
			// cancel() also discards a task that is still pending, so a key press stops the later
			// timed reset.
			timer.cancel();
			timer = null;
		}
		
		this.painted = false;
		
		// drop the images
		this.topImage = null;
		this.bottomImage = null;
		
		// collect all garbage
		System.gc();
		
		// let the game continue
		((Madair)listener).versionControl();
	}	
}
