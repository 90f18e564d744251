/*
 * Stand-in for the Siemens game API's Sprite (com.siemens.mp.game), which no
 * registry serves: a 1 bit a pixel sprite with a mask and several frames,
 * only the members that Madair calls.
 */
package com.siemens.mp.game;

import javax.microedition.lcdui.Graphics;

public class Sprite extends GraphicObject
{
	private byte[] pixels;
	private int pixelOffset;
	private byte[] mask;
	private int maskOffset;
	private int width;
	private int height;
	private int frameCount;
	private int frame = 0;
	private int x = 0;
	private int y = 0;
	private int collisionX = 0;
	private int collisionY = 0;
	private int collisionWidth;
	private int collisionHeight;

	/**
	 * The bitmaps hold 8 pixels a byte, highest bit leftmost, rows of
	 * width / 8 bytes and the frames one after the other.
	 */
	public Sprite(byte[] pixels, int pixelOffset, int width, int height,
				  byte[] mask, int maskOffset, int frameCount)
	{
		this.pixels = pixels;
		this.pixelOffset = pixelOffset;
		this.width = width;
		this.height = height;
		this.mask = mask;
		this.maskOffset = maskOffset;
		this.frameCount = frameCount;
		collisionWidth = width;
		collisionHeight = height;
	}

	public void setFrame(int frame)
	{
		if (frame >= 0 && frame < frameCount)
		{
			this.frame = frame;
		}
	}

	public void setPosition(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	/** Sets the rectangle that collides, relative to the top left corner. */
	public void setCollisionRectangle(int x, int y, int width, int height)
	{
		collisionX = x;
		collisionY = y;
		collisionWidth = width;
		collisionHeight = height;
	}

	public boolean isCollidingWith(Sprite other)
	{
		int left = x + collisionX;
		int top = y + collisionY;
		int otherLeft = other.x + other.collisionX;
		int otherTop = other.y + other.collisionY;
		return left < otherLeft + other.collisionWidth && otherLeft < left + collisionWidth
			&& top < otherTop + other.collisionHeight && otherTop < top + collisionHeight;
	}

	/** Draws the masked pixels of the current frame: black where set, else white. */
	void paint(Graphics g, int originX, int originY)
	{
		int rowBytes = width / 8;
		int frameStart = frame * rowBytes * height;
		for (int row = 0; row < height; row++)
		{
			for (int column = 0; column < width; column++)
			{
				int index = frameStart + row * rowBytes + column / 8;
				int bit = 0x80 >> (column % 8);
				if ((mask[maskOffset + index] & bit) != 0)
				{
					g.setColor((pixels[pixelOffset + index] & bit) != 0 ? 0x00000000 : 0x00FFFFFF);
					g.fillRect(originX + x + column, originY + y + row, 1, 1);
				}
			}
		}
	}
}
