/*
 * Persists usage snapshots in the SQLite table "usage" and serves them back as lists, histories
 * and summary values. One process-wide instance from getInstance owns a writable database opened
 * in the constructor; fromFreeApp builds a separate instance over another package's data.
 * saveRecord is the write path from the service: it inserts, prunes old rows every so many
 * inserts, and notifies registered listeners. Reads go through queryRecords or queryRecordsBasic,
 * which map cursor columns by position to UsageRecord, oldest first. Pruning and deleteBetween run
 * in transactions and append a line to a deletion log file, and CSV import rebuilds records from
 * the export format that UsageRecord writes.
 */
package ch.garmevio.battery.core.usage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.os.Build;
import android.os.SystemClock;

import ch.garmevio.battery.core.testertools.DeletionLogEntry;
import ch.garmevio.battery.core.testertools.LogEntryFactory;
import ch.garmevio.battery.core.testertools.LogFileTemplate;
import ch.garmevio.common.tools.BatteryInfo;
import ch.garmevio.common.tools.Tools;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.analytics.AnalyticsLogger;
import app.analytics.CrashReporter;
import app.base.application.AppBase;

public class UsageDatabase {

    /**
     * Declared volatile so the double-checked locking in getInstance publishes a fully built
     * object to other threads.
     */
    private static volatile UsageDatabase instance = null;

    private UsageDbHelper dbHelper;
    private SQLiteDatabase database;

    /**
     * Counts the inserts left before the next pruning; starting at 0 makes the first save prune.
     */
    private int insertCounter = 0;

    private List<UsageListener> listeners = new ArrayList<>();

    private int[] pluggedTypes = new int[]{0, 4, 2, 1};

    private UsageDatabase(Context context) {
        // The database is opened for writing once here and stays open until close.
        dbHelper = new UsageDbHelper(context);
        database = dbHelper.getWritableDatabase();
    }

    private List<UsageRecord> queryRecords(String clause) {
        List<UsageRecord> result = new ArrayList<>();

        // The column list is passed as one comma-joined string, which ends up as the SELECT list
        // unchanged; its order fixes the indexes read below.
        Cursor inCursor = database.query(
                "usage",
                new String[]{"time_stamp, charge_value, voltage, temperature, plugged, status, screen_on, wifi_connection_on, mobile_connection_on, bluetooth_on, hardware_gps_on"},
                clause,
                null,
                null,
                null,
                "time_stamp asc");

        if (inCursor.moveToFirst()) {
            do {
                // Plugged codes pass through BatteryInfo.toPlugType on the way in. The
                // ten-argument constructor has no GPS parameter, so hardware_gps_on is selected
                // but the records keep false.
                UsageRecord usageRecord = new UsageRecord(inCursor.getLong(0),
                        inCursor.getFloat(1),
                        inCursor.getFloat(2),
                        inCursor.getFloat(3),
                        BatteryInfo.toPlugType(inCursor.getInt(4)),
                        inCursor.getInt(5),
                        inCursor.getInt(6) != 0,
                        inCursor.getInt(7) != 0,
                        inCursor.getInt(8) != 0,
                        inCursor.getInt(9) != 0);
                result.add(usageRecord);
            } while (inCursor.moveToNext());
        }

        // An empty result yields an empty list, never null.
        inCursor.close();

        return result;
    }

    /**
     * A lighter read: voltage and temperature are not selected and come back as 0, and the plugged
     * code is used raw without toPlugType.
     */
    private List<UsageRecord> queryRecordsBasic(String clause) {
        List<UsageRecord> usageRecords = new ArrayList<>();

        String timestampName = "time_stamp";
        String chargeName = "charge_value";
        String pluggedName = "plugged";
        String statusName = "status";
        String screenOnName = "screen_on";
        String wifiOnName = "wifi_connection_on";
        String mobileOnName = "mobile_connection_on";
        String bluetoothOnName = "bluetooth_on";
        String hardwareGpsOnName = "hardware_gps_on";

        Cursor cursor = database.query(
                "usage",
                new String[]{timestampName + ", "
                        + chargeName + ", "
                        + pluggedName + ", "
                        + statusName + ", "
                        + screenOnName + ", "
                        + wifiOnName + ", "
                        + mobileOnName + ", "
                        + bluetoothOnName + ", "
                        + hardwareGpsOnName},

                clause, null, null, null, timestampName + " asc");

        if (cursor.moveToFirst()) {
            do {
                UsageRecord usageRecord = new UsageRecord(cursor.getLong(0),
                        cursor.getFloat(1),
                        0,
                        0,
                        cursor.getInt(2),
                        cursor.getInt(3),
                        cursor.getInt(4) != 0,
                        cursor.getInt(5) != 0,
                        cursor.getInt(6) != 0,
                        cursor.getInt(7) != 0);

                usageRecords.add(usageRecord);
            } while (cursor.moveToNext());
        }

        if (!cursor.isClosed()) {
            cursor.close();
        }

        return usageRecords;
    }

    private long insertRecord(UsageRecord record) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("time_stamp", record.timestamp);
        contentValues.put("charge_value", record.charge);
        contentValues.put("voltage", record.voltage);
        contentValues.put("temperature", record.temperature);
        contentValues.put("plugged", record.plugged);
        contentValues.put("status", record.status);
        // Boolean values are bound as 1 or 0, which the readers turn back into booleans with != 0.
        contentValues.put("screen_on", record.screenOn);
        contentValues.put("wifi_connection_on", record.wifiOn);
        contentValues.put("mobile_connection_on", record.mobileOn);
        contentValues.put("bluetooth_on", record.bluetoothOn);
        contentValues.put("hardware_gps_on", record.hardwareGpsOn);

        try {
            // Conflicting rows are replaced rather than rejected; the result is the new row id, or
            // -1 if SQLite reports a failure.
            return database.insertWithOnConflict("usage",
                    null,
                    contentValues,
                    SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception exception) {
            CrashReporter.recordException(exception);
        }

        // Any exception is reported and turned into 0, so callers never see an exception from the
        // insert.
        return 0;
    }

    /**
     * Removes every row outside the span from now minus keepMillis up to now, which includes rows
     * timestamped in the future, but refuses to strip the table below 500 rows when it deletes
     * many.
     */
    private void deleteOlderThan(long keepMillis) {
        database.beginTransaction();
        try {

            long fromTimestamp = System.currentTimeMillis() - keepMillis;
            long toTimestamp = System.currentTimeMillis();

            String betweenClause = "time_stamp not between ? and ?";
            String[] betweenArgs = {fromTimestamp + "", toTimestamp + ""};

            // Counted before deleting, inside the same transaction, so the number of rows that
            // would remain can be judged.
            long recordCount = countRecords();

            long rows = database.delete(
                    "usage",
                    betweenClause,
                    betweenArgs);

            // Deletions under 500 rows always commit; larger ones commit only if at least 500 rows
            // remain. Example: 1200 rows with 800 outside the window would leave 400, so nothing
            // is committed; 1500 rows with 600 outside leave 900, so the delete commits.
            if (rows < 500) {
                database.setTransactionSuccessful();
                DeletionLogEntry logEntry = LogEntryFactory.INSTANCE.createEntry(LogFileTemplate.LessThanSCCLogFileTemplate, rows);
                writeDeletionLog(logEntry);
            } else if (recordCount - rows >= 500) {
                database.setTransactionSuccessful();
                DeletionLogEntry logEntry = LogEntryFactory.INSTANCE.createEntry(LogFileTemplate.MoreThanSRACLogFileTemplate, rows);
                writeDeletionLog(logEntry);
            } else {
                // too few records would remain, so the transaction is rolled back
                DeletionLogEntry logEntry = LogEntryFactory.INSTANCE.createEntryWithRemained(LogFileTemplate.NoDataDeletedLogFileTemplate, rows, recordCount - rows);
                writeDeletionLog(logEntry);
            }

        } finally {
            // Without setTransactionSuccessful, ending the transaction rolls the delete back.
            database.endTransaction();
        }
    }

    private void notifyListeners() {
        for (UsageListener listener : listeners) {
            listener.onUsageChanged();
        }
    }

    public static UsageDatabase getInstance(Context context) {
        // The first context passed decides which database is opened; contexts passed later are
        // ignored.
        if (instance == null) {
            synchronized (UsageDatabase.class) {
                if (instance == null) {
                    instance = new UsageDatabase(context);
                }
            }
        }
        return instance;
    }

    private long getLatestTimestamp() {
        long timestamp = 0;

        // The MAX subquery picks the newest row; 0 stands for an empty table.
        List<UsageRecord> records = queryRecords("time_stamp = (SELECT MAX(time_stamp) FROM usage)");

        if (records.size() > 0) {
            timestamp = records.get(0).timestamp;
        }

        return timestamp;
    }

    private long getEarliestTimestamp() {
        long timestamp = 0;

        List<UsageRecord> records = queryRecords("time_stamp = (SELECT MIN(time_stamp) FROM usage)");

        if (records.size() > 0) {
            timestamp = records.get(0).timestamp;
        }

        return timestamp;
    }

    public static UsageDatabase fromFreeApp(Context context) {
        try {
            // CONTEXT_INCLUDE_CODE gives a context for the other installed package. The result is
            // a separate instance, not the singleton, and a missing package or any failure yields
            // null.
            Context freeContext = context.createPackageContext("ch.garmevio.battery.free", Context.CONTEXT_INCLUDE_CODE);
            if (freeContext != null) {
                return new UsageDatabase(freeContext);
            }
        } catch (Exception e) {
            // ignore
        }
        return null;
    }

    private void writeDeletionLog(DeletionLogEntry deletionLogEntry) {
        BufferedWriter bufferedWriter = null;
        // Nothing is written when the entry is null or there is no external files directory.
        File dir = AppBase.getInstance().getExternalFilesDir(null);
        if (deletionLogEntry != null && dir != null) {
            try {
                if (!dir.exists())
                    dir.mkdirs();
                File deletionLogFile = new File(dir, "battery_usage_db_deletion_log.txt");
                // The file is opened in append mode, each entry starts on a new line, and write
                // failures are swallowed.
                bufferedWriter = new BufferedWriter(new FileWriter(deletionLogFile, true));
                bufferedWriter.newLine();
                bufferedWriter.write(deletionLogEntry.toString());
                bufferedWriter.flush();
            } catch (FileNotFoundException e) {
                e.getMessage();
            } catch (IOException e) {
                e.getMessage();
            } finally {
                if (bufferedWriter != null) {
                    try {
                        bufferedWriter.close();
                    } catch (IOException e) {
                        e.getMessage();
                    }
                }
            }
        }
    }

    /**
     * Expects the column order written by UsageRecord.toCsv: time, charge percent, voltage,
     * temperature, plugged, status, then the screen, Wi-Fi, mobile and Bluetooth labels.
     */
    private List<UsageRecord> readCsv(File csv) throws IOException {
        List<UsageRecord> result = new ArrayList<>();

        String line;
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(csv));

            // first line is the titles
            br.readLine();


            while ((line = br.readLine()) != null) {
                String[] values = line.split(",");
                try {
                    // Charge is kept as a fraction, so a percent column of 57 becomes 0.57. Parse
                    // failures, including bad timestamps that parseTimestamp turns into
                    // IllegalArgumentException and bad numbers, drop only this line.
                    UsageRecord record = new UsageRecord(UsageRecord.parseTimestamp(values[0]),
                            Float.valueOf(values[1]) / 100,
                            Float.valueOf(values[2]),
                            UsageLabels.parseValue(values[3]),
                            UsageLabels.parsePlugged(values[4]),
                            UsageLabels.parseStatus(values[5]),
                            UsageLabels.isScreenOn(values[6]),
                            UsageLabels.isWifiOn(values[7]),
                            UsageLabels.isMobileOn(values[8]),
                            UsageLabels.isBluetoothOn(values[9]));
                    result.add(record);
                } catch (IndexOutOfBoundsException | IllegalArgumentException e) {
                    // a blank, short or unreadable line is skipped
                }
            }

        } catch (FileNotFoundException e) {
            // A missing file propagates to importCsv, which then returns false.
            throw e;
        } finally {
            if (br != null) {
                br.close();
            }
        }

        return result;
    }

    /**
     * Logs an analytics verdict from how many rows the last three hours hold: more than 20 is OK,
     * 6 to 20 is SoSo, and 5 or fewer is DEAD.
     */
    public void checkServiceHealth(Context context) {
        long FETCH_DATA_DURATION = TimeUnit.HOURS.toMillis(3);
        long from = System.currentTimeMillis() - FETCH_DATA_DURATION;
        long to = System.currentTimeMillis();

        UsageHistory usageHistory = getInstance(context).getRecordsBetween(from, to);
        List<List<UsageRecord>> sessions = usageHistory.getSessions();
        List<UsageRecord> usageRecords = new ArrayList<>();
        for (List<UsageRecord> session : sessions) {
            usageRecords.addAll(session);
        }

        long sinceInstall = System.currentTimeMillis() - Tools.getFirstInstallTime(context);
        long powerOnDuration = SystemClock.elapsedRealtime();

        // A verdict is logged only once both device uptime and time since install exceed five
        // hours, so a fresh boot or install never reports its short history as dead.
        if (powerOnDuration > TimeUnit.HOURS.toMillis(5)
                && sinceInstall > TimeUnit.HOURS.toMillis(5)) {
            if (usageRecords.size() > 20) {
                AnalyticsLogger.logEvent(context, "Service_Is_OK", null);
            } else if (usageRecords.size() > 5) {
                AnalyticsLogger.logEvent(context, "Service_Is_SoSo", null);
            } else {
                AnalyticsLogger.logEvent(context, "Service_Is_DEAD", null);
            }
        }
    }

    /**
     * Deletes every row without notifying listeners; clearAndNotify is the variant that notifies.
     */
    public void clearAll() {
        database.delete("usage", null, null);
    }

    public void addListener(UsageListener listener) {
        listeners.add(listener);
    }

    void saveRecord(UsageRecord record) {
        try {
            insertRecord(record);

            // Post-decrement means the check sees the old value: after a prune sets the counter to
            // 100, the next 100 saves count down and the 101st prunes again.
            if (insertCounter-- <= 0) {
                long keepMillis = TimeUnit.DAYS.toMillis(30);
                // KitKat and later keep 90 days; older versions keep 30.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    keepMillis = TimeUnit.DAYS.toMillis(90);
                }
                deleteOlderThan(keepMillis);
                insertCounter = 100;
            }
        } catch (SQLiteFullException e) {
            // If the database reports it is full on this path, a 30-day window is used, which
            // deletes more than the usual 90 days; the 500-row commit rules still apply.
            deleteOlderThan(TimeUnit.DAYS.toMillis(30));
        }
        // Listeners are told after every save attempt, including one where the insert failed.
        notifyListeners();
    }

    /**
     * Bounds are inclusive. Unlike pruning, this always commits, it logs with the same template as
     * small prunes, and listeners are not notified.
     */
    public void deleteBetween(long fromTimestamp, long toTimestamp) {
        database.beginTransaction();
        try {
            String betweenClause = "time_stamp between ? and ?";
            String[] betweenArgs = {fromTimestamp + "", toTimestamp + ""};

            int rows = database.delete("usage", betweenClause, betweenArgs);

            database.setTransactionSuccessful();
            DeletionLogEntry logEntry = LogEntryFactory.INSTANCE.createEntry(LogFileTemplate.LessThanSCCLogFileTemplate, rows);
            writeDeletionLog(logEntry);
        } finally {
            database.endTransaction();
        }
    }

    public void close() {
        database.close();
        dbHelper.close();
    }

    public void clearAndNotify() {

        database.delete("usage", null, null);

        notifyListeners();
    }

    /**
     * Bounds are inclusive; there is no transaction or log entry, but listeners are notified.
     */
    public void deleteRange(long from, long to) {

        String betweenClause = "time_stamp between ? and ?";
        String[] betweenArgs = {String.valueOf(from), String.valueOf(to)};

        database.delete("usage", betweenClause, betweenArgs);

        notifyListeners();
    }

    public List<UsageRecord> getAllRecords() {
        return queryRecords(null);
    }

    public List<UsageRecord> getAllRecordsBasic() {
        return queryRecordsBasic(null);
    }

    public long countRecords() {
        return DatabaseUtils.queryNumEntries(database, "usage");
    }

    /**
     * Bounds are exclusive, and if either one is 0 all rows are returned. The earliest and latest
     * timestamps cover the whole table, not only the window.
     */
    public UsageHistory getRecordsBetween(long start, long end) {
        String clause = null;

        if (start != 0 && end != 0) {
            clause = "time_stamp"
                    + " > " + start
                    + " AND " + "time_stamp" + " < " + end;
        }

        return new UsageHistory(
                start,
                end,
                getEarliestTimestamp(),
                getLatestTimestamp(),
                queryRecords(clause));
    }

    /**
     * Example: with plugged rows up to time 500 and a first unplugged row at 620, the result is
     * 620; if the newest row is still plugged at 500, the result is 500; with no plugged row at
     * all, it is 0.
     */
    public long findChargingSessionEnd() {
        long lastPlugTimestamp = 0;
        List<UsageRecord> records = queryRecords("time_stamp = (SELECT MAX(time_stamp) FROM usage WHERE plugged <> 0)");

        if (records.size() > 0) {
            lastPlugTimestamp = records.get(0).timestamp;
        }

        if (lastPlugTimestamp == 0) {
            return 0;
        }

        long lastUnplugTimestamp = 0;

        records = queryRecords("time_stamp = (SELECT MIN(time_stamp) FROM usage WHERE plugged = 0 AND time_stamp > " + lastPlugTimestamp + ")");

        if (records.size() > 0) {
            lastUnplugTimestamp = records.get(0).timestamp;
        }

        return lastUnplugTimestamp == 0 ? lastPlugTimestamp : lastUnplugTimestamp;
    }

    public float getMaxTemperature() {
        return dbHelper.queryExtreme("temperature", true);
    }

    public float getMaxVoltage() {
        return dbHelper.queryExtreme("voltage", true);
    }

    public float getMinTemperature() {
        return dbHelper.queryExtreme("temperature", false);
    }

    public float getMinVoltage() {
        return dbHelper.queryExtreme("voltage", false);
    }

    public boolean importCsv(File csv) {
        boolean result = true;
        try {
            // Parsed records are inserted in one transaction; a read error makes the result false,
            // and nothing is inserted.
            insertAll(readCsv(csv));
        } catch (IOException e) {
            result = false;
            e.getMessage();
        }
        return result;
    }

    public void insertAll(List<UsageRecord> records) {
        database.beginTransaction();

        // insertRecord swallows its own exceptions, so a failing row is skipped and the rest still
        // commit.
        for (UsageRecord record : records) {
            insertRecord(record);
        }

        database.setTransactionSuccessful();
        database.endTransaction();
    }

    public void removeListener(UsageListener listener) {
        listeners.remove(listener);
    }

    /**
     * Callback for changes to the stored usage data, fired from saveRecord, clearAndNotify and
     * deleteRange.
     */
    public interface UsageListener {
        void onUsageChanged();
    }
}
