/*
 * A ringtone preference that stores the picked sound URI under a key chosen by the ringtone type,
 * and stores the type itself too, in the default shared preferences. When the URI points into
 * external storage and the host is the Settings activity without read-storage permission, it first
 * asks for that permission. It shows a rationale dialog first when Android says one is due, or
 * requests the permission directly otherwise. Saving then goes ahead whatever the outcome of the
 * request.
 */
package ch.garmevio.battery.core.components;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.util.AttributeSet;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import ch.garmevio.battery.core.settings.Settings;

import com.bergamot.celltool.R;

public class DlgResultRingtonePreference extends RingtonePreference {
    public DlgResultRingtonePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public DlgResultRingtonePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DlgResultRingtonePreference(Context context) {
        super(context);
    }

    /**
     * Cancelable explanation dialog. Only the positive button triggers the request, and it uses
     * the same request code 23 as the direct request in onSaveRingtone.
     */
    private void showPermissionDialog(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(true);
        builder.setTitle(activity.getString(R.string.alert_permission_necessary));
        builder.setMessage(activity.getString(R.string.alert_permission_ringtone_external_dir));
        builder.setPositiveButton(android.R.string.yes, (dialog, which) -> {
            String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE};
            ActivityCompat.requestPermissions(activity, permissions, 23);
        });
        builder.create().show();
    }

    @Override
    protected void onSaveRingtone(Uri ringtoneUri) {
        // With persistence off or a null URI, nothing is written and earlier stored values stay as
        // they were.
        if (!shouldPersist() || ringtoneUri == null) {
            return;
        }
        String settingName;
        // Each supported type has its own key, so ringtone, notification and alarm choices are
        // kept side by side. Any other type value, including combined masks such as TYPE_ALL,
        // returns without saving.
        switch (getRingtoneType()) {
            case RingtoneManager.TYPE_RINGTONE: {
                settingName = "KEY_ALERT_SELECT_SOUND_RINGTONE";
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                settingName = "KEY_ALERT_SELECT_SOUND_NOTIFICATION";
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                settingName = "KEY_ALERT_SELECT_SOUND_ALARM";
                break;
            }
            default:
                return;
        }

        if (ringtoneUri.toString().matches(".*?external.*")) {
            // Permissions can only be requested through an Activity, so under any other context
            // the check is skipped.
            if (getContext() instanceof Settings) {
                Settings activity = (Settings) getContext();
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        showPermissionDialog(activity);
                    } else {
                        String[] permStrings = {Manifest.permission.READ_EXTERNAL_STORAGE};
                        ActivityCompat.requestPermissions(activity, permStrings, 23);
                    }
                }
            }
        }

        // requestPermissions returns at once and its answer arrives later, so the URI is stored
        // even if access is still pending or is later denied.
        final String settingValue = ringtoneUri.toString();
        final SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
        prefsEditor.putString(settingName, settingValue);
        // Records which of the three keys was written most recently.
        prefsEditor.putInt("KEY_ALERT_SOUND_TYPE", getRingtoneType());
        prefsEditor.apply();
    }
}
