/*
 * Takes a finished CSV string and does one of two things. It can write it to a named file in the
 * app's external files directory and report the absolute path, or a failure, in a short toast. Or
 * it can hand it to a system chooser as a send intent. Mail and share differ only in MIME type; in
 * both, the file name serves as subject and chooser title, and the CSV travels as body text rather
 * than as an attachment.
 */
package ch.garmevio.battery.core.graph;

import android.app.Activity;
import android.content.Intent;

import ch.garmevio.common.tools.Tools;

import com.bergamot.celltool.R;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * What the exported usage CSV is done with: saved to the app's external files folder, sent by mail or shared.
 */
class ExportActions
{
    static void saveCsv(Activity activity, String csv, String fileName)
    {
        File file = new File(activity.getExternalFilesDir(null), fileName);
        try (FileWriter writer = new FileWriter(file))
        {
            writer.write(csv);
            Tools.showShortToast(activity.getString(R.string.graph_export_saved, file.getAbsolutePath()));
        }
        catch (IOException e)
        {
            Tools.showShortToastRes(R.string.graph_export_failed);
        }
    }

    static void sendCsv(Activity activity, String csv, String fileName)
    {
        startChooser(activity, "message/rfc822", csv, fileName);
    }

    static void shareCsv(Activity activity, String csv, String fileName)
    {
        startChooser(activity, "text/plain", csv, fileName);
    }

    private static void startChooser(Activity activity, String type, String csv, String fileName)
    {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(type);
        intent.putExtra(Intent.EXTRA_SUBJECT, fileName);
        intent.putExtra(Intent.EXTRA_TEXT, csv);
        activity.startActivity(Intent.createChooser(intent, fileName));
    }
}
