/*
 * Base for one line of the deletion log. Subclasses set the cause and sometimes the title, and
 * toString fills these into a fixed template together with the creation time and the deleted
 * count.
 */
package ch.garmevio.battery.core.testertools;

import java.util.Calendar;

public abstract class DeletionLogEntry {
    private String cause;
    private String deletedPoints;
    private String title = "old/future data cleaned";
    /**
     * Captured once when the entry is created, as Date.toString output in the default time zone.
     */
    private String date = Calendar.getInstance().getTime().toString();

    public String getCause() {
        return cause;
    }

    public String getDate() {
        return date;
    }

    public String getDeletedPoints() {
        return deletedPoints;
    }

    public String getTitle() {
        return title;
    }

    public void setCause(String cause) {
        this.cause = cause;
    }

    public void setDeletedPoints(String deletedPoints) {
        this.deletedPoints = deletedPoints;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        // Example: the default title, 42 deleted points and a cause give "<date>:old/future data
        // cleaned - 42 points (<cause>)".
        String template = "{date}:{title} - {deleted_points} points ({cause})";
        return template.
                replace("{date}", this.getDate()).
                replace("{title}", this.getTitle()).
                replace("{deleted_points}", this.getDeletedPoints()).
                replace("{cause}", this.getCause());
    }

    /**
     * Only the deleted count is copied; subclasses read the remaining count from counts
     * themselves.
     */
    DeletionLogEntry(DeletionCounts counts) {
        setDeletedPoints(String.valueOf(counts.getDeletedPoints()));
    }

    /**
     * Leaves deletedPoints and cause null.
     */
    DeletionLogEntry() {
    }
}
