/*
 * Stand-in for the Siemens game API's ExtendedImage (com.siemens.mp.game),
 * which no registry serves: a mutable image that is put straight on the
 * phone's screen. Under MicroEmulator the screen is the display component of
 * its window; where there is none (headless) blitToScreen draws nothing.
 */
package com.siemens.mp.game;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;

public class ExtendedImage
{
	private Image image;

	public ExtendedImage(Image image)
	{
		this.image = image;
	}

	public Image getImage()
	{
		return image;
	}

	/** Fills the whole image: 0 is white, any other color black. */
	public void clear(byte color)
	{
		Graphics g = image.getGraphics();
		g.setColor(color == 0 ? 0x00FFFFFF : 0x00000000);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
	}

	/** Puts the image on the screen at (x, y) of the canvas. */
	public void blitToScreen(int x, int y)
	{
		Window[] windows = Window.getWindows();
		for (int i = 0; i < windows.length; i++)
		{
			Component screen = findScreen(windows[i]);
			if (screen != null)
			{
				MutableImage display = ((DisplayComponent) screen).getDisplayImage();
				if (display == null)
				{
					return;
				}
				Rectangle origin = ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayPaintable();
				synchronized (display)
				{
					display.getGraphics().drawImage(image, origin.x + x, origin.y + y, Graphics.TOP | Graphics.LEFT);
				}
				screen.repaint();
				return;
			}
		}
	}

	private static Component findScreen(Component component)
	{
		if (component instanceof DisplayComponent)
		{
			return component;
		}
		if (component instanceof Container)
		{
			Component[] children = ((Container) component).getComponents();
			for (int i = 0; i < children.length; i++)
			{
				Component screen = findScreen(children[i]);
				if (screen != null)
				{
					return screen;
				}
			}
		}
		return null;
	}
}
