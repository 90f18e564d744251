/*
 * Reads the numbered map resource into one shared 520-byte buffer and returns that buffer, so each
 * call overwrites the previous map's bytes. On failure it prints a message, sets the buffer to
 * null and returns null.
 */
package com.bririlin.games.madair.midp;

import java.io.InputStream;

import javax.microedition.io.Connector;

public class MapLoader {
	public static final int layerCount = 5;
	
	public static final int tileSize = 26;
	public static final int spriteSize = 20;
	
	/**
	 * (26 * 2) - 4 = 48.
	 */
	public static final int bufferSize = (tileSize * 2) - 4;
	
	private static byte[] resourceBuffer = new byte[520];

	public static byte[] loadMap(int mapNumber) {
		return readResource("res\\map" + mapNumber);
	}

	private static byte[] readResource(String _path) {
		InputStream inputStream = null;
		try {
			inputStream = Connector.openInputStream("resource:" + _path);
			inputStream.read(resourceBuffer);
			inputStream.close();
		} catch (Exception e) {
			System.out.println("Exception: please copy the sprite-files from \\res to your class-files directory (CLASSPATH)!\n" + e);
			resourceBuffer = null;
		}
		return resourceBuffer;
	}		
}
