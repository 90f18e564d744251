package com.bririlin.game.highscore;

import com.bririlin.game.storage.RecordStoreBase;

/**
 * <p>
 * This class extends the RecordStoreBase class. It handles the scores
 * of the game.
 * The score slots are preset to 5 elements with the score 0 and the
 * name "leer".
 * </p>
 */

public class HighscoreStore extends RecordStoreBase
{
	/** The singleton instance */
	private static HighscoreStore instance = null;

	/** Name of the store */
	private final static String	STORE_NAME 	= "__score_store";

	/** The slots of the highscore (constant value) */
	private static final int SLOT_COUNT = 5;

	/** Record indices in the store; odd ones hold names, even ones scores */
	public static final int SLOT_1 = 1;
	/**
	 * Rank n (1-based) keeps its name in record 2n-1 and its score in record 2n; rank 3 uses
	 * records 5 and 6.
	 */
	public static final int SLOT_2 = 2;
	public static final int SLOT_3 = 3;
	public static final int SLOT_4 = 4;
	public static final int SLOT_5 = 5;
	public static final int SLOT_6 = 6;
	public static final int SLOT_7 = 7;
	public static final int SLOT_8 = 8;
	public static final int SLOT_9 = 9;
	public static final int SLOT_10 = 10;

	/** String array to collect the names */
	static String[] names = new String[ SLOT_COUNT ];

	/** Int array to collect the scores */
	static int[] scores = new int[ SLOT_COUNT ];


	/**
	 * Creates the score handler.
	 */
	public HighscoreStore(){
		super( STORE_NAME );
	}
	
	/**
	 *  Fills up the initial score values with default 
	 *  names and points.
	 */
	protected boolean initialize() 
	{
		try {
			// create the empty records
			for ( int i = 0; i < 10; i++ ){
				// A fresh RecordStore hands out record IDs from 1 upward, so these ten calls
				// create IDs 1 to 10. The records are empty and read as null until resetScores()
				// fills them. Uses instance, which ensureOpen() assigns before it calls open().
				instance.recordStore.addRecord(null, 0, 0);
			}
			
			// create the values
			resetScores();

		} catch ( Exception e ){
			return false;
		}

		return true;
	}

	
	/**
	 * Inserts the given score into the correct position of the score list.
	 *
	 * @param name the name to append into the score list
	 * @param score the score for the user
	 * @return the position; -1 if no slot was found
	 */
	public static int insertScore( String name, int score )
	{
		// output the correct position
		int position = -1;

		// load all score values
		ensureOpen();
		
		// values and names are the shared static arrays. setString/setInt do not change them, so
		// the shift below still reads the old ranking. Example: scores 50,40,30,20,10 with 35
		// inserted gives position 3; old 30 and 20 move to ranks 4 and 5, and old 10 drops out.
		int[] values = getScores();
		String[] names = getNames();

		//	find the place to insert
		for ( int i = 0; i < values.length; i++)
		{
			// >= puts a new score above an equal existing one.
			if ( score >= values[ i ] )
			{
				// +1 to skip index 0
				instance.setString( 2 * ( i + 1 ) - 1, name );

				// +1 to skip index 0
				instance.setInt( 2 * ( i + 1 ), score );

				position = i + 1;

				// shift down
				for ( int j = i + 1; j < values.length; j++ )
				{
					// set the values that were already in the list moved 
					// down by one
					// +1 to skip index 0
					instance.setString( 2 * ( j + 1 ) - 1, names[ j - 1 ] );

					// +1 to skip index 0
					instance.setInt( 2 * ( j + 1 ), values[ j - 1 ] );
				}
				
				// we are done!
				break;
			}
		}

		// Stays -1 only if the score is below all five entries. Against the default zeros, any
		// score of 0 or more finds a slot.
		return position;
	}

	/**
	 * Retrieve the score for the given name.
	 * @param name the name
	 * @return the score -1 if nothing was found
	 */
	public static int getScore( String name )
	{
		// the score
		int result = -1;
		
		// ensure that the store is opened
		ensureOpen();
		
		// retrieve all names
		String[] names = getNames();

		// No break, so with duplicate names the lowest-ranked match wins. A null name throws
		// NullPointerException.
		for ( int i = 0; i < names.length; i++ ){
			if ( name.equals( names[ i ] ) ){
				result = instance.getInt( 2 * ( i + 1 ) );
			}
		}

		return result;
	}
	
		/**
	 * Get the score names from the store.
	 * @return the names
	 */
	public static String[] getNames(){
		
		// Returns the same static array on every call and overwrites it each time, so earlier
		// callers see the new contents.
		ensureOpen(); 
		
		// retrieve all names
		names[ 0 ] = instance.getString( SLOT_1 );
		names[ 1 ] = instance.getString( SLOT_3 );
		names[ 2 ] = instance.getString( SLOT_5 );
		names[ 3 ] = instance.getString( SLOT_7 );
		names[ 4 ] = instance.getString( SLOT_9 );
		
		return names;
	}

	/**
	 * Get the score values from the store.
	 * @return the scores
	 */
	public static int[] getScores() {
		
		ensureOpen();
		
		// retrieve all second based record elements
		scores[ 0 ] = instance.getInt( SLOT_1 + 1 );
		scores[ 1 ] = instance.getInt( SLOT_3 + 1 );
		scores[ 2 ] = instance.getInt( SLOT_5 + 1 );
		scores[ 3 ] = instance.getInt( SLOT_7 + 1 );
		scores[ 4 ] = instance.getInt( SLOT_9 + 1 );

		// Same shared array as on every call. An entry is -1 where a record is empty or not a
		// number.
		return scores;
	}
	
	/**
	 * Resets all score entries to leer = 0.
	 */
	public static void resetScores() {
		
		// Overwrites all five ranks; records 1 to 10 must already exist.
		ensureOpen();
		
		instance.setString( SLOT_1, "leer" );
		instance.setInt( SLOT_1 +1, 0 );
		instance.setString( SLOT_3, "leer" );
		instance.setInt( SLOT_3 +1, 0 );
		instance.setString( SLOT_5, "leer" );
		instance.setInt( SLOT_5 +1, 0 );
		instance.setString( SLOT_7, "leer" );
		instance.setInt( SLOT_7 +1, 0 );
		instance.setString( SLOT_9, "leer" );
		instance.setInt( SLOT_9 +1, 0 );
	}
	
	public static void ensureOpen() 
	{
		// automatically create a singleton instance
		if ( instance == null )
		{
			instance = new HighscoreStore();
		}
		
		// Calling it again is cheap: open() does nothing while the record store is already set.
		instance.open();
	}
	
	public static void closeStore()
	{
		if ( instance != null ){
			// The instance is kept; only its record store is closed, and the next ensureOpen()
			// reopens it.
			instance.close();
		}
	}
}
// End of class HighscoreStore
