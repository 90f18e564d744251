/*
 * The phone's "resource:" scheme, which MicroEmulator lacks: it looks up
 * org.microemu.cldc.<scheme>.Connection for a scheme. "resource:res\map1"
 * opens /res/map1 from the class path.
 */
package org.microemu.cldc.resource;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.InputConnection;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, InputConnection
{
	private String path;

	public javax.microedition.io.Connection open(String name) throws IOException
	{
		Connection connection = new Connection();
		connection.path = "/" + name.substring(name.indexOf(':') + 1).replace('\\', '/');
		if (Connection.class.getResource(connection.path) == null)
		{
			throw new IOException("no resource " + connection.path);
		}
		return connection;
	}

	public InputStream openInputStream() throws IOException
	{
		return Connection.class.getResourceAsStream(path);
	}

	public DataInputStream openDataInputStream() throws IOException
	{
		return new DataInputStream(openInputStream());
	}

	public void close()
	{
	}
}
