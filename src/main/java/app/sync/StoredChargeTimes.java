package app.sync;

/**
 * The community calibration: the full-battery duration of each test type
 * (music, video, Wi-Fi browsing, mobile browsing), 0 if the server has no data,
 * and the number of users each value is based on.
 */
public class StoredChargeTimes {
    /**
     * Test durations, 0 when the server has none.
     */
    public long music;
    public long video;
    public long internetWifi;
    public long internetMobile;

    /**
     * User counts, one for each duration above.
     */
    public int musicUsers;
    public int videoUsers;
    public int internetWifiUsers;
    public int internetMobileUsers;

    /** True if the server had a value for at least one test type. */
    public boolean hasAnyData() {
        // Only durations are checked; a value with zero users still counts as data.
        return music != 0 || video != 0 || internetWifi != 0 || internetMobile != 0;
    }
}
