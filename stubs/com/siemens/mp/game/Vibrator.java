/*
 * Stand-in for the Siemens game API's Vibrator (com.siemens.mp.game): the phone's vibrator
 * is a device and is not rebuilt. Each call prints one line of what it was
 * asked and does nothing else.
 */
package com.siemens.mp.game;

public class Vibrator
{
	public static void triggerVibrator(int millis)
	{
		System.out.println("Vibrator " + millis + " ms");
	}
}
