/*
 * Shows a warning about one installed app and offers to uninstall it. showWarningIfNeeded asks
 * WarningTargets which package to warn about. It shows the dialog only if that package is
 * installed and its warning has not been turned off. The title names the app; one button hands the
 * package to the system uninstaller and another turns the warning off. Showing, each button and
 * the dismissal are each recorded in WarningStorage.
 */
package app.warning;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import app.base.application.AppBase;
import app.dialog.AlertDialog2;

import ch.garmevio.common.tools.Tools;

import com.bergamot.celltool.R;

public class AppWarningDialog {
    private static void showWarning(final Context context, final String warningPackage) {
        Dialog dialog = new AlertDialog2.Builder(context)
                .setTitle(WarningMessages.getCleanerMessage(warningPackage))
                .setButton(getUninstallButtonText(context, warningPackage), new UninstallListener(context, warningPackage))
                .setButtonResource(R.string.warning_do_not_warn_again, new DoNotWarnListener(warningPackage))
                .create();
        dialog.setOnDismissListener(new DismissListener(warningPackage));
        dialog.show();
    }

    /**
     * The label is a formatted string resource with the target app's name inserted.
     */
    private static String getUninstallButtonText(final Context context, final String warningPackage) {
        return Tools.getFormattedString(R.string.warning_uninstall_app_button,
                WarningTargets.getAppName(warningPackage));
    }

    public static void showWarningIfNeeded(final Context context) {
        String warningPackage = WarningTargets.getWarningPackage();
        // A null package means there is no target, so nothing is shown or recorded.
        if (warningPackage == null) {
            return;
        }
        if (Tools.isPackageInstalled(warningPackage, AppBase.getInstance()) && !WarningTargets.isWarningDisabled(warningPackage)) {
            showWarning(context, warningPackage);
            // This is recorded as soon as show() returns, which does not wait for the user to
            // answer.
            WarningStorage.recordWarningShown(warningPackage);
        }
    }

    private static class UninstallListener implements DialogInterface.OnClickListener {
        private Context context;
        private String warningPackage;

        UninstallListener(final Context context, final String warningPackage) {
            this.context = context;
            this.warningPackage = warningPackage;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // ACTION_DELETE on a package: URI asks the system to uninstall that package, and the
            // system shows its own confirmation first.
            Uri packageUri = Uri.parse("package:" + warningPackage);
            Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
            context.startActivity(uninstallIntent);
            WarningStorage.recordUninstallClicked(warningPackage);
        }
    }

    private static class DoNotWarnListener implements DialogInterface.OnClickListener {
        private String warningPackage;

        DoNotWarnListener(final String warningPackage) {
            this.warningPackage = warningPackage;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Turns the warning off in WarningTargets, which showWarningIfNeeded checks, so this
            // package is not warned about again.
            WarningTargets.disableWarning(warningPackage);
            WarningStorage.recordDoNotWarnAgain(warningPackage);
        }
    }

    private static class DismissListener implements DialogInterface.OnDismissListener {
        private String warningPackage;

        DismissListener(final String warningPackage) {
            this.warningPackage = warningPackage;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // Runs whenever the dialog is dismissed, whatever closed it.
            WarningStorage.recordWarningDismissed(warningPackage);
        }
    }
}
