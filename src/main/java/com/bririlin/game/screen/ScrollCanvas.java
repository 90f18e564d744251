package com.bririlin.game.screen;

import com.bririlin.game.midlet.GameMidlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollCanvas extends Canvas
{
	/**
	 * All fields are static, so a new ScrollCanvas replaces the images and positions of any
	 * earlier one. selected and scrollIndex are not reset by the constructor.
	 */
	private static Image[] headerImages 	= null;
	private static Image[] cursorImages 	= null;
	private static Image[] itemImages 		= null;

	private static int itemX = 0;
	private static int itemY = 0;
	private static int selected = 0;
	private static int scrollIndex = 0;

	private static int itemCount = 0;
	/**
	 * paint() always draws this many rows, so items must hold at least 3 images.
	 */
	private static int displayableCount = 3;
	private static boolean loading = false;
	private static boolean showSMSSend = false;
	
	/**
	 * Creates a scroll box showing a header and a scrollable list of
	 * item images with a selection cursor.
	 * 
	 * @param headerImages
	 * @param items
	 * @param cursorImages
	 * @param itemX
	 * @param itemY 
	 */
	public ScrollCanvas(Image[] headerImages, Image[] items, Image[] cursorImages,
						int itemX, int itemY)
	{
		super();
		ScrollCanvas.headerImages 		= headerImages;
		ScrollCanvas.cursorImages 		= cursorImages;
		itemImages 								= items;
		itemCount								= items.length;
		ScrollCanvas.itemX				= itemX;
		ScrollCanvas.itemY 				= itemY;
	}
	
	/**
	 * Paints the header images and the visible part of the list, starting
	 * at the scroll index, together with the selection indicator.
	 */
	public void paint(Graphics g)
	{
		// paint elements on top of the screen
		g.setColor(0x00FFFFFF);
		g.fillRect(0,0,getWidth(),getHeight());
		
		// One paint shows the message and blocks for one second. It then clears loading and
		// requests a repaint, which draws the list.
		if(showSMSSend)
		{
			showSMSSend = false;
			g.setColor(0x00000000);
			g.drawString("SMS gesendet", 14, 20, Graphics.TOP | Graphics.LEFT);
			try
			{
				Thread.sleep(1000);
			}
			catch (Exception e)
			{
				// ignored
			}
			loading = false;
			repaint();			
		}
		else
		{
		
	
			if(!loading)
			{
			
				// paint the title image
				g.drawImage(headerImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
				g.drawImage(headerImages[1], 0, headerImages[0].getHeight(), Graphics.TOP | Graphics.LEFT);
	
				// paint the list items (displayableCount of them)
				for (int i = 0; i < displayableCount; i++)
				{
					// Rows are stacked by the height of the first item image, so all item images
					// are expected to be the same height.
					g.drawImage(itemImages[scrollIndex + i], 	itemX , 
													itemY + i*(itemImages[0].getHeight()), 
													Graphics.TOP | Graphics.LEFT);
				}
	
				// paint the selection indicator
				g.drawImage(cursorImages[0], itemX - 3  - cursorImages[0].getWidth(), 
												itemY + ((selected - scrollIndex) * (itemImages[0].getHeight())),
											Graphics.TOP | Graphics.LEFT);				
			}
			else
			{
				g.setColor(0x00000000);
				g.drawString("Daten werden\ngeladen.", 10, 20, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * If up is pressed the selection indicator moves up, if down is pressed
	 * it moves down. If scrolling becomes necessary the visible items are
	 * moved; scrolling is controlled by the scrollindex. Right or fire
	 * selects the current item.<br>
	 * 
	 */
	public void keyPressed(int keyCode)
	{
		switch (getGameAction(keyCode))
		{
			case Canvas.RIGHT:
			case Canvas.FIRE:
				// serviceRepaints() forces the "loading" text onto the screen before
				// displayScreen() does its work.
				loading = true;
				repaint();
				serviceRepaints();
				Thread.yield();
				
				// collect all garbage
				System.gc();
				
				GameMidlet.getInstance().displayScreen(selected);
				
				break;
			case Canvas.UP:

				if (selected > 0)
				{
					selected--;
					// Scrolls up just enough to keep the selection visible.
					if (selected < scrollIndex)
					{
						scrollIndex--;
					}
				}
				repaint();
				break;
			case Canvas.DOWN:
				if (selected != itemCount - 1)
				{
					selected++;
					if (selected >= displayableCount)
					{
						// Caps scrollIndex at itemCount - displayableCount. With 5 items it stops
						// at 2, with rows 2 to 4 visible.
						if(scrollIndex+displayableCount != itemCount)
							scrollIndex++;
					}
				}
				repaint();
				break;
		}
	}

	protected void showNotify()
	{
		super.showNotify();
		repaint();
	}

	/**
	 * Stops the loading process.
	 */
	public void stopLoading()
	{
		loading = false;
	}

	/**
	 * Shows a screen saying that an SMS has been sent.
	 */
	public void showSmsSent()
	{
		showSMSSend = true;
	}
	
}
