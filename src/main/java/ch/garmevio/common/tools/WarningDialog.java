package ch.garmevio.common.tools;

import android.app.Activity;
import android.app.AlertDialog;

import com.bergamot.celltool.R;

/**
 * The monthly warning: task killers and cleaner apps stop the app's battery monitoring.
 */
public class WarningDialog {
    /**
     * OK has a null listener and there is no other button, so the dialog only informs; dismissing
     * it has no further effect.
     */
    public static void showWarning(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.tools_warning_title)
                .setMessage(R.string.tools_warning_message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
