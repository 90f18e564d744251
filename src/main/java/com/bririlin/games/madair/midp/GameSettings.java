/*
 * Keeps the player name, the top5 flag and the effects flag in a three-record store reached
 * through one shared, lazily created instance. Each static getter and saveSettings first calls
 * ensureOpen, which creates the instance if needed and opens it, and callers close it again with
 * closeStore. initialize adds three empty records and writes the defaults "Anonym", 0 and 0, where
 * 0 is the value PlayerDataForm reads as enabled.
 */
package com.bririlin.games.madair.midp;

import com.bririlin.game.storage.RecordStoreBase;

public final class GameSettings extends RecordStoreBase {
	private static GameSettings instance = null;
	
	public static final int recordCount = 3;
	
	public static final String storeName = "__game_settings";
	public static final int nameSlot = 1;
	public static final int top5Slot = 2;
	public static final int effectsSlot = 3;
	
	public GameSettings() {
		super(storeName);
		closeStore();
	}
	
	protected boolean initialize() {
		try {
			for (int i = 0; i < recordCount; i++) {
				// A new record store numbers its records from 1, so these three records get the
				// IDs held in nameSlot, top5Slot and effectsSlot.
				recordStore.addRecord(null, 0, 0);
			}
			instance.setString(nameSlot, "Anonym");
			instance.setInt(top5Slot, 0);
			instance.setInt(effectsSlot, 0);
			return true;
		} catch (Exception e) {
			System.out.println("GameSettings.initialize()");
			e.printStackTrace();
			return false;
		}
	}
	
	public static void saveSettings(String playername, int top5enabled, int effectsenabled) {
		ensureOpen();
		instance.setString(nameSlot, playername);
		instance.setInt(top5Slot, top5enabled);
		instance.setInt(effectsSlot, effectsenabled);
	}

	public static String getPlayerName() {		
		ensureOpen();
		return instance.getString(nameSlot);
	}
	
	public static int getTop5Setting() {
		ensureOpen();
		return instance.getInt(top5Slot);
	}

	public static int getEffectsSetting() {
		ensureOpen();
		return instance.getInt(effectsSlot);
	}
	
	public static void ensureOpen() {
		if (instance == null) instance = new GameSettings();
		instance.open();
	}
	
	public static void closeStore() {
		if (instance != null) instance.close();
	}
}
