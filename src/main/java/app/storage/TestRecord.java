package app.storage;

import android.content.Context;

import com.bergamot.celltool.R;

/**
 * One test, stored locally in {@link TestStore}.
 */
public class TestRecord {
    /** Database ID, 0 for records that were never saved. */
    public long recordId;

    // Test type: 1 music, 2 video, 3 Wi-Fi browsing, 4 mobile browsing
    public int type;

    // Duration of the test
    public long duration;

    // Battery change during the test
    public float change;

    // Time of the test
    public long time;

    // Whether this test was already uploaded to the calibration server
    public boolean uploaded;

    // Non-zero for fake tests
    public int fake;

    // True if the test was already exported to the pro version
    public boolean exportedToPro;

    // The secure Android ID of the device this test belongs to
    public String secureAndroidId;

    /**
     * Used when reading rows, and the fields are filled one by one after construction.
     */
    public TestRecord() {
    }

    public TestRecord(int type, long duration, float change, long time, boolean uploaded, int fake, String secureAndroidId) {
        this.type = type;
        this.duration = duration;
        this.change = change;
        this.time = time;
        this.uploaded = uploaded;
        this.fake = fake;
        // New records always start as not exported. recordId stays 0, so their first save inserts
        // a row.
        exportedToPro = false;
        this.secureAndroidId = secureAndroidId;
    }

    // Duration per unit of change, 0 without a change
    public long getRate() {
        try {
            // Float division by zero yields infinity rather than throwing, so this check is what
            // keeps the rate 0 without a change.
            if (change == 0)
                return 0;
            // Example: duration 3600 with change 2.5 gives 1440. The cast truncates toward zero,
            // and a negative change gives a negative rate.
            return (long) (duration / change);
        } catch (Exception e) {
            return 0;
        }
    }

    // Name of the type => music, video, ...
    public String getTitle(Context context) {
        // Codes follow the type field. Any other value, including 0, gives "-".
        switch (type) {
            case 1:
                return context.getString(R.string.calibration_music);
            case 2:
                return context.getString(R.string.calibration_video);
            case 3:
                return context.getString(R.string.calibration_internet_wifi);
            case 4:
                return context.getString(R.string.calibration_internet_mobile);
            default:
                return "-";
        }
    }

    // Icon of the type
    public int getIconRes() {
        // 0 is never a valid resource ID, so unknown types yield no drawable.
        switch (type) {
            case 1:
                return R.drawable.unit_music;
            case 2:
                return R.drawable.unit_video;
            case 3:
                return R.drawable.unit_browsing_wifi;
            case 4:
                return R.drawable.unit_browsing_mobile;
            default:
                return 0;
        }
    }

    // Short name of the type
    public String getShortTitle(Context context) {
        switch (type) {
            case 1:
                return context.getString(R.string.short_calibration_music);
            case 2:
                return context.getString(R.string.short_calibration_video);
            case 3:
                return context.getString(R.string.short_calibration_internet_wifi);
            case 4:
                return context.getString(R.string.short_calibration_internet_mobile);
            default:
                return "-";
        }
    }
}
