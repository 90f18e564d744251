/*
 * Stand-in for the Siemens game API's Sound (com.siemens.mp.game): the phone's speaker
 * is a device and is not rebuilt. Each call prints one line of what it was
 * asked and does nothing else.
 */
package com.siemens.mp.game;

public class Sound
{
	public static void playTone(int hertz, int millis)
	{
		System.out.println("Tone " + hertz + " Hz, " + millis + " ms");
	}
}
