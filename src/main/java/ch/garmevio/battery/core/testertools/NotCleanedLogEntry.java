/*
 * Deletion log entry with a NOT cleaned title whose cause reports the remaining count; for
 * example, 1200 remaining gives "because 1200 remained after deletion".
 */
package ch.garmevio.battery.core.testertools;

public class NotCleanedLogEntry extends DeletionLogEntry {
    public NotCleanedLogEntry(DeletionCounts counts) {
        super(counts);
        this.setTitle("old/future data NOT cleaned");
        this.setCause("because {remained_points} remained after deletion");
        // Must follow setCause, since it replaces the placeholder in the cause text that was just
        // set.
        this.updateCause(counts.getRemainedPoints());
    }

    private void updateCause(Long remained) {
        this.setCause(getCause().replace("{remained_points}", remained.toString()));
    }

}
