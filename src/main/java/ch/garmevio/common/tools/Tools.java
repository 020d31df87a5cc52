/*
 * Static helpers for the common library: unit conversion, screen facts, locale-aware text joining
 * and time formatting, clamping, toasts and dialogs, view-tree searches, typed SharedPreferences
 * access, stream and HTTP reading, connectivity checks and package queries. Most helpers reach the
 * application through the private context() accessor, so callers need no Context but AppBase must
 * already be set up; methods taking a Context use the caller's instead. putPreference and
 * getPreference share files by name and round-trip Integer, Long, Float, Boolean and String
 * values. The duration formatters build their text with concatBidi, so part order follows the
 * default locale's direction.
 */
package ch.garmevio.common.tools;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import app.base.application.AppBase;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * Static helpers of the common library; they use the application context (AppBase).
 */
public class Tools {
    /**
     * One shared, unseeded instance; java.util.Random is thread-safe, so callers on any thread may
     * draw from it.
     */
    public static final Random random = new Random();

    /**
     * Mobile data generation as reported by getNetworkGeneration; UNKNOWN has an empty label, so
     * getLabel() can be printed without a null check.
     */
    public enum NetworkType {
        UNKNOWN(""), NETWORK_2G("2G"), NETWORK_3G("3G"), NETWORK_4G("4G");

        private final String label;

        NetworkType(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * Every context-free helper below goes through this, returning the application object rather
     * than any activity.
     */
    private static Context context() {
        return AppBase.getInstance();
    }

    /**
     * Fetched on each call, so values follow configuration changes such as rotation.
     */
    private static DisplayMetrics metrics() {
        return context().getResources().getDisplayMetrics();
    }

    private static Configuration configuration() {
        return context().getResources().getConfiguration();
    }

    /*
     * Units
     */

    public static float dpToPx(float dp) {
        // For DIP, applyDimension multiplies by density: at density 2.0, 16 dp gives 32 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics());
    }

    public static float spToPx(float sp) {
        // Uses scaledDensity, which includes the user's font scale: at scaledDensity 3.0, 14 sp
        // gives 42 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, metrics());
    }

    public static float ptToPx(float pt) {
        // A point is 1/72 inch and is scaled by xdpi, so 72 pt gives exactly xdpi pixels.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT, pt, metrics());
    }

    public static float pxToDp(float px) {
        // Inverse of dpToPx and not rounded: 32 px at density 2.0 is 16 dp.
        return px / metrics().density;
    }

    public static float pxToSp(float px) {
        // Inverse of spToPx, dividing by scaledDensity, so the user's font scale is undone too.
        return px / metrics().scaledDensity;
    }

    /*
     * Screen
     */

    private static int getScreenSize() {
        // Masks screenLayout to its size bits, giving one of the SCREENLAYOUT_SIZE_* values, or
        // SIZE_UNDEFINED (0) when unset.
        return configuration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    public static boolean isSmallScreen() {
        return getScreenSize() == Configuration.SCREENLAYOUT_SIZE_SMALL;
    }

    public static boolean isNormalScreen() {
        return getScreenSize() == Configuration.SCREENLAYOUT_SIZE_NORMAL;
    }

    public static boolean isLargeScreen() {
        return getScreenSize() == Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isXLargeScreen() {
        return getScreenSize() == Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    public static boolean isLargeOrBigger() {
        return isLargeScreen() || isXLargeScreen();
    }

    public static boolean hasLargeScreen() {
        return isLargeOrBigger();
    }

    public static boolean isTablet() {
        // Smallest width in dp does not change with rotation; 600 dp is the common sw600dp tablet
        // threshold.
        return configuration().smallestScreenWidthDp >= 600;
    }

    public static int getDensityDpi() {
        return metrics().densityDpi;
    }

    /**
     * The top of the window's visible frame sits just below the status bar, so its y coordinate is
     * taken as the bar's height.
     */
    public static int getStatusBarHeight(Window window) {
        Rect rect = new Rect();
        window.getDecorView().getWindowVisibleDisplayFrame(rect);
        return rect.top;
    }

    public static Map<String, String> getDeviceInfo() {
        DisplayMetrics dm = metrics();
        // Indexed by the SCREENLAYOUT_SIZE value 0..4; larger values are mapped to undefined
        // below.
        String[] sizes = {"undefined", "small", "normal", "large", "xlarge"};
        int size = getScreenSize();
        // Picks the first bucket whose upper bound the dpi does not exceed: 400 dpi is above XHIGH
        // (320) and at most XXHIGH (480), so xxhdpi; anything above 480 becomes xxxhdpi.
        String density = dm.densityDpi <= DisplayMetrics.DENSITY_LOW ? "ldpi"
                : dm.densityDpi <= DisplayMetrics.DENSITY_MEDIUM ? "mdpi"
                : dm.densityDpi <= DisplayMetrics.DENSITY_HIGH ? "hdpi"
                : dm.densityDpi <= DisplayMetrics.DENSITY_XHIGH ? "xhdpi"
                : dm.densityDpi <= DisplayMetrics.DENSITY_XXHIGH ? "xxhdpi" : "xxxhdpi";
        // Pixels over physical dpi give width and height in inches: 1080/400 = 2.7 and 1920/400 =
        // 4.8, so the diagonal is about 5.5 inches. xdpi is a float, so the division is not
        // truncated.
        double diagonal = Math.hypot(dm.widthPixels / dm.xdpi, dm.heightPixels / dm.ydpi);
        Map<String, String> info = new LinkedHashMap<String, String>();
        info.put("sizeQualifier", size < sizes.length ? sizes[size] : "undefined");
        info.put("densityQualifier", density);
        // Locale.US keeps a dot as the decimal mark in every locale.
        info.put("diagonal", String.format(Locale.US, "%.1f\"", diagonal));
        info.put("pixelSize", dm.widthPixels + "x" + dm.heightPixels);
        info.put("xdpi", String.valueOf(dm.xdpi));
        info.put("ydpi", String.valueOf(dm.ydpi));
        return info;
    }

    /*
     * Text
     */

    /** Joins the parts, in reverse order for a right-to-left language. */
    public static String concatBidi(String... parts) {
        // Copies into an ArrayList because Arrays.asList is backed by the caller's array, and
        // reversing in place would reorder an array passed explicitly as varargs.
        List<String> list = new ArrayList<String>(Arrays.asList(parts));
        // For right-to-left locales the parts flip: ("5", " ", "min") joins as "min 5".
        if (!isLtrLanguage()) {
            Collections.reverse(list);
        }
        return TextUtils.join("", list);
    }

    public static String concat(String... parts) {
        return TextUtils.join("", parts);
    }

    public static String join(String[] parts, String separator) {
        return TextUtils.join(separator, parts);
    }

    public static String appendEllipsis(String text) {
        // Appends the single ellipsis character U+2026, not three dots.
        return text + "\u2026";
    }

    public static String getFormattedString(int resId, Object... args) {
        // Fills the resource string's format placeholders with args.
        return context().getString(resId, args);
    }

    public static boolean isLtrLanguage() {
        // Judged from Locale.getDefault(); concatBidi and every formatter built on it depend on
        // this answer.
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_LTR;
    }

    public static boolean is24HourFormat() {
        return DateFormat.is24HourFormat(context());
    }

    public static boolean isEmpty(EditText editText) {
        // Trimmed first, so whitespace-only input counts as empty.
        return editText.getText().toString().trim().length() == 0;
    }

    /*
     * Time
     */

    /** h:mm:ss */
    public static String formatHms(long millis) {
        // Integer division drops the milliseconds.
        long seconds = millis / 1000;
        // 3 725 000 ms is 3725 s, printed 1:02:05; hours are not capped, so 360 000 000 ms prints
        // 100:00:00.
        return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /** mm:ss */
    public static String formatMinutesSeconds(long millis) {
        long seconds = millis / 1000;
        // Minutes are not wrapped into hours: 3 725 000 ms prints 62:05.
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /** whole minutes, e.g. "42 min" */
    public static String formatMinutes(long millis) {
        // Truncates: 119 999 ms shows as 1 min.
        return concatBidi(String.valueOf(millis / 60000), " ", "min");
    }

    /** hours and minutes, e.g. "5 h 07 min" */
    public static String formatDuration(long millis) {
        // 18 420 000 ms is 307 minutes, so 307/60 = 5 hours and 307%60 = 7, padded to "5 h 07
        // min".
        long minutes = millis / 60000;
        return concatBidi(String.valueOf(minutes / 60), " ", "h", " ",
                String.format(Locale.US, "%02d", minutes % 60), " ", "min");
    }

    /** days and hours, e.g. "2 d 3 h" */
    public static String formatDaysHours(long millis) {
        // 183 600 000 ms is 51 hours, shown as 2 d 3 h; minutes are dropped.
        long hours = millis / 3600000;
        return concatBidi(String.valueOf(hours / 24), " ", "d", " ", String.valueOf(hours % 24), " ", "h");
    }

    /** year, month and day, e.g. "2015-06-30" for separator "-" */
    public static String formatCalendarDate(Calendar calendar, String separator) {
        // Calendar.MONTH counts from 0, hence the +1; %04d pads years below 1000.
        return String.format(Locale.US, "%04d%s%02d%s%02d", calendar.get(Calendar.YEAR), separator,
                calendar.get(Calendar.MONTH) + 1, separator, calendar.get(Calendar.DAY_OF_MONTH));
    }

    /** date, then time (24 h) after dateTimeSeparator, e.g. "2015-06-30_14-05-09" */
    public static String formatCalendarDateTime(Calendar calendar, String separator, String dateTimeSeparator) {
        // HOUR_OF_DAY gives 0..23 whatever the device's 12/24-hour setting, and the date's
        // separator is reused between the time fields.
        return formatCalendarDate(calendar, separator) + dateTimeSeparator
                + String.format(Locale.US, "%02d%s%02d%s%02d", calendar.get(Calendar.HOUR_OF_DAY), separator,
                calendar.get(Calendar.MINUTE), separator, calendar.get(Calendar.SECOND));
    }

    public static Calendar newCalendar() {
        // Current time in the default time zone and locale.
        return Calendar.getInstance();
    }

    public static long startOfDay(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        // Clears the time fields in the default time zone, so the result is local midnight of that
        // day, not UTC midnight.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /*
     * Math
     */

    public static int clampInt(int value, int min, int max) {
        // The lower bound wins: if min > max the result is always min, e.g. clampInt(5, 10, 0)
        // returns 10.
        return Math.max(min, Math.min(max, value));
    }

    public static long clampLong(long value, long min, long max) {
        return Math.max(min, Math.min(max, value));
    }

    public static double clampDouble(double value, double min, double max) {
        // A NaN value passes through unchanged, since Math.min and Math.max return NaN for it.
        return Math.max(min, Math.min(max, value));
    }

    public static boolean isFloatEqual(float a, float b) {
        // Absolute tolerance: for floats of magnitude 1024 or more the spacing between floats
        // exceeds 0.0001, so this becomes exact equality.
        return Math.abs(a - b) < 0.0001f;
    }

    /*
     * UI
     */

    /** A dialog with the message and an OK button. */
    public static void showMessageBox(Context context, String message) {
        // The null listener lets OK simply dismiss the dialog.
        new AlertDialog.Builder(context).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }

    public static void showShortToast(String text) {
        // Uses the application context, so no activity is needed; Toast.makeText must run on a
        // thread with a Looper, normally the main thread.
        Toast.makeText(context(), text, Toast.LENGTH_SHORT).show();
    }

    public static void showShortToastRes(int resId) {
        Toast.makeText(context(), resId, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(int resId) {
        // Long duration, unlike the two helpers above.
        Toast.makeText(context(), resId, Toast.LENGTH_LONG).show();
    }

    public static void showCustomToast(Toast toast, String text, int gravity, int xOffset, int yOffset) {
        // setText throws unless the toast was created with makeText, so the caller must pass such
        // a toast.
        toast.setText(text);
        toast.setGravity(gravity, xOffset, yOffset);
        toast.show();
    }

    /*
     * Views
     */

    /** True when the move in this event (from its history) is more sideways than up or down. */
    public static boolean isHorizontalSwipe(MotionEvent event) {
        // Without history there is no earlier point to compare with.
        if (event.getHistorySize() == 0) {
            return false;
        }
        // Compares with the oldest historical point in this batch, so only movement inside this
        // one event counts, not movement since ACTION_DOWN.
        float dx = event.getX() - event.getHistoricalX(0);
        float dy = event.getY() - event.getHistoricalY(0);
        // Ties, including no movement at all, count as vertical.
        return Math.abs(dx) > Math.abs(dy);
    }

    /** True when the event (in the view's own coordinates) lies inside the view. */
    public static boolean isEventInView(MotionEvent event, View view) {
        // The event must already be in the view's coordinates; the right and bottom edges are
        // exclusive.
        return event.getX() >= 0 && event.getY() >= 0 && event.getX() < view.getWidth() && event.getY() < view.getHeight();
    }

    /** The descendants of the group that lie under the touch point. */
    public static List<View> getViewsUnderTouch(ViewGroup group, MotionEvent event) {
        List<View> result = new ArrayList<View>();
        // Reused for each child; getLocationOnScreen overwrites it before it is read.
        int[] location = new int[2];
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            child.getLocationOnScreen(location);
            Rect rect = new Rect(location[0], location[1], location[0] + child.getWidth(), location[1] + child.getHeight());
            // Both rects and raw coordinates are in screen space; the cast truncates fractional
            // coordinates.
            if (rect.contains((int) event.getRawX(), (int) event.getRawY())) {
                result.add(child);
                // Depth-first: a parent is added before its hit descendants, and children of a
                // group that missed are never visited.
                if (child instanceof ViewGroup) {
                    result.addAll(getViewsUnderTouch((ViewGroup) child, event));
                }
            }
        }
        return result;
    }

    /**
     * Unlike getViewsUnderTouch, descends into every child group whether it matches or not; the
     * group itself is never tested.
     */
    public static List<View> findViewsWithTag(ViewGroup group, Object tag) {
        List<View> result = new ArrayList<View>();
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // equals is called on the argument, so tag must be non-null, while children may have
            // null tags.
            if (tag.equals(child.getTag())) {
                result.add(child);
            }
            if (child instanceof ViewGroup) {
                result.addAll(findViewsWithTag((ViewGroup) child, tag));
            }
        }
        return result;
    }

    /** The colour of a plain colour background, else transparent. */
    public static int getBackgroundColor(View view) {
        Drawable background = view.getBackground();
        // Any other drawable, such as a gradient or image, gives 0, which as a colour is fully
        // transparent.
        return background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : 0;
    }

    public static Bitmap captureView(View view) {
        // createBitmap throws for a width or height of 0, so the view must already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The bitmap as a PNG data URI. */
    public static String toDataUri(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument is ignored.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        // NO_WRAP keeps the Base64 on one line, as a data URI requires.
        return "data:image/png;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /*
     * Preferences
     */

    /** The stored value, or 0, 0L, 0f, false or "" when the key is missing. */
    @SuppressWarnings("unchecked")
    public static <T> T getPreference(String file, String key, Class<T> type) {
        // Reads through getAll, so a value stored under another type is returned as is; the
        // unchecked cast then surfaces as a ClassCastException where the caller uses the result.
        Object value = context().getSharedPreferences(file, Context.MODE_PRIVATE).getAll().get(key);
        if (value != null) {
            return (T) value;
        } else if (type == Integer.class) {
            return (T) Integer.valueOf(0);
        } else if (type == Long.class) {
            return (T) Long.valueOf(0L);
        } else if (type == Float.class) {
            return (T) Float.valueOf(0f);
        } else if (type == Boolean.class) {
            return (T) Boolean.FALSE;
        } else if (type == String.class) {
            return (T) "";
        }
        // Any type other than the five above gets null for a missing key.
        return null;
    }

    public static void putPreference(String file, String key, Object value) {
        SharedPreferences.Editor editor = context().getSharedPreferences(file, Context.MODE_PRIVATE).edit();
        // Picks the typed putter from the value's runtime class, so getPreference with the same
        // class reads it back.
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            // Other objects are stored as their toString text; putString with null removes the
            // key.
            editor.putString(key, value == null ? null : value.toString());
        }
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // an immediate getPreference already sees the new value.
        editor.apply();
    }

    /*
     * IO
     */

    /** Reads the whole stream as UTF-8 text and closes it. */
    public static String readStream(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // Collects raw bytes and decodes once at the end, so a multi-byte UTF-8 character
            // split across 4 KB chunks stays intact.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            // Runs even when reading throws, so the caller never has to close the stream.
            in.close();
        }
    }

    /** The body of an HTTP GET, or null on failure. */
    public static String fetchUrl(String url) {
        try {
            // Blocks the calling thread; Android rejects network access on the main thread.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                // Any status other than 200 gives null; the body is fully read before disconnect
                // runs.
                return connection.getResponseCode() == HttpURLConnection.HTTP_OK ? readStream(connection.getInputStream()) : null;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /** The app's resource of that name and type, or null if there is none. */
    public static InputStream openRawResourceByName(String name, String defType) {
        // getIdentifier looks the name up at run time and returns 0 when nothing matches;
        // ("notes", "raw") would find R.raw.notes. The caller must close the returned stream.
        int id = context().getResources().getIdentifier(name, defType, context().getPackageName());
        return id == 0 ? null : context().getResources().openRawResource(id);
    }

    /** The file path behind a file: or content: URI, or null. */
    public static String getPathFromUri(Context context, Uri uri) {
        // A file: URI carries its path; any other URI is queried for the MediaStore DATA column.
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        // A null cursor or an empty result gives null; the finally closes the cursor on every
        // path.
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /*
     * Connectivity
     */

    private static NetworkInfo getActiveNetwork() {
        // Null when no network is active, which every check below treats as not connected.
        return ((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Only the active network counts: with Wi-Fi active this is false even if mobile data is also
     * up.
     */
    public static boolean isMobileDataConnected() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    public static boolean isRoaming() {
        NetworkInfo info = getActiveNetwork();
        // Unlike the checks above, this does not require the network to be connected.
        return info != null && info.isRoaming();
    }

    public static boolean hasTelephony() {
        // A hardware feature check, independent of SIM or signal.
        return context().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    public static boolean isBluetoothEnabled() {
        // Null on devices without Bluetooth, treated as disabled.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public static boolean isGpsEnabled(LocationManager locationManager) {
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /** True during a phone or VoIP call. */
    public static boolean isInCall(Context context) {
        int mode = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getMode();
        // MODE_IN_COMMUNICATION is the mode set for VoIP and video calls.
        return mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_IN_COMMUNICATION;
    }

    public static NetworkType getNetworkGeneration() {
        // Groups the telephony network type by generation; NR and IWLAN are reported as
        // NETWORK_4G, and NETWORK_TYPE_UNKNOWN or any unlisted type gives UNKNOWN.
        switch (((TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE)).getNetworkType()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return NetworkType.NETWORK_2G;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return NetworkType.NETWORK_3G;
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
            case TelephonyManager.NETWORK_TYPE_NR:
                return NetworkType.NETWORK_4G;
            default:
                return NetworkType.UNKNOWN;
        }
    }

    /*
     * App
     */

    public static String getVersionName() {
        try {
            // Looking up the app's own package should not fail; the catch satisfies the checked
            // exception and yields "".
            return context().getPackageManager().getPackageInfo(context().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static long getFirstInstallTime(Context context) {
        try {
            // Epoch milliseconds of the first install; 0 if the lookup fails.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static boolean isPackageInstalled(String packageName, Context context) {
        try {
            // Flags 0 fetch no extra details; only whether the lookup succeeds matters. From
            // Android 11, packages not declared as queries appear absent.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isIntentResolvable(Intent intent) {
        // Null means no activity handles the intent, and starting it would throw
        // ActivityNotFoundException.
        return intent.resolveActivity(context().getPackageManager()) != null;
    }

    public static boolean isAppInForeground(Context context) {
        List<ActivityManager.RunningAppProcessInfo> processes =
                ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
        // getRunningAppProcesses may return null.
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // Only a process named exactly like the package counts, so secondary processes
                // such as "package:remote" are ignored.
                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && process.processName.equals(context.getPackageName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** True when the app is installed on external storage (its callers: "SD_Card", "OnExternalStorage"). */
    public static boolean isOnExternalStorage() {
        return (context().getApplicationInfo().flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0;
    }
}
