/*
 * Stand-in for the Siemens game API's GraphicObjectManager
 * (com.siemens.mp.game), which no registry serves: only the members that
 * Madair calls.
 */
package com.siemens.mp.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class GraphicObjectManager
{
	private Vector objects = new Vector();

	public void addObject(GraphicObject object)
	{
		objects.addElement(object);
	}

	/** Draws each visible object into the image, in the order added, moved by (x, y). */
	public void paint(ExtendedImage image, int x, int y)
	{
		Graphics g = image.getImage().getGraphics();
		for (int i = 0; i < objects.size(); i++)
		{
			GraphicObject object = (GraphicObject) objects.elementAt(i);
			if (object.visible)
			{
				object.paint(g, x, y);
			}
		}
	}
}
