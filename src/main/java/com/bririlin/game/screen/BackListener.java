/*
 * Callback that receives the displayable the user leaves through back.
 */
package com.bririlin.game.screen;

import javax.microedition.lcdui.Displayable;

public interface BackListener
{
	public void back(Displayable d);
}
