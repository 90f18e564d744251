/*
 * Stand-in for the Siemens SMS API's Connection (com.siemens.mp.io): the SMS
 * network and the sms.top5 server behind it are not rebuilt. send prints
 * "SMS to <number>: <text>"; the listener is kept, and nothing arrives by
 * itself.
 */
package com.siemens.mp.io;

public class Connection
{
	private static ConnectionListener listener = null;

	private String number;

	/** @param address "SMS:" and the number */
	public Connection(String address)
	{
		number = address.substring(address.indexOf(':') + 1);
	}

	public void send(byte[] data)
	{
		System.out.println("SMS to " + number + ": " + new String(data));
	}

	public static void setListener(ConnectionListener newListener)
	{
		listener = newListener;
	}
}
