/*
 * Two steps that UsageMigration calls in order: empty the recipient, then insert the donor's
 * getAllRecords result into it.
 */
package app.battery.upgrade;

import ch.garmevio.battery.core.usage.UsageDatabase;

public enum UsageTransfer {

    INSTANCE;

    public void clearUsage(UsageDatabase recipient) {
        recipient.clearAll();
    }

    public void transferUsage(UsageDatabase donor, UsageDatabase recipient) {
        recipient.insertAll(donor.getAllRecords());
    }
}
