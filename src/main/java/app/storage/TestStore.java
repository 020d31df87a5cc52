package app.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Local store of the tests, one SQLite row per test.
 *
 * <p>Every test carries the secure Android ID of its device (see
 * {@link AndroidIdHelper}); reads by type only return untagged tests and
 * those of this device.
 */
public class TestStore {
    private SQLiteDatabase database;
    private TestDbHelper helper;

    private static TestStore instance;

    private TestStore(Context context) {
        helper = new TestDbHelper(context);
        // Opens the database once, creating or upgrading it as needed. The connection stays open
        // until close().
        database = helper.getWritableDatabase();
    }

    public static TestStore getInstance(Context context) {
        // Only the first caller's Context is used, and every later call returns the same store.
        if (instance == null)
            synchronized (TestStore.class) {
                if (instance == null)
                    instance = new TestStore(context);
            }

        return instance;
    }

    /**
     * Opens the test store of the free app's package; null if it is not available.
     */
    public static TestStore createForFreeApp(Context context) {
        Context ls_oContext;

        try {
            // If the free package is not installed, this throws, and the catch turns that into
            // null.
            ls_oContext = context.createPackageContext("ch.garmevio.battery.free", Context.CONTEXT_INCLUDE_CODE);
            if (ls_oContext == null)
                return null;
        } catch (Exception e) {
            return null;
        }

        // A separate store with its own connection, independent of the singleton.
        return new TestStore(ls_oContext);
    }

    /**
     * Inserts (forceInsert / new records) or updates a record. Returns the new
     * row ID for inserts, 0 for updates.
     */
    private long save(TestRecord test, boolean forceInsert) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("type", test.type);
        contentValues.put("duration", test.duration);
        contentValues.put("change", test.change);
        contentValues.put("time", test.time);
        contentValues.put("uploaded", test.uploaded);
        contentValues.put("fake", test.fake);
        contentValues.put("exported_to_pro", test.exportedToPro);
        contentValues.put("secure_android_id", test.secureAndroidId);

        // A recordId of 0 means never saved, so update() on a new record inserts it too.
        if (forceInsert || test.recordId == 0) {
            return database.insert("tests", null, contentValues);
        }

        database.update("tests", contentValues, "ID = " + test.recordId, null);

        // Returns 0 for every update, even when no row matched the ID. A failed insert returns -1.
        return 0;
    }

    public long insert(TestRecord test) {
        return save(test, true);
    }

    public void close() {
        database.close();
        helper.close();
    }

    public List<TestRecord> getAll() {
        return getByType(0);
    }

    /** All tests of this device that are not fake. */
    public List<TestRecord> getRealTests() {
        List<TestRecord> ls_oTests = getByType(0);
        // Iterates backwards so that removing an index does not shift entries still to be checked.
        for (int i = ls_oTests.size() - 1; i >= 0; i--)
            if (ls_oTests.get(i).fake != 0)
                ls_oTests.remove(i);

        return ls_oTests;
    }

    public void deleteById(long testId) {
        // Deleting an ID that does not exist changes nothing.
        database.delete("tests", "ID = " + testId, null);
    }

    /**
     * Returns all records of the given type (0 = all), newest first, limited
     * to untagged records and those of the current Android ID.
     */
    public List<TestRecord> getByType(int type) {
        String where;
        Cursor c;
        List<TestRecord> result = new ArrayList<TestRecord>();

        // 0 means no type filter. The Android ID filter below still applies.
        if (type == 0)
            where = null;
        else
            where = "type = " + type;

        // The nine columns are passed as one comma-separated string, and the getters below read
        // them by index 0 to 8 in this order.
        c = database.query("tests", new String[]{"ID, type, duration, change, time, uploaded, fake, exported_to_pro, secure_android_id"}, where, null, null, null, "time desc");

        if (c.moveToFirst()) {
            do {
                TestRecord entry = new TestRecord();
                entry.recordId = c.getInt(0);
                entry.type = c.getInt(1);
                entry.duration = c.getLong(2);
                entry.change = c.getFloat(3);
                entry.time = c.getLong(4);
                entry.uploaded = (c.getInt(5) != 0);
                entry.fake = c.getInt(6);
                entry.exportedToPro = (c.getInt(7) != 0);
                // Null or empty IDs count as untagged, for example rows from before the column
                // existed, and pass the filter below. The current ID is read again for each row.
                entry.secureAndroidId = c.getString(8);

                // Skip entries that belong to another Android ID
                if (entry.secureAndroidId == null || entry.secureAndroidId.length() == 0 || entry.secureAndroidId.equals(AndroidIdHelper.getAndroidId())) {
                    result.add(entry);
                }
            } while (c.moveToNext());
        }

        if (!c.isClosed())
            c.close();

        return (result);
    }

    /** Returns the uploaded ({@code yes=true}) or not yet uploaded tests, newest first. */
    public List<TestRecord> getByUploaded(boolean yes) {
        String where;
        Cursor c;
        List<TestRecord> result = new ArrayList<TestRecord>();

        if (yes)
            where = "uploaded <> 0";
        else
            where = "uploaded = 0";

        // Unlike getByType, this returns rows of every Android ID.
        c = database.query("tests", new String[]{"ID, type, duration, change, time, uploaded, fake, exported_to_pro, secure_android_id"}, where, null, null, null, "time desc");

        if (c.moveToFirst()) {
            do {
                TestRecord entry = new TestRecord();
                entry.recordId = c.getInt(0);
                entry.type = c.getInt(1);
                entry.duration = c.getLong(2);
                entry.change = c.getFloat(3);
                entry.time = c.getLong(4);
                entry.uploaded = (c.getInt(5) != 0);
                entry.fake = c.getInt(6);
                entry.exportedToPro = (c.getInt(7) != 0);
                entry.secureAndroidId = c.getString(8);

                result.add(entry);
            } while (c.moveToNext());
        }

        if (!c.isClosed())
            c.close();

        return (result);
    }

    /** Updates the record, or inserts it if it has no database ID yet. */
    public long update(TestRecord test) {
        return save(test, false);
    }
}
