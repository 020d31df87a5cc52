/*
 * Talks to the calibration backend with HTTP GET requests built as query strings. loadStats sends
 * device, manufacturer, board, SDK level, app version and a fake flag. It then parses a JSON reply
 * with an overall status and one status per test category into a StoredChargeTimes. saveTest sends
 * the same device fields plus the client ID, test type, duration and hourly consumption, and
 * reports whether the server answered with status OK. Both methods turn network, HTTP and JSON
 * failures into a null or false result rather than an exception.
 */
package app.sync;

import ch.garmevio.common.tools.Tools;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for the calibration backend: loads the aggregated calibrations
 * (music, video, Wi-Fi browsing, mobile browsing) and uploads single tests.
 */
public class BatteryApi {
    private static final String URL_BASE = "https://api.example";

    /** Backend host. */
    private static String getBaseUrl() {
        return URL_BASE;
    }

    /** Fetches all four aggregated calibrations; an empty result on NODATA, null on any error. */
    public static StoredChargeTimes loadStats(String device, String manufacturer, String board,
                                              int sdkVersion, String appVersion, String uid, int debug) {
        // Text values are URL-encoded as UTF-8 so that spaces or symbols in device names stay
        // valid in the query, while the SDK level and the flag are numbers and are appended as
        // they are.
        String parameters = getBaseUrl() + "/load?p=android";
        try {
            parameters += "&d=" + URLEncoder.encode(device, "UTF-8");
            parameters += "&b=" + URLEncoder.encode(manufacturer, "UTF-8");
            parameters += "&bo=" + URLEncoder.encode(board, "UTF-8");
            parameters += "&a=" + sdkVersion;
            parameters += "&v=" + URLEncoder.encode(appVersion, "UTF-8");
            parameters += "&fake=" + debug;
        } catch (UnsupportedEncodingException e) {
        }

        String response = null;
        try {
            URL url = new URL(parameters);
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            try {
                int responseCode = c.getResponseCode();
                // Integer division groups status codes by class: 200 or 204 give 2 and continue,
                // while 301 gives 3 and 404 gives 4, and both of those end in null.
                if (responseCode / 100 != 2) return null;

                InputStream is = new BufferedInputStream(c.getInputStream());
                response = Tools.readStream(is);
                if (response == null) return null;
            } finally {
                // The finally block releases the connection on every exit path, including the
                // early returns above.
                c.disconnect();
            }
        } catch (Exception e) {
            return null;
        }

        JSONObject reply;
        try {
            reply = new JSONObject(response);
        } catch (JSONException e) {
            return null;
        }

        try {
            String status = reply.getString("status");
            // Each category is filled only when its own status is OK, so a category with any other
            // status keeps whatever a new StoredChargeTimes holds.
            if ("OK".equals(status)) {
                StoredChargeTimes result = new StoredChargeTimes();
                if ("OK".equals(reply.getString("statusMusic"))) {
                    result.music = reply.getLong("music");
                    result.musicUsers = reply.getInt("usersMusic");
                }
                if ("OK".equals(reply.getString("statusVideo"))) {
                    result.video = reply.getLong("video");
                    result.videoUsers = reply.getInt("usersVideo");
                }
                if ("OK".equals(reply.getString("statusInternetWifi"))) {
                    result.internetWifi = reply.getLong("internet_wifi");
                    result.internetWifiUsers = reply.getInt("usersInternetWifi");
                }
                if ("OK".equals(reply.getString("statusInternetMobile"))) {
                    result.internetMobile = reply.getLong("internet_mobile");
                    result.internetMobileUsers = reply.getInt("usersInternetMobile");
                }
                // The NODATA checks run after the OK checks and explicitly zero both the value and
                // the user count. For example, statusMusic NODATA with statusVideo OK yields music
                // 0 and musicUsers 0, plus the video figures from the reply.
                if ("NODATA".equals(reply.getString("statusMusic"))) {
                    result.music = 0;
                    result.musicUsers = 0;
                }
                if ("NODATA".equals(reply.getString("statusVideo"))) {
                    result.video = 0;
                    result.videoUsers = 0;
                }
                if ("NODATA".equals(reply.getString("statusInternetWifi"))) {
                    result.internetWifi = 0;
                    result.internetWifiUsers = 0;
                }
                if ("NODATA".equals(reply.getString("statusInternetMobile"))) {
                    result.internetMobile = 0;
                    result.internetMobileUsers = 0;
                }
                return result;
            }
            // No data for this combination of parameters
            if ("NODATA".equals(reply.getString("status"))) {
                // An overall NODATA yields an empty result rather than null, so it counts as an
                // answer and not as a failure.
                return new StoredChargeTimes();
            }
        } catch (JSONException e) {
        }

        // Any other overall status, or a missing status or category field, falls through to null.
        return null;
    }

    /**
     * Uploads one test. {@code test} is the test type
     * (1=music, 2=video, 3=wifi browsing, 4=mobile browsing). Returns
     * true only on a confirmed server OK.
     */
    public static boolean saveTest(String device, String manufacturer, String board,
                                   int sdkVersion, String appVersion, String uid, int test,
                                   long duration, float consumptionPerHour, int debug) {
        String parameters = getBaseUrl() + "/save?p=android";
        try {
            parameters += "&d=" + URLEncoder.encode(device, "UTF-8");
            parameters += "&b=" + URLEncoder.encode(manufacturer, "UTF-8");
            parameters += "&bo=" + URLEncoder.encode(board, "UTF-8");
            parameters += "&a=" + sdkVersion;
            parameters += "&v=" + URLEncoder.encode(appVersion, "UTF-8");
            parameters += "&uid=" + URLEncoder.encode(uid, "UTF-8");
            // A type outside 1 to 4 matches no case, and the request then has no test parameter.
            switch (test)
            {
                case 1:
                    parameters += "&test=" + URLEncoder.encode("music", "UTF-8");
                    break;
                case 2:
                    parameters += "&test=" + URLEncoder.encode("video", "UTF-8");
                    break;
                case 3:
                    parameters += "&test=" + URLEncoder.encode("internet_wifi", "UTF-8");
                    break;
                case 4:
                    parameters += "&test=" + URLEncoder.encode("internet_mobile", "UTF-8");
                    break;
            }
            parameters += "&duration=" + duration;
            // For example, 12.34567 is sent as 12.346.
            parameters += "&consumption=" + String.format(Locale.US, "%.3f", consumptionPerHour); //Convert to US locale so we have a point as separator
            parameters += "&fake=" + debug;
        } catch (UnsupportedEncodingException e) {
        }

        try {
            URL url = new URL(parameters);
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            try {
                int responseCode = c.getResponseCode();
                if (responseCode / 100 != 2) return false;

                InputStream is = new BufferedInputStream(c.getInputStream());
                String response = Tools.readStream(is);
                if (response == null) return false;

                try {
                    JSONObject reply = new JSONObject(response);
                    // Only a reply whose status field equals OK returns true. Malformed JSON or
                    // any other status ends at the false below.
                    if ("OK".equals(reply.getString("status"))) return true;
                } catch (JSONException e) {
                }
            } finally {
                c.disconnect();
            }
        } catch (Exception ex) {
        }

        return false;
    }
}
