/*
 * Defines the local SQLite database that holds one row per recorded test, creates its table and
 * migrates older databases when the schema version rises.
 */
package app.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SQLite schema of the local test store. Version 4 added the
 * {@code secure_android_id} column.
 */
public class TestDbHelper extends SQLiteOpenHelper {
    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade on existing databases instead of
     * onCreate.
     */
    private static final int DATABASE_VERSION = 4;
    private static final String DATABASE_NAME = "BatteryTests";

    public TestDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Fresh installs get the full version 4 layout here at once, so onUpgrade does not run for
        // them.
        String query = "create table tests ( ID integer primary key autoincrement, " +
                " type INTEGER, " +
                " duration INTEGER, " +
                " change REAL, " +
                " time INTEGER, " +
                " uploaded INTEGER, " +
                " fake INTEGER, " +
                " exported_to_pro INTEGER, " +
                " secure_android_id VARCHAR(100)" +
                ") ";

        db.execSQL(query);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A database created before version 4 gains the device ID column, and its existing rows
        // hold NULL in it.
        if (oldVersion < 4 && newVersion == 4) {
            db.execSQL("ALTER TABLE tests ADD secure_android_id VARCHAR(100)");
        }
    }
}
