/*
 * Deletion log entry whose fixed cause refers to more than 500 points remaining after deletion; it
 * is package-private, so it is created from within this package, as LogEntryFactory does.
 */
package ch.garmevio.battery.core.testertools;

class MoreThanSracLogEntry extends DeletionLogEntry {
    public MoreThanSracLogEntry(DeletionCounts counts) {
        super(counts);
        this.setCause("because more than 500 remained after deletion");
    }
}
