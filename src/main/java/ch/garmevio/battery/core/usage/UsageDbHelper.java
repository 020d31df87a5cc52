/*
 * Keeps the SQLite schema for recorded battery usage. It is one table keyed by timestamp, with
 * charge, voltage, temperature, plug state, status and on/off flags for each record. onCreate
 * builds the full current schema for a new file, while onUpgrade adds the columns an older file
 * lacks, so both paths must end with the same set of columns. queryExtreme reads a single minimum
 * or maximum over the whole table.
 */
package ch.garmevio.battery.core.usage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

public class UsageDbHelper extends SQLiteOpenHelper  {

	/**
	 * Raising this value makes the framework call onUpgrade on existing files, so each new column
	 * needs both an onCreate entry and an upgrade block for the new number.
	 */
	private static final int DATABASE_VERSION = 4;
	public static final String DATABASE_NAME = "BatteryUsage";
	public static final String TABLE_USAGE = "usage";
	
	public static final String COL_TIME_STAMP = "time_stamp";
	public static final String COL_CHARGE_VALUE = "charge_value";
	public static final String COL_VOLTAGE = "voltage";        // added in database version 2
	public static final String COL_TEMPERATURE = "temperature"; // added in database version 2
	public static final String COL_PLUGGED = "plugged";
	public static final String COL_STATUS = "status";		   // added in database version 3
	public static final String COL_SCREEN_ON = "screen_on";
	public static final String COL_WIFI_ON = "wifi_connection_on";
	public static final String COL_MOBILE_ON = "mobile_connection_on";
	public static final String COL_BLUETOOTH_ON = "bluetooth_on";
	public static final String COL_HARDWARE_GPS_ON = "hardware_gps_on";
	
	/**
	 * Usage database.
	 */
	public UsageDbHelper( Context context ) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	/**
	 * column is pasted into the SQL text as is, so it must be a column name such as the COL_
	 * constants. On an empty table MAX and MIN give NULL, so the result string is null,
	 * Float.valueOf throws NullPointerException and 0 is returned. Non-numeric text also yields 0.
	 */
	public float queryExtreme( String column, boolean maximum ) {
		String operation = maximum ? "MAX" : "MIN";
		String sql = "SELECT "+operation+"("+column+") FROM "+TABLE_USAGE;
		SQLiteDatabase db = getReadableDatabase();
		SQLiteStatement statement = db.compileStatement(sql);
		String result = statement.simpleQueryForString();
		statement.close();
		try {
			return Float.valueOf(result);
		} catch ( NumberFormatException e ) {
			return 0f;
		} catch ( NullPointerException npe ) {
			return 0f;
		}
	}
	
	@Override
	public void onCreate( SQLiteDatabase db ) {
		db.execSQL("create table "+TABLE_USAGE+" ( "
				+COL_TIME_STAMP+" INTEGER primary key,  "
				+COL_CHARGE_VALUE+" REAL,  "
				+COL_VOLTAGE+" REAL,  " // <- Version 2
				+COL_TEMPERATURE+" REAL,  " // <- Version 2
				+COL_PLUGGED+" INTEGER,  "
				+COL_STATUS+" INTEGER,  " // <- Version 3
				+COL_SCREEN_ON+" INTEGER,  "
				+COL_WIFI_ON+" INTEGER,  " // <- Version 4
			 	+COL_MOBILE_ON+" INTEGER,  " // <- Version 4
			 	+COL_BLUETOOTH_ON+" INTEGER,  " // <- Version 4
			 	+COL_HARDWARE_GPS_ON+" INTEGER " // <- Version 4
				+") ");
	}
	
	/**
	 * The checks are separate ifs rather than else branches, so a version 1 file passes through
	 * all three blocks in order to reach version 4. Added columns go after the existing ones and
	 * hold NULL in old rows.
	 */
	@Override
	public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion ) {
		// Version 2
		// Added voltage and temperature
		if ( oldVersion < 2 ) {
			db.execSQL("ALTER TABLE "+TABLE_USAGE+" ADD "+COL_VOLTAGE+" REAL");
			db.execSQL("ALTER TABLE "+TABLE_USAGE+" ADD "+COL_TEMPERATURE+" REAL");
		}
		
		// Version 3
		// Added status
		if ( oldVersion < 3 ) {			
			db.execSQL("ALTER TABLE "+TABLE_USAGE+" ADD "+COL_STATUS+" INTEGER");
			
		}	
		
		// Version 4
		// Added extra connection state info
		if ( oldVersion < 4 ) {			
			db.execSQL("ALTER TABLE "+TABLE_USAGE+" ADD "+COL_WIFI_ON+" INTEGER");
			db.execSQL("ALTER TABLE "+TABLE_USAGE+" ADD "+COL_MOBILE_ON+" INTEGER");
			db.execSQL("ALTER TABLE "+TABLE_USAGE+" ADD "+COL_BLUETOOTH_ON+" INTEGER");
			db.execSQL("ALTER TABLE "+TABLE_USAGE+" ADD "+COL_HARDWARE_GPS_ON+" INTEGER");
			
		}	
	}
}
