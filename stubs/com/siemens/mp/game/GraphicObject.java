/*
 * Stand-in for the Siemens game API's GraphicObject (com.siemens.mp.game),
 * which no registry serves: only the members that Madair calls.
 */
package com.siemens.mp.game;

import javax.microedition.lcdui.Graphics;

public abstract class GraphicObject
{
	boolean visible = true;

	public void setVisible(boolean visible)
	{
		this.visible = visible;
	}

	/** Draws the object with its top left corner at (x, y). */
	abstract void paint(Graphics g, int x, int y);
}
