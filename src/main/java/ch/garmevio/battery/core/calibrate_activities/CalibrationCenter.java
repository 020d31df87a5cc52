/*
 * Runs the screen from which the user picks and starts battery calibration tests: either the full
 * sequence or one single test, optionally its long "extreme" variant. The mode comes from the
 * intent extras or a deep link, and setMode refreshes the titles, the requirement info and the
 * live status. Battery state arrives through onEvent and connectivity changes through a receiver;
 * both are registered only between onResume and onPause, and both end in updateStatus. A start
 * goes through validateStart, then createSequence builds a CalibrationPlan whose steps are
 * launched one at a time, and onActivityResult advances the plan or finishes.
 */
package ch.garmevio.battery.core.calibrate_activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import calibration.CalibrationConstants.CalibrationType;
import calibration.CalibrationPlan;
import calibration.CalibrationTypes;
import app.base.activity.BaseFragmentActivity;
import app.dialog.OptionsDialogFragment;
import app.dialog.OptionsDialogFragment.Item;
import app.dialog.OptionsDialogFragment.SectionItem;
import app.dialog.OptionsDialogFragment.SeparatorItem;
import app.theme.Theme;
import app.storage.TestStore;
import app.ui.MenuColors;
import ch.garmevio.battery.core.app.BaseBatteryApp;
import ch.garmevio.battery.core.components.WidgetBitmapRenderer;
import ch.garmevio.battery.core.widgets.WidgetSettings;

import ch.garmevio.common.tools.BatteryInfo;
import ch.garmevio.common.tools.DebugHelper;
import ch.garmevio.common.tools.Tools;

import com.bergamot.celltool.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.Subscribe;

public class CalibrationCenter extends BaseFragmentActivity {
    /**
     * These keys are shared with CalibrationCenterWarning and with the menu's relaunch intents.
     * The warning code is also used as the startActivityForResult request code, so it must not
     * collide with the mode or step codes matched in onActivityResult.
     */
    static final String INTENT_EXTRA_INT_MODE = "INTENT_EXTRA_INT_MODE";
    static final String INTENT_EXTRA_EXTREME_TEST = "INTENT_BOOLEAN_EXTREME_TEST_SELECTED";
    static final String EXTRA_INT_WARNING_REQUEST_CODE = "EXTRA_INT_WARNING_REQUEST_CODE";
    static final int EXTRA_INT_WARNING_REQUEST_CODE_NONE = 0;
    static final int EXTRA_INT_WARNING_REQUEST_CODE_MOBILE_TRAFFIC = 9;

    /**
     * These values are reused as case labels for single-test request codes in onActivityResult,
     * and the mode extra read in onCreate defaults to MODE_FULL.
     */
    static final int MODE_FULL = 1;
    static final int MODE_MUSIC = 2;
    static final int MODE_VIDEO = 3;
    static final int MODE_INTERNET_WIFI = 4;
    static final int MODE_INTERNET_MOBILE = 5;

    /**
     * Read by getTestType, updateStatus, createSequence and the long-press checker; it is assigned
     * only in setMode and onRestoreInstanceState.
     */
    private int mode;
    /**
     * Latest state delivered to onEvent. Until the first event it is null, so the charge reads 0
     * and the plug state reads as unplugged.
     */
    private BatteryInfo batteryState;
    /**
     * Set by handleDeepLink so the test starts only once onEvent has supplied a battery state that
     * validateStart can check. It is cleared before starting, so it fires once.
     */
    private boolean startPending;

    // UI references
    private TextView modeTitle;
    private TextView introText;
    private ImageButton menuButton;
    private ScrollView scrollView;

    private ImageView unplugIcon;
    private TextView unplugText;
    private ImageView batteryImage;
    private TextView chargeLevelText;

    private LinearLayout wifiConnectionLayout;
    private ImageView wifiConnectionIcon;
    private TextView wifiConnectionText;
    private TextView wifiConnectionHint;

    private LinearLayout mobileConnectionLayout;
    private ImageView mobileConnectionIcon;
    private TextView mobileConnectionText;
    private TextView mobileConnectionHint;
    private TextView mobileConnectionRoaming;

    private TextView infoUseText;
    private TextView infoDuration;

    private View alreadyCompletedLayout;
    private TextView alreadyCompletedText;

    private Button startButton;

    @Override
    public void onCreate(Bundle savedInstance) {
        // Views are bound before any mode is applied because setMode writes to them.
        super.onCreate(savedInstance);
        setContentView(R.layout.calibration_center);
        bindViews();
        startButton.setOnTouchListener(touchListener);

        // A URI scheme means the activity was opened from a link. Otherwise the mode extra
        // decides, and the full sequence is the default.
        if (getIntent().getScheme() != null)
            handleDeepLink();
        else
            setMode(getIntent().getIntExtra(INTENT_EXTRA_INT_MODE, MODE_FULL));
    }

    /**
     * Checks charge level, then charger, then Wi-Fi, then mobile data, in that order. It shows a
     * message box for the first check that fails and returns false. The extreme flag swaps the
     * mode's threshold for the extreme single-test threshold. With no battery state yet, the level
     * is 0, so the charge check fails first. The charger check is skipped on debug builds.
     */
    private boolean validateStart(boolean extremeTest) {
        boolean isUnplugged = getPlugState() == 0;
        boolean isChargeLevelEnough = CalibrationTypes.isReached(getChargeLevel(), getTestType());
        if (extremeTest)
            isChargeLevelEnough = CalibrationTypes.isReached(getChargeLevel(), CalibrationType.CALIBRATION_SINGLE_TEST_EXTREME);
        if (!isChargeLevelEnough) {
            //show an error if not enough charge exists
            float threshold = CalibrationTypes.getThreshold(getTestType());
            if (extremeTest)
                threshold = CalibrationTypes.getThreshold(CalibrationType.CALIBRATION_SINGLE_TEST_EXTREME);
            String errorMessage = getString(R.string.error_charge_more_line1) + "\n" +
                    getString(R.string.error_charge_more_line2);
            // The threshold is a fraction: for example 0.75 is rounded to 75 and replaces the #1
            // placeholder.
            errorMessage = errorMessage.replace("#1", "" + Math.round(threshold * 100.0f));
            Tools.showMessageBox(this, errorMessage);
            return false;

        } else if (!isUnplugged && !DebugHelper.isDebugBuild()) {
            Tools.showMessageBox(this, getString(R.string.unplug_charger));
            return false;

        } else if ((CalibrationTypes.needsWifi(mode)) && !Tools.isWifiConnected()) {
            Tools.showMessageBox(this, getString(R.string.wifi_conn_required));
            return false;

        } else if (CalibrationTypes.isInternetMobile(mode) && !Tools.isMobileDataConnected()) {
            Tools.showMessageBox(this, getString(R.string.mobile_conn_required));
            return false;

        } else
            return true;
    }

    /**
     * Creates the sequence of tests for the given mode
     */
    private CalibrationPlan createSequence(int mode, boolean extremeTest) {
        // The full mode chains the music, video and Wi-Fi tests; the reversed order is used when
        // isKindleFire matches. Each single mode builds a one-step plan.
        final int fullTestSequence[] = {
                MODE_MUSIC,
                MODE_VIDEO,
                MODE_INTERNET_WIFI
        };
        final int fullTestSequenceReversed[] = {
                MODE_INTERNET_WIFI,
                MODE_VIDEO,
                MODE_MUSIC,
        };

        switch (mode) {
            case MODE_FULL:
                if(isKindleFire())
                    return new CalibrationPlan(this, fullTestSequenceReversed, extremeTest);
                else
                    return new CalibrationPlan(this, fullTestSequence, extremeTest);
            case MODE_MUSIC:
                return new CalibrationPlan(this, new int[]{MODE_MUSIC}, extremeTest);
            case MODE_VIDEO:
                return new CalibrationPlan(this, new int[]{MODE_VIDEO}, extremeTest);
            case MODE_INTERNET_WIFI:
                return new CalibrationPlan(this, new int[]{MODE_INTERNET_WIFI}, extremeTest);
            case MODE_INTERNET_MOBILE:
                return new CalibrationPlan(this, new int[]{MODE_INTERNET_MOBILE}, extremeTest);
            default:
                return null;
        }
    }

    /**
     * Time of the latest ACTION_DOWN on the start button. Every press overwrites it, and each
     * LongPressChecker compares against the current value.
     */
    private long touchTime = 0;

    /**
     * A thread is started for each press. It waits ten seconds and then, on the UI thread, starts
     * the extreme variant if the button is still held. Because touchTime belongs to the latest
     * press, a checker from an earlier press that wakes while a newer press is held measures under
     * ten seconds and does nothing. An interrupt ends the wait silently.
     */
    private class LongPressChecker extends Thread {

        public void run() {
            try {
                sleep(1000 * 10);

                // Button state and startTest are touched only on the UI thread, hence
                // runOnUiThread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (startButton.isPressed()) {
                            long currentDuration = System.currentTimeMillis() - touchTime;
                            if (currentDuration >= 10 * 1000) {
                                // The full sequence has no extreme variant, so only a message is
                                // shown.
                                if(mode != MODE_FULL)
                                    startTest(true);
                                else Tools.showMessageBox(CalibrationCenter.this, "Extreme mode works on individual tests only!");
                            }
                        }
                    }
                });
            } catch (InterruptedException e) {
                // okay
            }
        }
    }

    /**
     * Returning false leaves the event unconsumed, so the button's normal press and click handling
     * still run alongside the long-press timer.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                touchTime = System.currentTimeMillis();
                new LongPressChecker().start();
            }
            return false;
        }
    };

    /**
     * Plan of the test in progress. It is built by startTest, advanced in onActivityResult and
     * saved in the instance state, so its steps can continue after the activity is recreated.
     */
    private CalibrationPlan testSequence;

    /**
     * Builds the menu shown in full mode: the single tests, their long-duration variants, and the
     * mobile-data test. The 20 is only the list's initial capacity.
     */
    private List<OptionsDialogFragment.Item> buildMenuItems() {
        List<OptionsDialogFragment.Item> items = new ArrayList<OptionsDialogFragment.Item>(20);

        items.add(new SectionItem(R.string.individual_tests, new Item[]{
                new Item(R.drawable.calibration_music, R.string.calibration_music, musicClickListener),
                new Item(R.drawable.calibration_video, R.string.calibration_video, videoClickListener),
                new Item(R.drawable.calibration_browsing_wifi, R.string.calibration_internet_wifi, wifiClickListener),
        }));
        items.add(new SeparatorItem());

        items.add(new SectionItem(R.string.long_duration_tests, new Item[]{
                new Item(R.drawable.calibration_music_duration, R.string.calibration_music, extremeMusicClickListener),
                new Item(R.drawable.calibration_video_duration, R.string.calibration_video, extremeVideoClickListener),
                new Item(R.drawable.calibration_browsing_wifi_duration, R.string.calibration_internet_wifi, extremeWifiClickListener),
        }));
        items.add(new SeparatorItem());

        items.add(new SectionItem(R.string.additional_tests, new Item[]{
                new Item(R.drawable.calibration_browsing_mobile_traffic, R.string.calibration_internet_mobile, mobileTrafficClickListener),
        }));

        return items;
    }

    /**
     * Each menu listener opens a new instance of this activity with the chosen mode instead of
     * switching the mode in place. The new instance reads the mode in onCreate.
     */
    private View.OnClickListener musicClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            Intent intent = new Intent(CalibrationCenter.this, CalibrationCenter.class);
            intent.putExtra(INTENT_EXTRA_INT_MODE, MODE_MUSIC);
            startActivity(intent);
        }
    };


    private View.OnClickListener videoClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            Intent intent = new Intent(CalibrationCenter.this, CalibrationCenter.class);
            intent.putExtra(INTENT_EXTRA_INT_MODE, MODE_VIDEO);
            startActivity(intent);
        }
    };

    private View.OnClickListener wifiClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            Intent intent = new Intent(CalibrationCenter.this, CalibrationCenter.class);
            intent.putExtra(INTENT_EXTRA_INT_MODE, MODE_INTERNET_WIFI);
            startActivity(intent);
        }
    };

    /**
     * The long-duration listeners also set the extreme extra, which isExtremeTest reads for
     * getTestType, updateTitles and updateInfo.
     */
    private View.OnClickListener extremeMusicClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            Intent intent = new Intent(CalibrationCenter.this, CalibrationCenter.class);
            intent.putExtra(INTENT_EXTRA_INT_MODE, MODE_MUSIC);
            intent.putExtra(INTENT_EXTRA_EXTREME_TEST, true);
            startActivity(intent);
        }
    };


    private View.OnClickListener extremeVideoClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            Intent intent = new Intent(CalibrationCenter.this, CalibrationCenter.class);
            intent.putExtra(INTENT_EXTRA_INT_MODE, MODE_VIDEO);
            intent.putExtra(INTENT_EXTRA_EXTREME_TEST, true);
            startActivity(intent);
        }
    };

    private View.OnClickListener extremeWifiClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            Intent intent = new Intent(CalibrationCenter.this, CalibrationCenter.class);
            intent.putExtra(INTENT_EXTRA_INT_MODE, MODE_INTERNET_WIFI);
            intent.putExtra(INTENT_EXTRA_EXTREME_TEST, true);
            startActivity(intent);
        }
    };

    /**
     * Mobile data has no extreme entry; onStartClick routes this mode through the warning screen
     * first.
     */
    private View.OnClickListener mobileTrafficClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            Intent intent = new Intent(CalibrationCenter.this, CalibrationCenter.class);
            intent.putExtra(INTENT_EXTRA_INT_MODE, MODE_INTERNET_MOBILE);
            startActivity(intent);
        }
    };

    /**
     * Returns the overall charge level of the battery as a value between 0 and 1
     *
     * @return charge level
     */
    private float getChargeLevel() {
        // Returns 0 without a battery state, so validateStart rejects a start until onEvent has
        // run.
        return batteryState != null ? (batteryState.getLevel()) : 0;
    }

    /**
     * Returns the power plug state
     *
     * @see BatteryInfo
     */
    private int getPlugState() {
        // Returns 0 when no battery state has arrived yet, which the callers treat as unplugged.
        return batteryState != null ? batteryState.getPlugged() : 0;
    }

    /**
     * Checks if extreme test is selected on the intent
     *
     * @return true if extreme mode is on
     */
    private boolean isExtremeTest() {
        // Read from the launching intent on each call, so it stays fixed for the life of this
        // instance.
        return getIntent().getBooleanExtra(INTENT_EXTRA_EXTREME_TEST, false);
    }

    /**
     * Checks if the intent includes a deep link, in which case starts the wizard of the test automatically
     */
    private void handleDeepLink() {
        List<String> segments = getIntent().getData().getPathSegments();
        // The path needs at least two segments with "calibrate" first, in any case; for example
        // /calibrate/video selects the video test. The second segment is matched case-sensitively,
        // and anything unrecognised selects the full sequence. Other paths return before setMode,
        // and nothing auto-starts.
        if (segments.size() < 2 || !segments.get(0).equalsIgnoreCase("calibrate"))
            return;

        switch (segments.get(1)) {
            case "music":
                setMode(MODE_MUSIC);
                break;
            case "video":
                setMode(MODE_VIDEO);
                break;
            case "internet-wifi":
                setMode(MODE_INTERNET_WIFI);
                break;
            case "full":
            default:
                setMode(MODE_FULL);
                break;
        }

        // The start is deferred until onEvent supplies battery data (see startPending).
        startPending = true;
    }

    private void registerConnectivityReceiver() {
        // Connectivity broadcasts only trigger updateStatus. Each registration is paired with the
        // unregister in onPause.
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, filter);
    }

    /**
     * On Kindle Fire devices the three individual tests in "full test" mode run in reverse order.
     *
     * @return true if device is Kindle fire
     */
    private boolean isKindleFire() {
        // Both build strings are lower-cased with a fixed locale so the substring checks don't
        // depend on the user's language. A null value counts as no match.
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (manufacturer == null || model == null)
            return false;

        manufacturer = manufacturer.toLowerCase(Locale.US);
        model = model.toLowerCase(Locale.US);
        if (manufacturer.contains("amazon") && model.contains("kindle fire"))
            return true;
        else
            return false;
    }

    /**
     * Assumes a predefined mode
     *
     * @param mode mode to change to
     */
    private void setMode(int mode) {
        // The field is assigned first because updateInfo and updateStatus read the new mode
        // through getTestType.
        this.mode = mode;
        updateTitles(mode);
        updateInfo();
        updateStatus();
        // The menu and the completed-tests link appear only in full mode.
        menuButton.setVisibility(this.mode == MODE_FULL ? View.VISIBLE : View.GONE);
        alreadyCompletedLayout.setVisibility(this.mode == MODE_FULL ? View.VISIBLE : View.GONE);
        // Resets the scroll so the new title is in view.
        scrollView.scrollTo(0, 0);
    }

    /**
     * Must run after setContentView, since every lookup resolves against that layout.
     */
    private void bindViews() {
        modeTitle = (TextView) findViewById(R.id.mModeTitle);
        introText = (TextView) findViewById(R.id.mIntro);
        menuButton = (ImageButton) findViewById(R.id.mMenuButton);
        scrollView = (ScrollView) findViewById(R.id.mScrollView);

        unplugIcon = (ImageView) findViewById(R.id.mUnplugIcon);
        unplugText = (TextView) findViewById(R.id.mUnplugText);
        batteryImage = (ImageView) findViewById(R.id.mBatteryImage);
        chargeLevelText = (TextView) findViewById(R.id.mChargeLevelText);

        wifiConnectionLayout = (LinearLayout) findViewById(R.id.mWifiConnectionLayout);
        wifiConnectionIcon = (ImageView) findViewById(R.id.mWifiConnectionIcon);
        wifiConnectionText = (TextView) findViewById(R.id.mWifiConnectionText);
        wifiConnectionHint = (TextView) findViewById(R.id.mWifiConnectionHint);

        mobileConnectionLayout = (LinearLayout) findViewById(R.id.mMobileConnectionLayout);
        mobileConnectionIcon = (ImageView) findViewById(R.id.mMobileConnectionIcon);
        mobileConnectionText = (TextView) findViewById(R.id.mMobileConnectionText);
        mobileConnectionHint = (TextView) findViewById(R.id.mMobileConnectionHint);
        mobileConnectionRoaming = (TextView) findViewById(R.id.mMobileConnectionRoaming);

        infoUseText = (TextView) findViewById(R.id.mInfoUseText);
        infoDuration = (TextView) findViewById(R.id.mInfoDuration);

        alreadyCompletedLayout = findViewById(R.id.mAlreadyCompletedLayout);
        alreadyCompletedText = (TextView) findViewById(R.id.mAlreadyCompletedText);

        startButton = (Button) findViewById(R.id.mStart);
    }

    private void unregisterConnectivityReceiver() {
        // Must follow a matching registerReceiver, which onResume provides; unregistering a
        // receiver that isn't registered throws IllegalArgumentException.
        unregisterReceiver(connectivityReceiver);
    }

    /**
     * Recomputes the check and cross indicators from the current battery state and connectivity.
     * It runs on mode change, on battery events and on connectivity broadcasts. The battery
     * picture is redrawn each time with barColorProvider, so the bar colour follows the mode's
     * threshold.
     */
    private void updateStatus() {
        final int icon_check = R.drawable.icon_check;
        final int icon_cross = R.drawable.icon_cross;
        final int color_white = 0xFFFFFFFF;
        final int color_red = 0xFFF44335;

        //<<<<<<<<<unplug status
        boolean isUnplugged = getPlugState() == 0;
        boolean hasEnoughCharge = CalibrationTypes.isReached(getChargeLevel(), getTestType());
        unplugIcon.setImageResource(isUnplugged ? icon_check : icon_cross);
        unplugText.setTextColor(isUnplugged ? color_white : color_red);
        batteryImage.setImageBitmap(WidgetBitmapRenderer.renderWidget(this,
                WidgetSettings.createDefaultCompact(), batteryState, barColorProvider, 1.0f));
        chargeLevelText.setTextColor(hasEnoughCharge ? color_white : color_red);
        //unplug status>>>>>>>>>>>>>

        //<<<<<<<<<wifi status
        if (CalibrationTypes.needsWifi(mode)) {
            wifiConnectionLayout.setVisibility(View.VISIBLE);
            boolean isWifiConnected = Tools.isWifiConnected();
            wifiConnectionIcon.setImageResource(isWifiConnected ? icon_check : icon_cross);
            wifiConnectionText.setTextColor(isWifiConnected ? color_white : color_red);
            wifiConnectionHint.setVisibility(isWifiConnected ? View.GONE : View.VISIBLE);
        } else
            wifiConnectionLayout.setVisibility(View.GONE);
        //wifi status>>>>>>>>>>>>>>>>>

        //<<<<<<<<<mobile status
        if (CalibrationTypes.isInternetMobile(mode)) {
            mobileConnectionLayout.setVisibility(View.VISIBLE);
            boolean isMobileDataConnected = Tools.isMobileDataConnected();
            boolean isMobileDataRoaming = Tools.isRoaming();
            // Roaming marks the mobile row as failed even though validateStart only checks the
            // connection. The roaming block itself comes from CalibrationCenterWarning hiding its
            // agree button.
            final boolean ok = isMobileDataConnected && !isMobileDataRoaming;

            mobileConnectionIcon.setImageResource(ok ? icon_check : icon_cross);
            mobileConnectionText.setTextColor(ok ? color_white : color_red);
            mobileConnectionHint.setVisibility(ok ? View.GONE : View.VISIBLE);
            mobileConnectionRoaming.setVisibility(Tools.isRoaming() ? View.VISIBLE : View.GONE);
        } else
            mobileConnectionLayout.setVisibility(View.GONE);
        //mobile status>>>>>>>>>>>>>>>>>
    }

    /**
     * Fills the required-charge and duration texts for the current test type. Extreme tests get
     * the duration in a different colour.
     */
    private void updateInfo() {
        wifiConnectionHint.setTextColor(0xFFF44335);
        mobileConnectionHint.setTextColor(0xFFF44335);
        mobileConnectionRoaming.setTextColor(0xFFFFFF00);
        infoUseText.setTextColor(0xFFFFFFFF);

        //<<<<<<<<<<<update info
        CalibrationType testType = getTestType();
        float threshold = CalibrationTypes.getThreshold(testType);
        // For example, a threshold of 0.6 is shown as 60 in place of #1.
        int percent = Math.round(threshold * 100.0f);
        chargeLevelText.setText(getString(R.string.charge_level_required).replace("#1", "" + percent));

        long estimatedDurationMinutes = TimeUnit.MILLISECONDS.toMinutes(CalibrationTypes.getDuration(testType));
        // The lower bound is two thirds of the estimate in whole minutes, multiplied before
        // dividing: an estimate of 45 gives "30-45", and 10 gives "6-10".
        long minDurationMinutes = 2 * estimatedDurationMinutes / 3;
        infoDuration.setText(getString(R.string.duration_x_minutes).replace("#1", (minDurationMinutes + "-" + estimatedDurationMinutes)));
        infoDuration.setTextColor(isExtremeTest() ? 0xFFFFFF00 : 0xFFFFFFFF);
        //update info>>>>>>>>>>>
    }

    /**
     * Each mode gets its own title, and only the full mode's intro puts the recommendation before
     * the shared notice. Any other mode leaves both strings null.
     */
    private void updateTitles(int mode) {
        String title = null;
        String intro = null;
        switch (mode) {
            case MODE_FULL:
                title = getString(R.string.calibration_full);
                intro = getString(R.string.recommended_calibration_full) + " " + getString(R.string.anonymous_share_warning);
                break;
            case MODE_MUSIC:
                title = getString(R.string.calibration_music);
                intro = getString(R.string.anonymous_share_warning);
                break;
            case MODE_VIDEO:
                title = getString(R.string.calibration_video);
                intro = getString(R.string.anonymous_share_warning);
                break;
            case MODE_INTERNET_WIFI:
                title = getString(R.string.calibration_internet_wifi);
                intro = getString(R.string.anonymous_share_warning);
                break;
            case MODE_INTERNET_MOBILE:
                title = getString(R.string.calibration_internet_mobile);
                intro = getString(R.string.anonymous_share_warning);
                break;
        }

        // The extreme warning goes on its own line ahead of the intro.
        if (isExtremeTest())
            intro = getString(R.string.extreme_test_warning) + "\n" + intro;
        modeTitle.setText(title);
        introText.setText(intro);
    }

    /**
     * Shows the side menu
     */
    private void showMenu() {
        OptionsDialogFragment dialog = new OptionsDialogFragment();
        MenuColors.applyMenuColors(dialog);
        dialog.addItems(buildMenuItems());
        dialog.setDismissOnClick(false);
        dialog.show(getSupportFragmentManager(), "tag");
    }

    /**
     * Returns the type of calibration test, based on the mode
     *
     * @return TestType
     */
    private CalibrationType getTestType() {
        // Full mode maps to the three-test type even when the extreme extra is set. Single modes
        // use the extreme type only when the intent asks for it. Any other mode returns null.
        switch (mode) {
            case MODE_FULL:
                return CalibrationType.CALIBRATION_THREE_TESTS;
            case MODE_MUSIC:
            case MODE_INTERNET_WIFI:
            case MODE_VIDEO:
            case MODE_INTERNET_MOBILE:
                return isExtremeTest() ? CalibrationType.CALIBRATION_SINGLE_TEST_EXTREME : CalibrationType.CALIBRATION_SINGLE_TEST;
            default:
                return null;
        }
    }

    /**
     * Theme used only to colour the battery picture. Bars below the required level use the same
     * red as updateStatus, and the rest use the other colour. Both sides are rounded to whole
     * percent first: a level of 0.796 (80) against a threshold of 0.8 (80) is not below it, while
     * 0.794 (79) is. The other overrides return null or false.
     */
    private Theme barColorProvider = new Theme() {
        @Override
        public int getColor(float levelPercent) {
            float threshold = CalibrationTypes.getThreshold(getTestType());
            return (Math.round(levelPercent * 100.0f) < Math.round(threshold * 100.0f)) ? 0xFFF44335 : 0xFF4CAF50;
        }

        @Override
        public String getTitle() {
            return null;
        }

        @Override
        protected void readFromParcel(Parcel in) {
        }

        @Override
        public String getName() {
            return null;
        }

        @Override
        public boolean isDark() {
            return false;
        }
    };


    /** Events **/
    /**
     * Called when the menu icon is pressed. Shows the side menu.
     */
    public void onMenuClicked(View v) {
        showMenu();
    }

    /**
     * Registered in onResume and removed in onPause, so updateStatus runs from it only while the
     * screen is resumed.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateStatus();
        }
    };

    public void onAlreadyCompletedClick(View v) {
        startActivity(new Intent(this, CompletedTestsActivity.class));
    }

    /**
     * Modes with a warning code first open CalibrationCenterWarning, passing that code as both
     * extra and request code, and the test starts from onActivityResult after the user agrees.
     * Other modes start at once, in extreme form if the intent asked for it.
     */
    public void onStartClick(View v) {
        int warningRequest = getWarningCode(mode);
        if (warningRequest == EXTRA_INT_WARNING_REQUEST_CODE_NONE)
            startTest(isExtremeTest());
        else {
            Intent intent = new Intent(this, CalibrationCenterWarning.class);
            intent.putExtra(EXTRA_INT_WARNING_REQUEST_CODE, warningRequest);
            startActivityForResult(intent, warningRequest);
        }
    }

    /**
     * Only mobile data has a warning; every other mode returns NONE.
     */
    private int getWarningCode(int mode) {
        switch (mode) {
            case MODE_INTERNET_MOBILE:
                return EXTRA_INT_WARNING_REQUEST_CODE_MOBILE_TRAFFIC;
        }
        return EXTRA_INT_WARNING_REQUEST_CODE_NONE;
    }

    public void onWifiHintClicked(View v) {
        Tools.showMessageBox(this, getString(R.string.calibration_hint_no_wifi));
    }

    public void onMobileHintClicked(View v) {
        Tools.showMessageBox(this, getString(R.string.calibration_hint_no_mobile));
    }

    /**
     * Validation and the plan use the same extreme flag. Each call replaces testSequence, and only
     * the first step is launched here; later steps are chained from onActivityResult.
     */
    public void startTest(boolean extremeTest) {
        if (!validateStart(extremeTest))
            return;
        testSequence = createSequence(mode, extremeTest);
        CalibrationPlan.CalibrationStep step = testSequence.nextStep();
        startActivityForResult(step.intent, step.stepId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On success, an agreed mobile warning starts the test, and a finished single test opens
        // the completed-tests list and closes this screen. On any other result, a single test
        // closes this screen with an aborted toast. A cancelled mobile warning matches no case, so
        // nothing happens.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case EXTRA_INT_WARNING_REQUEST_CODE_MOBILE_TRAFFIC:
                    startTest(isExtremeTest());
                    break;
                case MODE_INTERNET_WIFI:
                case MODE_MUSIC:
                case MODE_VIDEO:
                case MODE_INTERNET_MOBILE:
                    startActivity(new Intent(this, CompletedTestsActivity.class));
                    finish();
                    break;
                // steps of the full test
                case 6:
                case 7:
                case 8:
                    CalibrationPlan.CalibrationStep step = testSequence.nextStep();
                    if (step != null)
                        startActivityForResult(step.intent, step.stepId);
                    else {
                        startActivity(new Intent(this, CompletedTestsActivity.class));
                        finish();
                    }
                    break;
            }
        } else {
            switch (requestCode) {
                case MODE_INTERNET_WIFI:
                case MODE_MUSIC:
                case MODE_VIDEO:
                case MODE_INTERNET_MOBILE:
                    finish();
                    Tools.showShortToast(getString(R.string.test_was_aborted));
                    break;
                // steps of the full test
                case 6:
                case 7:
                case 8:
                    // An aborted full-test step shows the toast but keeps this screen open, and
                    // the plan is not advanced.
                    Tools.showShortToast(getString(R.string.test_was_aborted));
                    break;

            }
        }
    }

    /**
     * Receives each battery update while the listener registered in onResume is active. The
     * pending deep-link start runs after the state is stored, so validateStart sees real charge
     * and plug values; it always starts the non-extreme variant.
     */
    @Subscribe
    public void onEvent(BatteryInfo info) {
        // Show information about battery state
        batteryState = info;
        updateStatus();

        if (startPending) {
            startPending = false;
            startTest(false);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The plan is saved as a Parcelable next to the mode, so a full sequence can continue if
        // the activity is recreated while a step runs.
        outState.putInt("mMode", mode);
        outState.putParcelable("mTestSequence", testSequence);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate, so these values replace the mode taken from the intent.
        mode = savedInstanceState.getInt("mMode");
        testSequence = savedInstanceState.getParcelable("mTestSequence");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPause, so battery events and connectivity broadcasts arrive only while the
        // screen is resumed.
        BaseBatteryApp.registerListener(this);
        registerConnectivityReceiver();
        // The completed count is reread on every resume, for example after returning from the
        // completed-tests list.
        alreadyCompletedText.setText(getString(R.string.already_completed_tests).replace("#1", "" + TestStore.getInstance(this).getAll().size()));
    }

    @Override
    protected void onPause() {
        super.onPause();
        BaseBatteryApp.unregisterListener(this);
        unregisterConnectivityReceiver();
    }
}
