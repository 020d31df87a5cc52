/*
 * Single-instance factory that turns a LogFileTemplate and point counts into the matching
 * DeletionLogEntry subclass. Both create methods wrap their counts in DeletionCounts and delegate
 * to buildEntry.
 */
package ch.garmevio.battery.core.testertools;

public enum LogEntryFactory {
    INSTANCE;

    /**
     * The remaining count is 0 here; only NotCleanedLogEntry reads it.
     */
    public DeletionLogEntry createEntry(LogFileTemplate logFileTemplate, long deletedPoints) {
        return buildEntry(logFileTemplate, new DeletionCounts(deletedPoints));
    }

    public DeletionLogEntry createEntryWithRemained(LogFileTemplate logFileTemplate, long deletedPoints, long remainedPoints) {
        return buildEntry(logFileTemplate, new DeletionCounts(deletedPoints, remainedPoints));
    }

    /**
     * Each of the three template constants maps to one subclass, so the result is non-null for
     * every constant of LogFileTemplate.
     */
    public DeletionLogEntry buildEntry(LogFileTemplate logFileTemplate, DeletionCounts counts) {
        DeletionLogEntry entry = null;
        switch (logFileTemplate) {
            case LessThanSCCLogFileTemplate:
                entry = new LessThanSccLogEntry(counts);
                break;

            case NoDataDeletedLogFileTemplate:
                entry = new NotCleanedLogEntry(counts);
                break;

            case MoreThanSRACLogFileTemplate:
                entry = new MoreThanSracLogEntry(counts);
                break;
        }

        return entry;
    }
}
