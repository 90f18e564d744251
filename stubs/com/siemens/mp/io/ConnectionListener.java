/*
 * Stand-in for the Siemens SMS API's ConnectionListener (com.siemens.mp.io),
 * which no registry serves: it is handed each SMS that arrives.
 */
package com.siemens.mp.io;

public interface ConnectionListener
{
	public void receiveData(byte[] data);
}
