/*
 * Stand-in for the Siemens game API's Light (com.siemens.mp.game): the phone's display light
 * is a device and is not rebuilt. Each call prints one line of what it was
 * asked and does nothing else.
 */
package com.siemens.mp.game;

public class Light
{
	public static void setLightOn()
	{
		System.out.println("Light on");
	}

	public static void setLightOff()
	{
		System.out.println("Light off");
	}
}
