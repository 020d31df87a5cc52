/*
 * Main home activity that subclasses complete with an interstitial ad id. It hosts a ViewPager of
 * home pages and a row of action buttons. The buttons start dimmed, brighten on taps, then fade
 * back through a background thread that posts alpha values to a handler. On each resume it
 * registers for battery events so it can close itself on unplug, according to a setting. It also
 * runs promotion and review-prompt switching, a one-time import of records from the free app, and
 * a customization mode that reopens the same subclass with a flag. Static fields share the
 * concrete class and the analytics timing across instances.
 */
package app.home;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.viewpager.widget.ViewPager;

import com.bergamot.celltool.R;

import app.analytics.AnalyticsLogger;
import app.base.activity.AdActivity;
import app.base.application.AppBase;
import app.dialog.AlertDialog2;
import app.storage.TestRecord;
import app.storage.TestStore;
import app.sync.TestSync;
import app.sync.VersionLogger;
import app.ui.AutoOpenPrompt;
import app.ui.StatusBarHeightStore;
import app.battery.upgrade.UsageMigration;
import app.warning.WarningScheduler;

import ch.garmevio.battery.core.app.BaseBatteryApp;
import ch.garmevio.battery.core.graph.BatteryGraphActivity;
import ch.garmevio.battery.core.services.ServiceManager;
import ch.garmevio.battery.core.settings.Settings;
import ch.garmevio.battery.core.usage.UsageDatabase;
import ch.garmevio.common.aboutbox.AboutBox;
import ch.garmevio.common.components.ViewPagerNumbers;
import ch.garmevio.common.promotions.PromotionCampaignsManager;
import ch.garmevio.common.reviewpopup.ReviewPopupManager;
import ch.garmevio.common.tools.BatteryInfo;
import ch.garmevio.common.tools.DebugHelper;
import ch.garmevio.common.tools.Tools;

import org.greenrobot.eventbus.Subscribe;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class HomeActivityBase extends AdActivity {
    /**
     * Set to the running subclass in onCreate and null before any instance has been created;
     * launchCustomization depends on it.
     */
    private static Class<?> customizationClass;
    /**
     * True when customization was started through launchCustomizationMode with decorative set; it
     * tells onBackPressed to use the normal back behaviour.
     */
    private static boolean customizationLaunch;
    /**
     * Shared by all instances, so the auto-open analytics event is limited across instances, not
     * per screen.
     */
    private static long lastAutoOpenTime;

    // for auto-launch
    private int lastPluggedType = -1;  // -1 until the first battery event
    /**
     * True between markAutoLaunch in onResume and releaseAutoLaunch, while this activity is
     * registered for battery events.
     */
    private boolean autoLaunchPending;

    // Layout
    private boolean wideLayout;
    
    // Screen elements
    private ImageButton settingsButton;
    private ViewGroup plusReviewContainer;
    private ImageButton plusButton;
    private ImageButton reviewButton;
    private ImageButton promoteAppButton;
    private ImageButton graphButton;
    private ImageButton consumersButton;
    private ViewPager pager;
    private ViewPagerNumbers pageNumbers;
    
    // Promotion
    private PromotionCampaignsManager.CampaignListener promotionListener = new PromotionCampaignsManager.CampaignListener() {

        @Override
        public void onCampaignChanged() {
            PromotionCampaignsManager promotionCampaignsManager = PromotionCampaignsManager.INSTANCE;
            // The review button and the promote button share a spot: when a campaign is selected
            // the promote button replaces the review button, otherwise the review listener is
            // registered and run at once to decide between the plus and review buttons.
            boolean shouldPromote = promotionCampaignsManager.selectCampaign(HomeActivityBase.this);
            if (shouldPromote) {
                reviewButton.setVisibility(View.GONE);
                promoteAppButton.setVisibility(View.VISIBLE);
                promoteAppButton.setImageResource(promotionCampaignsManager.getIconResource(PromotionCampaignsManager.IconSize.PX_128));
                promoteAppButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PromotionCampaignsManager.INSTANCE.showPopup(HomeActivityBase.this);
                    }
                });
            } else {
                ReviewPopupManager.INSTANCE.addListener(reviewPopupListener);
                reviewPopupListener.onStateChanged();
                promoteAppButton.setVisibility(View.GONE);
            }
        }
    };
    
    private ReviewPopupManager.StateListener reviewPopupListener = new ReviewPopupManager.StateListener() {
        @Override
        public void onStateChanged() {
            ReviewPopupManager reviewPopupManager = ReviewPopupManager.INSTANCE;
            // The manager is given both buttons and decides which of them is shown. Once it
            // reports completion, the review popup is opened at once.
            reviewPopupManager.toggleViews(plusButton, reviewButton);
            if (reviewPopupManager.isCompleted()) {
                reviewPopupManager.launchPopup(HomeActivityBase.this);
            }
        }
    };

    // Fade timer
    private AlphaHandler alphaHandler;
    private FadeEndHandler fadeEndHandler; 
    private FadeThread fadeThread;

    /**
     * Down-point of the current gesture on the first page, or null when no gesture is being
     * tracked.
     */
    private PointF touchDownPoint;
    private WindowHandler windowHandler;
    private boolean customizationMode;
    
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.mButtonSettings) {
                openSettings();
            } else if (id == R.id.mButtonPlus) {
                openFeedback();
            } else if (id == R.id.mButtonGraph) {
                openGraph();
            } else if (id == R.id.mButtonConsumers) {
                openPowerUsage();
            }
        }   
    };

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageSelected(int pageIndex) {
            pageNumbers.setPageIndex(pageIndex);
            updateButtonVisibility(pageIndex);
            // Only the free version shows an interstitial, and it is requested on every page
            // change that isAdAllowed permits. The id comes from the subclass with the application
            // context.
            if (AppBase.getInstance().isFreeVersion() && isAdAllowed()) {
                showInterstitial(HomeActivityBase.this, getInterstitialAdId(AppBase.getInstance()));
            }
        }
    };

    private ViewPagerNumbers.OnPageClickedListener pageClickListener = new ViewPagerNumbers.OnPageClickedListener() {

        @Override
        public void onPageClicked(int index) {
            HomeActivityBase.this.pager.setCurrentItem(index, true);
        }
    };

    protected abstract String getInterstitialAdId(Context context);

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    private void showImportedNotice() {
        // The migration runs only when the free app is installed; the notice appears only if
        // migration reports success.
        if (UsageMigration.isFreeVersionInstalled()) {
            UsageMigration.INSTANCE.migrateUsage();
            if (UsageMigration.INSTANCE.isMigrated()) {
                String message = getString(R.string.data_imported_from_free_version);
                Tools.showMessageBox(HomeActivityBase.this, message);
            }
        }
    }

    private void markFirstStartDone() {
        SharedPreferences sp = getSharedPreferences("ImportPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putBoolean("firstStart", false);
        ed.apply();
    }

    private boolean isFirstStart() {
        SharedPreferences sp = getSharedPreferences("ImportPreferences", Context.MODE_PRIVATE);
        // A missing key counts as a first start, so a fresh install returns true until
        // markFirstStartDone writes false.
        return sp.getBoolean("firstStart", true);
    }

    private void bindViews() {
        settingsButton = (ImageButton)findViewById(R.id.mButtonSettings);
        plusReviewContainer = (ViewGroup)findViewById(R.id.mContainerPlusReviewButtons);
        plusButton = (ImageButton)findViewById(R.id.mButtonPlus);
        reviewButton = (ImageButton)findViewById(R.id.mButtonReview);
        promoteAppButton = (ImageButton)findViewById(R.id.mButtonPromoteApp);
        graphButton = (ImageButton)findViewById(R.id.mButtonGraph);
        consumersButton = (ImageButton)findViewById(R.id.mButtonConsumers);
        pager = (ViewPager)findViewById(R.id.mViewPager);
        pageNumbers = (ViewPagerNumbers)findViewById(R.id.mViewPagerNumbers);
    }

    private void releaseAutoLaunch() {
        // Unregistering happens every time, but lastPluggedType is set to 0 only if a registration
        // was pending. This way the first event after re-registering is not read as an unplug
        // transition.
        BaseBatteryApp.unregisterListener(this);
        if (autoLaunchPending) {
            autoLaunchPending = false;
            lastPluggedType = 0;
        }
    }

    // Check if started when plugging in
    protected boolean isLaunchedWhenPlugged() {
        Intent intent = getIntent();
        if (intent != null) {
            // The extra is removed in onUserLeaveHint, so after the user leaves and returns, the
            // screen counts as manually opened.
            return intent.getBooleanExtra("EXTRA_BOOLEAN_LAUNCHED_WHEN_PLUGGED", false);
        }
        return false;
    }

    private void markAutoLaunch() {
        BaseBatteryApp.registerListener(this);
        autoLaunchPending = true;
    }

    private void importFreeDataIfNeeded() {
        // The first-start flag is cleared right after the dialog is shown, not when it is
        // answered, so the prompt appears on one start only even if dismissed.
        if (AppBase.getInstance().isProPackage() && isFirstStart()) {
            showImportDialog();
            showImportedNotice();
            markFirstStartDone();
        }
    }

    private void showImportDialog() {
        final ImportClickListener importClickListener = new ImportClickListener();
        TestStore importer = TestStore.createForFreeApp(this);
        importClickListener.importer = importer;

        // A null store means there is nothing to import. Every path that opens the store closes
        // it: the not-now button, cancel, the import action, or the immediate close when no
        // records are left.
        if (importer != null) {
            List<TestRecord> list = importer.getAll();
            if (list != null) {
                importClickListener.selected = new ArrayList<>();
                // Only records not yet marked exportedToPro are offered, so records imported on an
                // earlier run are skipped.
                for (TestRecord t : list)
                    if (!t.exportedToPro)
                        importClickListener.selected.add(t);

                if (importClickListener.selected.size() > 0) {
                    new AlertDialog2.Builder(HomeActivityBase.this)
                            .setTitleResource(R.string.dialog_import_from_free)
                            .setButtonResource(R.string.button_not_now, (dialog, which) -> importer.close())
                            .setButtonResource(R.string.button_import, importClickListener)
                            .setCancelListener(dialog -> importer.close())
                            .create().show();
                } else {
                    importClickListener.importer.close();
                    importClickListener.importer = null;
                }
            }
        }
    }

    private void setButtonAlpha(int alpha) {
        // From Jelly Bean on, the image alpha is set. Older versions use the int-based ImageView
        // alpha. Both take 0 to 255. The promote button is not part of this set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            settingsButton.setImageAlpha(alpha);
            plusButton.setImageAlpha(alpha);
            reviewButton.setImageAlpha(alpha);
            graphButton.setImageAlpha(alpha);
            consumersButton.setImageAlpha(alpha);
        } else {
            settingsButton.setAlpha(alpha);
            plusButton.setAlpha(alpha);
            reviewButton.setAlpha(alpha);
            graphButton.setAlpha(alpha);
            consumersButton.setAlpha(alpha);
        }
    }

    private void refreshPages(boolean restart) {
        HomePagerAdapter adapter = (HomePagerAdapter) pager.getAdapter();
        if (adapter != null) {
            // With restart true, the adapter is set again so the pager rebuilds its pages.
            // Otherwise only a data-change notice is sent. INVISIBLE keeps the page numbers' space
            // in the layout while they are hidden.
            adapter.setSingleTab(this.customizationMode);

            if (restart) {
                pager.setAdapter(adapter);
            }

            adapter.notifyDataSetChanged();
        }

        pageNumbers.setVisibility(this.customizationMode ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean hit = false;

        // Runs for every touch event, on any page, before the first-page button logic.
        if (pager != null && pager.getAdapter() != null && pager.getAdapter().getCount() > 0)
            ((HomeFragment)((HomePagerAdapter)pager.getAdapter()).getItem(0)).releaseBatteryView();

        if (pager != null && pager.getCurrentItem() == 0) {

            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                touchDownPoint = new PointF(ev.getX(), ev.getY());
                // A down event inside any of these four buttons' bounds brightens them and
                // restarts the fade. The review button is not hit-tested.
                ImageButton buttons[] = { settingsButton, plusButton, graphButton, consumersButton };

                float x = ev.getX(), y = ev.getY();
                for (ImageButton button : buttons)
                    if (x >= button.getLeft() && y >= button.getTop() && x < button.getLeft() + button.getWidth() && y < button.getTop() + button.getHeight())
                        hit = true;

                if (hit)
                    brightenButtons(true);
            }

            if (ev.getAction() == MotionEvent.ACTION_CANCEL) {
                touchDownPoint = null;
            }

            if (ev.getAction() == MotionEvent.ACTION_UP) {
                if (touchDownPoint != null) {
                    // Distance is converted to dp, so a release within 30 dp of the down point
                    // counts as a tap anywhere on the first page and also brightens the buttons. A
                    // cancel in between prevents this.
                    float dist = (float) Math.sqrt(Math.pow(touchDownPoint.x - ev.getX(), 2) + Math.pow(touchDownPoint.y - ev.getY(), 2));
                    dist = Tools.pxToDp(dist);
                    
                    if (dist < 30)
                        brightenButtons(true);
                }

                touchDownPoint = null;
            }
        }

        // The event is always passed on, so this tracking never consumes touches.
        return super.dispatchTouchEvent(ev);
    }

    private void updateButtonVisibility(int index) {
        // Examples: on a narrow screen the buttons show on page 0 and hide on page 1. On a large
        // screen they show on every page. In customization mode they are always hidden. The
        // consumers button also needs a resolvable power-usage screen.
        boolean shownOnFirst = !this.customizationMode;
        boolean showGraphButton = index == 0;
        if (wideLayout) {
            showGraphButton = true;
        }

        showGraphButton = showGraphButton && shownOnFirst;

        boolean showUsage = showGraphButton && this.isUsageActivityAvailable();

        settingsButton.setVisibility(showGraphButton ? View.VISIBLE : View.GONE);
        plusReviewContainer.setVisibility(showGraphButton ? View.VISIBLE : View.GONE);
        graphButton.setVisibility(showGraphButton ? View.VISIBLE : View.GONE);
        consumersButton.setVisibility(showUsage ? View.VISIBLE : View.GONE);
    }

    private boolean isUsageActivityAvailable() {
        try {
            Intent intent = new Intent(Intent.ACTION_POWER_USAGE_SUMMARY);
            // resolveActivity returns null when no installed app handles power-usage summaries;
            // any exception also gives false.
            return intent.resolveActivity(getPackageManager()) != null;
        } catch (Exception e) { return false; }
    }

    private void resetFadeTimer() {
        // Only one fade thread runs at a time. A tap during a fade just moves its start time
        // forward, which restarts the 10 s cycle without a new thread.
        if (fadeThread == null) {
            fadeThread = new FadeThread();
            fadeThread.startTime = System.currentTimeMillis();
            fadeThread.start();

        } else {
            fadeThread.startTime = System.currentTimeMillis();
        }
    }

    private void brightenButtons(boolean brightSlow) {
        // brightSlow true sets full alpha 255 and starts the timed fade. false sets the dim level
        // 80 directly with no timer, as onCreate does.
        int dimVal = brightSlow ? 255 : 80;
        setButtonAlpha(dimVal);

        if (brightSlow)
            resetFadeTimer();
    }

    public static Class getCustomizationClass() {
        return customizationClass;
    }

    public boolean isCustomizationMode() {
        return this.customizationMode;
    }

    @SuppressLint("HandlerLeak")
    private static class WindowHandler extends Handler {
        private WeakReference<Activity> activityRef;

        WindowHandler(Activity activity) {
            activityRef = new WeakReference<>(activity);
        }

        public void handleMessage(Message msg) {
            Activity activity = activityRef.get();
            if (activity != null)
                StatusBarHeightStore.saveStatusBarHeight(activity, Tools.getStatusBarHeight(activity.getWindow()));
        }
    }

    private class ImportClickListener implements DialogInterface.OnClickListener {
        TestStore importer;
        List<TestRecord> selected;

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Each selected record is copied into this app's store and then marked exported in the
            // free app's store, so later starts skip it.
            TestStore store = TestStore.getInstance(HomeActivityBase.this);
            for (TestRecord t : selected) {
                store.insert(t);
                t.exportedToPro = true;
                importer.update(t);
                importer.update(t);
            }

            importer.close();
        }
    }

    private class FadeThread extends Thread {
        /**
         * Volatile because the UI thread writes it in resetFadeTimer while this thread reads it.
         */
        volatile long startTime;

        public void run() {
            try {
                while (System.currentTimeMillis() - startTime < 10000) {
                    Message message = Message.obtain();
                    // For the first 7 s alpha stays 255, then drops linearly by 175 over 3 s. At
                    // 8.5 s it is 255 - (1500 / 3000 × 175) = 255 - 87 = 168, and it nears 80 at
                    // 10 s. A message is sent every 100 ms.
                    if (System.currentTimeMillis() - startTime < 7000) {
                        message.arg1 = 255;

                    } else if (System.currentTimeMillis() - startTime < 10000) {
                        int alpha = 255 - (int) ((System.currentTimeMillis() - startTime - 7000) / 3000f * 175);
                        message.arg1 = alpha;

                    } else {
                        message.arg1 = 80;
                    }
                    
                    alphaHandler.sendMessage(message);
                    sleep(100);
                }
            } catch (InterruptedException e) {
            }

            Message message = Message.obtain();
            // Sent even after an interrupt, so the handler always clears the finished thread.
            fadeEndHandler.sendMessage(message);
        }
    }

    @SuppressLint("HandlerLeak")
    private static class AlphaHandler extends Handler {
        private WeakReference<HomeActivityBase> hostRef;

        AlphaHandler(HomeActivityBase host) {
            hostRef = new WeakReference<>(host);
        }

        public void handleMessage(Message message) {
            HomeActivityBase host = hostRef.get();
            if (host != null)
                host.setButtonAlpha(message.arg1);
        }
    }

    @SuppressLint("HandlerLeak")
    private static class FadeEndHandler extends Handler {
        private WeakReference<HomeActivityBase> hostRef;

        FadeEndHandler(HomeActivityBase host) {
            hostRef = new WeakReference<>(host);
        }

        public void handleMessage(Message message) {
            HomeActivityBase host = hostRef.get();
            // The thread reference is cleared before checking the time. If a tap moved startTime
            // after the loop's last check, the elapsed time is under 10 s and a fresh fade thread
            // starts.
            if (host != null && host.fadeThread != null) {
                long startTime = host.fadeThread.startTime;
                host.fadeThread = null;
                if (System.currentTimeMillis() - startTime < 10000)
                    host.resetFadeTimer(); // a tap came after the loop had ended
            }
        }
    }

    private void openGraph() {
        Intent graphIntent = new Intent(this, BatteryGraphActivity.class);
        startActivity(graphIntent);
    }

    private void openMoreApps() {
        Intent aboutIntent = new Intent(this, AboutBox.class);
        aboutIntent.putExtra("Tab", 1);
        startActivity(aboutIntent);
    }

    private void openAbout() {
        Intent aboutIntent = new Intent(this, AboutBox.class);
        aboutIntent.putExtra("Tab", 2);
        startActivity(aboutIntent);
    }

    private void openFeedback() {
        Intent aboutIntent = new Intent(this, AboutBox.class);
        aboutIntent.putExtra("Tab", 0);
        startActivity(aboutIntent);
    }

    private void openSettings() {
        Intent settingsIntent = new Intent(this, Settings.class);
        startActivity(settingsIntent);
    }

    private void openPowerUsage() {
        Intent intent = new Intent(Intent.ACTION_POWER_USAGE_SUMMARY);
        startActivity(intent);
    }

    public static void launchCustomization(Context context) {
        if (context != null) {
            // customizationClass is set only in onCreate, so this relies on an instance having
            // been created earlier.
            Intent intent = new Intent(context, customizationClass);
            intent.putExtra("EXTRA_BOOLEAN_CUSTOMIZATION_MODE", true);
            context.startActivity(intent);
        }
    }

    public static void launchCustomizationMode(Context origin, boolean decorative) {
        HomeActivityBase.customizationLaunch = decorative;
        HomeActivityBase.launchCustomization(origin);
    }

    @Override
    public void onBackPressed() {
        // Resetting the shared time makes the next resume log the auto-open event again, without
        // the 5-minute wait.
        lastAutoOpenTime = 0;
        // In customization mode not started as decorative, back reopens the same subclass in
        // normal mode at the top of a cleared task instead of finishing.
        if (isCustomizationMode() && !HomeActivityBase.customizationLaunch) {
            Intent intent = new Intent(this, HomeActivityBase.getCustomizationClass());
            intent.putExtra("EXTRA_BOOLEAN_CUSTOMIZATION_MODE", false);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must be set before bindViews, and the handlers must exist before any
        // brightening or fading can post to them.
        setContentView(R.layout.home);
        bindViews();
        this.wideLayout = Tools.isLargeScreen() || Tools.isXLargeScreen();
        settingsButton.setOnClickListener(buttonClickListener);
        plusButton.setOnClickListener(buttonClickListener);
        graphButton.setOnClickListener(buttonClickListener);
        consumersButton.setOnClickListener(buttonClickListener);
        alphaHandler = new AlphaHandler(this);
        fadeEndHandler = new FadeEndHandler(this);
        windowHandler = new WindowHandler(this);

        if (pager != null) {
            HomePagerAdapter adapter = new HomePagerAdapter(getSupportFragmentManager());

            pager.setAdapter(adapter);
            pager.setOnPageChangeListener(pageChangeListener);
            pageNumbers.setOnPageClickedListener(pageClickListener);
            pageNumbers.setPageCount(adapter.getCount());
            if (pager.getAdapter() != null)
                pager.getAdapter().notifyDataSetChanged();
        }

        this.customizationMode = getIntent().getBooleanExtra("EXTRA_BOOLEAN_CUSTOMIZATION_MODE", false);
        // A normal launch into a task where this is not the root is closed at once, so only one
        // normal home screen stays in a task; customization mode is exempt.
        if (!this.isTaskRoot() && !this.customizationMode) {
            finish();
            return;
        }

        PromotionCampaignsManager.INSTANCE.addListener(this.promotionListener);
        
        if (!this.customizationMode) {
            // Sync, version logging, import, service refresh and warnings run only in normal mode,
            // never in customization mode.
            TestSync.getInstance(this.getApplicationContext()).refreshCalibrationIfDue();
            TestSync.getInstance(this.getApplicationContext()).uploadPendingTests();
            VersionLogger.logVersion(this.getApplicationContext());
            importFreeDataIfNeeded();
            ServiceManager.refreshAll(this.getApplicationContext());
            WarningScheduler.INSTANCE.checkWarnings(this);
        }

        // Buttons start at the dim alpha of 80, with no fade timer.
        brightenButtons(false);
        Message windowHandleMessage = Message.obtain();
        // The status-bar height is stored after a 1000 ms delay, through the handler that holds
        // only a weak reference.
        windowHandler.sendMessageDelayed(windowHandleMessage, 1000);

        // Stores current type for customization
        customizationClass = getClass();

        AutoOpenPrompt.showAutoOpenPrompt(this);
    }

    @Override
    protected void onDestroy() {
        releaseAutoLaunch();
        PromotionCampaignsManager.INSTANCE.removeListener(this.promotionListener);
        super.onDestroy();
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onEvent(BatteryInfo batteryInfo) {
        int pluggedType = batteryInfo.getPluggedType();
        // A close is considered only on a change from plugged (>0) to unplugged (0). The initial
        // -1 and the 0 set by releaseAutoLaunch keep the first event after registration from
        // counting. A null setting is read as never.
        if (lastPluggedType > 0 && pluggedType == 0) {
            String setting = Settings.getCloseWhenUnpluggingValue(getBaseContext());
            if (setting == null) setting = getString(R.string.close_when_unplugging_values_never);

            if (!setting.equals(getString(R.string.close_when_unplugging_values_never))) {
                if (setting.equals(getString(R.string.close_when_unplugging_values_if_was_launched_auto))) {
                    if (isLaunchedWhenPlugged())
                        finish();

                } else if (setting.equals(getString(R.string.close_when_unplugging_values_always))) {
                    finish();
                }
            }
        }

        lastPluggedType = pluggedType;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets isLaunchedWhenPlugged read the newest launch extras.
        // Customization mode is still the value read in onCreate.
        setIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == R.id.menu_home_feedback) {
            openFeedback();
            return true;
        } else if (itemId == R.id.menu_home_more_apps) {
            openMoreApps();
            return true;
        } else if (itemId == R.id.menu_home_about) {
            openAbout();
            return true;
        } else if (itemId == R.id.menu_home_settings) {
            openSettings();
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        ReviewPopupManager.INSTANCE.removeListener(reviewPopupListener); // added again by onResume
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The menu is cleared and inflated again on each preparation, so hiding feedback and
        // more-apps for stores that hide external links never carries over from a previous state.
        menu.clear();
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_home, menu);
        if (AppBase.getInstance().getStore().hidesExternalLinks()) {
            menu.findItem(R.id.menu_home_feedback).setVisible(false);
            menu.findItem(R.id.menu_home_more_apps).setVisible(false);
        }
        return true;
    }

    @Override
    protected boolean isAdsEnabledByDefault() {
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // START - Auto-open analytics
        AnalyticsLogger.setScreen(this, null, isLaunchedWhenPlugged() ? "HomeFreeAutoLaunch" : "HomeFreeManualLaunch");
        final long currentTimeMillis = System.currentTimeMillis();
        if (!DebugHelper.isDebugBuild()) {
            // Release builds log the open at most once per 300000 ms (5 minutes) across all
            // instances.
            if (currentTimeMillis - lastAutoOpenTime > 300000L) {
                lastAutoOpenTime = currentTimeMillis;
                AnalyticsLogger.logMethodEvent(this, "ActivityAutoOpen", "HomeOpenedBy: "
                        + (this.isLaunchedWhenPlugged() ? "Auto-On-Plug" : "User"));
            }
        }
        // END - Auto-open analytics

        updateButtonVisibility(pager.getCurrentItem());
        refreshPages(false);

        // Registration happens on each resume and is undone in onUserLeaveHint and onDestroy, so
        // battery events reach this screen only while it is in use.
        markAutoLaunch();

        // Running the campaign check here also re-registers the review listener that onPause
        // removed, when no promotion is selected.
        promotionListener.onCampaignChanged();

        UsageDatabase.getInstance(this).checkServiceHealth(this);
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        Intent intent = getIntent();
        if (intent != null)
            intent.removeExtra("EXTRA_BOOLEAN_LAUNCHED_WHEN_PLUGGED");
        releaseAutoLaunch();
    }

}
