/*
 * Deletion log entry whose fixed cause text refers to fewer than 500 points to delete; the default
 * title is kept.
 */
package ch.garmevio.battery.core.testertools;

public class LessThanSccLogEntry extends DeletionLogEntry {
    public LessThanSccLogEntry(DeletionCounts counts) {
        super(counts);
        this.setCause("because amount of points to delete is less than 500");
    }
}
