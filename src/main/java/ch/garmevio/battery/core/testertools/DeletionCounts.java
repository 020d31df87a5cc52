/*
 * Holds how many points were deleted and, optionally, how many remain, for a deletion log entry;
 * the one-argument constructor leaves remainedPoints at 0.
 */
package ch.garmevio.battery.core.testertools;

public class DeletionCounts {
    private long deletedPoints;
    private long remainedPoints;

    public long getDeletedPoints() {
        return deletedPoints;
    }

    public long getRemainedPoints() {
        return remainedPoints;
    }

    public DeletionCounts(long deletedPoints) {
        this.deletedPoints = deletedPoints;
    }

    public DeletionCounts(long deletedPoints, long remainedPoints) {
        this.deletedPoints = deletedPoints;
        this.remainedPoints = remainedPoints;
    }
}
