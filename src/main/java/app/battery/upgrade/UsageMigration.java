/*
 * Copies usage history from the other package's usage database into this app's database, replacing
 * it. The copy runs only when the donor holds at least 100 records and the recipient fewer than
 * 100. Example: 250 donor and 40 local records trigger it, while 100 local records skip it.
 */
package app.battery.upgrade;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import app.base.application.AppBase;

import ch.garmevio.battery.core.usage.UsageDatabase;

public enum UsageMigration {

    INSTANCE;

    /**
     * Set only in memory by a successful copy, so it is false again after the process restarts.
     */
    private boolean migrated = false;

    /**
     * Returns false when the package is not installed or its versionCode is below 16406.
     */
    public static boolean isFreeVersionInstalled() {
        try {
            PackageInfo pinfo = AppBase.getInstance().getPackageManager().getPackageInfo("ch.garmevio.battery.free", 0);
            return pinfo.versionCode >= 16406;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void migrateUsage() {
        UsageDatabase recipient = UsageDatabase.getInstance(AppBase.getInstance());
        UsageDatabase donor = UsageDatabase.fromFreeApp(AppBase.getInstance());
        if (donor != null && recipient != null) {
            long recipientCount = recipient.countRecords();
            long donorCount = donor.countRecords();
            if (donorCount >= 100 && recipientCount < 100) {
                UsageTransfer transfer = UsageTransfer.INSTANCE;
                transfer.clearUsage(recipient);
                transfer.transferUsage(donor, recipient);
                migrated = true;
            }
        }
        // The donor is closed whether or not records were copied, and the recipient is left open.
        if (donor != null)
            donor.close();
    }

    public boolean isMigrated() {
        return migrated;
    }
}
