package com.bririlin.game.storage;

import javax.microedition.rms.RecordStore;

/**
 * <p>
 * This class can be used to persist objects with a RecordStore.
 * Overwrite the initialize method to add new entries to the record store.
 * Use the set and get methods to control the records of the store.
 * </p>
 */

public abstract class RecordStoreBase {
	
	protected RecordStore	recordStore		= null;
	private String   storeName       		= null;
	
	
	/**
	 * Stores the name of the store. The store is opened by a call to open.
	 * @param newStoreName the name of the store
	 */
	public RecordStoreBase(String newStoreName) {
		storeName = newStoreName;
	}

	/**
	 * Opens the store, creating and initializing it if it does not exist yet.
	 */
	public boolean open()	{
		try {
			if (recordStore == null){
				// Opens without create first, so initialize() runs only when the store does not
				// exist yet.
				recordStore = RecordStore.openRecordStore(storeName, false);
			}
		}
		catch (Exception e){
			try	{
				// Reached when the store is missing or the first open failed; it is created and
				// then filled.
				recordStore = RecordStore.openRecordStore(storeName, true);
				initialize();
				return true;
				
			}catch (Exception ee){
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Closes the store.
	 */
	public boolean close()	{
		try {
			if (recordStore != null) recordStore.closeRecordStore();
			// Reset so the next open() reopens. If closing throws, the old reference is kept.
			recordStore = null;
		}catch (Exception re) {
			return false;
		}
		return true;
	}

	
	/**
	 * This method must fill the store with the required records. It returns
	 * true on successful procession
	 * @return  true on success false otherwise
	 */
	protected abstract boolean initialize();

	
	/**
	 * Set the string in the store at the given position
	 * @param index the position
	 * @param value the value
	 * @return true on success false otherwise
	 */
	public boolean setString(int index, String value) {
		// A null value throws NullPointerException here, outside the try in setRecordBytes.
		// getBytes() and new String(bytes) both use the platform default encoding.
		return setRecordBytes(index, value.getBytes());
	}
	
	/** Retrieve the string at the given position
	 * @param index the position
	 * @return the string
	 */
	public String getString(int index){
		byte[] bytes = getRecordBytes(index);
		// A record with no data comes back as null from getRecord, so freshly added empty records
		// read as null.
		return bytes == null ? null : new String(bytes);
	}
	
	/** Set an integer at the given position
	 * @param index the position
	 * @param value the integer value
	 * @return true on success false otherwise
	 */
	public boolean setInt(int index, int value) {
		return setRecordBytes( index, Integer.toString( value ).getBytes() );
	}

	/**
	 * Retrieve the integer value at the given
	 * index in the list.
	 * @param index the position in the list
	 * @return the value or -1 on exception
	 */
	public int getInt(int index) {
		try {
			// Empty or missing records give parseInt(null), which throws, so they read as -1.
			return Integer.parseInt( getString( index ) );
		}
		catch ( Exception e){
			return -1;
		}
	}
	
	/**
	 * Retrieve the raw bytes from the store
	 * @param index the position to read from
	 * @return the buffer in a byte array
	 */
	public byte[] getRecordBytes( int index ){
		try {
			// Record IDs start at 1, so index 0 always fails and returns null.
			return recordStore.getRecord( index );
		}
		catch (Exception e){
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Set the given byte array to the store
	 * @param index the position to write to
	 * @param value the byte array
	 * @return true if we are successful
	 */
	public boolean setRecordBytes(int index, byte[] value )
	{
		try {
			recordStore.setRecord(index, value, 0, value.length); 
		}
		catch (Exception e){
			e.printStackTrace();
			return false;
		}
		return true;
	}

}
// End of class RecordStoreBase
