/*
 * Displays a battery history graph with charge, voltage and temperature sub-charts that the mode
 * buttons switch on and off, plus an optional additional-data panel below it. onResume registers
 * for usage-database changes and reloads the graph. It then restores the zoom scale and sub-chart
 * selection that onPause saved, using them in full only when they were saved within the last hour.
 * The mode buttons keep at least one sub-chart on screen by disabling the button of the last one
 * left. A warning is shown and dimmed when there is little history, and the temperature unit
 * button fades away unless it is tapped.
 */
package ch.garmevio.battery.core.graph;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.base.activity.BaseFragmentActivity;
import app.home.InputEventListener;

import ch.garmevio.battery.core.graph.additional_data.AdditionalDataFragment;
import ch.garmevio.battery.core.graph.tooltip.GraphPoint;
import ch.garmevio.battery.core.graph.tooltip.GraphPointListener;
import ch.garmevio.battery.core.graph.tooltip.TooltipPopup;
import ch.garmevio.battery.core.settings.Settings;
import ch.garmevio.battery.core.testertools.TouchSequenceDetector;
import ch.garmevio.battery.core.testertools.UsageDBEditorActivity;
import ch.garmevio.battery.core.usage.UsageDatabase;
import ch.garmevio.battery.core.usage.UsageHistory;
import ch.garmevio.common.tools.Tools;

import com.bergamot.celltool.R;

import java.util.ArrayList;
import java.util.List;

public class BatteryGraphActivity extends BaseFragmentActivity implements View.OnClickListener, GraphPointListener {
    private ImageButton zoomInButton;
    private ImageButton zoomOutButton;
    private ImageButton testerToolsButton;
    private ImageButton modeChargeButton;
    private ImageButton modeVoltageButton;
    private ImageButton modeTemperatureButton;
    private ImageButton modeMoreButton;
    private ImageButton temperatureUnitButton;
    private TextView notEnoughDataWarning;

    /**
     * Posted 5 seconds after the temperature unit button is shown, and starts its fade-out if the
     * button is still visible then. Created in onCreate by initFadeOutRunnable.
     */
    private Runnable fadeOutRunnable;

    // Set once the user tapped the temperature unit button, so it is no longer faded out
    private boolean temperatureUnitTouched;

    /**
     * Whether the charge sub-chart is selected. Each mode click flips its flag before
     * updateModeButton applies it, and buildGraphState copies all four flags for saving.
     */
    private boolean chargeVisible;

    private boolean voltageVisible;

    private boolean temperatureVisible;

    /**
     * Derived from the scroll view's visibility at the end of toggleAdditionalData rather than
     * flipped directly.
     */
    private boolean additionalDataVisible;

    private AdditionalDataFragment additionalDataFragment;

    /**
     * Null until the first updateDataLevel, so that first computation always differs and sets up
     * the warning.
     */
    private DataLevel dataLevel;

    private BatteryGraph graph;

    private ImageButton currentMomentButton;

    /**
     * Receives each ACTION_DOWN that dispatchTouchEvent passes on while the tester-tools button is
     * hidden.
     */
    private List<InputEventListener> touchListeners = new ArrayList<>();

    /**
     * How much recent history exists: NONE and SHORT both show the warning, and FULL hides it.
     */
    enum DataLevel {
        NONE,
        SHORT,
        FULL
    }

    /**
     * Registered as a touch listener by the constructor.
     */
    private TouchSequenceDetector touchSequenceDetector = new TouchSequenceDetector();

    private Handler handler = new Handler();

    /**
     * Reloads the graph and re-evaluates the data level on each reported change. It is registered
     * only between onResume and onPause.
     */
    private UsageDatabase.UsageListener usageListener = new UsageDatabase.UsageListener() {
        @Override
        public void onUsageChanged() {
            BatteryGraphActivity.this.refreshGraph();
        }
    };

    /**
     * Callbacks the graph view invokes; registered in onCreate.
     */
    private BatteryGraph.GraphCallback graphCallback = new BatteryGraph.GraphCallback() {
        @Override
        public void toggleTemperatureUnit() {
            // The tag holds the unit currently shown and is written by updateTemperatureUnitButton
            // in onCreate, so it exists before any toggle. Unit 0 becomes 1 and 1 becomes 0; any
            // other value is left as is. The button is then redrawn from the stored setting.
            int temperatureUnit = (Integer) BatteryGraphActivity.this.temperatureUnitButton.getTag();
            if (temperatureUnit != 0) {
                if (temperatureUnit == 1) {
                    Settings.setTemperatureUnit(BatteryGraphActivity.this, 0);
                }
            } else {
                Settings.setTemperatureUnit(BatteryGraphActivity.this, 1);
            }
            BatteryGraphActivity.this.updateTemperatureUnitButton();
        }

        @Override
        public void onCursorVisibilityChanged(boolean visible) {
            // The current-moment button can be used only while the graph's cursor is hidden.
            BatteryGraphActivity.this.currentMomentButton.setEnabled(!visible);
        }
    };

    /**
     * Dims the not-enough-data warning from a worker thread. The alpha steps down from 255 to 80,
     * one step every 57 ms, so the 176 steps take about 10 seconds. Each value is applied on the
     * UI thread through onProgressUpdate.
     */
    private class WarningFadeTask extends AsyncTask<Void, Integer, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            for (int i = 255; i >= 80; i--) {
                try {
                    Thread.sleep(57L);
                } catch (InterruptedException unused) {
                }
                publishProgress(Integer.valueOf(i));
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            int alpha = values[0];
            // The progress value is used as alpha: white text on a black background
            int color = alpha << 24 | 0xffffff;
            notEnoughDataWarning.setTextColor(color);
            // Clearing the RGB bits leaves a black background with the same alpha; for example,
            // alpha 128 gives text 0x80FFFFFF on a background of 0x80000000.
            notEnoughDataWarning.setBackgroundColor(color & ~0xffffff);
        }
    }

    /**
     * Field initializers run before this body, so the list already exists when the detector is
     * added.
     */
    public BatteryGraphActivity() {
        addTouchListener(this.touchSequenceDetector);
    }

    /**
     * The warning is redrawn only when the level changes, so an unchanged level does not restart
     * the dimming on every database update.
     */
    private void updateDataLevel() {
        DataLevel currentDataLevel = computeDataLevel();
        if (currentDataLevel != this.dataLevel) {
            updateWarning(currentDataLevel);
        }
        this.dataLevel = currentDataLevel;
    }

    /**
     * Reloads the data before computing the level. Both steps run on every usage change and on
     * every resume.
     */
    private void refreshGraph() {
        this.graph.reloadData();
        updateDataLevel();
    }

    /**
     * Charge is mode 0, voltage 1 and temperature 2, matching disableModeButton. Toggling
     * temperature also shows or hides the unit button. The More button opens or closes the
     * additional-data panel instead of adding a sub-chart.
     */
    private void setupModeButtons() {
        this.modeChargeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BatteryGraphActivity.this.chargeVisible = !BatteryGraphActivity.this.chargeVisible;
                BatteryGraphActivity.this.updateModeButton((ImageButton) view, 0, BatteryGraphActivity.this.chargeVisible);
            }
        });
        this.modeTemperatureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BatteryGraphActivity.this.temperatureVisible = !BatteryGraphActivity.this.temperatureVisible;
                BatteryGraphActivity.this.updateModeButton((ImageButton) view, 2, BatteryGraphActivity.this.temperatureVisible);
                BatteryGraphActivity.this.setTemperatureUnitButtonVisible(BatteryGraphActivity.this.temperatureVisible);
            }
        });
        this.modeVoltageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BatteryGraphActivity.this.voltageVisible = !BatteryGraphActivity.this.voltageVisible;
                BatteryGraphActivity.this.updateModeButton((ImageButton) view, 1, BatteryGraphActivity.this.voltageVisible);
            }
        });
        this.modeMoreButton.setOnClickListener(view -> onMoreClick(view));
    }

    private GraphState buildGraphState() {
        GraphState graphState = new GraphState();
        // setAdditionalData returns void, so it has to end the chain.
        graphState.setCharge(this.chargeVisible).setTemperature(this.temperatureVisible).setVoltage(this.voltageVisible).setAdditionalData(this.additionalDataVisible);
        return graphState;
    }

    /**
     * Disables the button for the given mode so its sub-chart cannot be turned off; unknown modes
     * are ignored.
     */
    private void disableModeButton(int chartMode) {
        ImageButton imageButton;
        switch (chartMode) {
            case 0:
                imageButton = this.modeChargeButton;
                break;
            case 1:
                imageButton = this.modeVoltageButton;
                break;
            case 2:
                imageButton = this.modeTemperatureButton;
                break;
            default:
                imageButton = null;
                break;
        }
        if (imageButton != null) {
            imageButton.setEnabled(false);
        }
    }

    /**
     * Re-enables the three sub-chart buttons; the More button is not affected.
     */
    private void enableModeButtons() {
        for (ImageButton imageButton : new ImageButton[]{this.modeChargeButton, this.modeTemperatureButton, this.modeVoltageButton}) {
            imageButton.setEnabled(true);
        }
    }

    /**
     * Fades the button from opaque to transparent over 3 seconds, slowly at first and faster
     * toward the end.
     */
    private void fadeOutButton(final ImageButton button) {
        Animation animationFadeOut = new AlphaAnimation(1.0f, 0.0f);
        animationFadeOut.setInterpolator(new AccelerateInterpolator());
        animationFadeOut.setDuration(3000L);
        animationFadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation finished) {
                // If the button was tapped during the fade it stays visible. Otherwise it is made
                // invisible, because the animation does not keep its final transparency after it
                // ends.
                if (BatteryGraphActivity.this.temperatureUnitTouched) {
                    return;
                }
                button.setVisibility(View.INVISIBLE);
            }
        });
        button.startAnimation(animationFadeOut);
    }

    private void findViews() {
        this.graph = (BatteryGraph) findViewById(R.id.mBatteryGraph);
        this.currentMomentButton = (ImageButton) findViewById(R.id.mCurrentMoment);
        this.zoomInButton = (ImageButton) findViewById(R.id.mZoomIn);
        this.zoomOutButton = (ImageButton) findViewById(R.id.mZoomOut);
        this.testerToolsButton = (ImageButton) findViewById(R.id.mButtonTesterTools);
        this.modeChargeButton = (ImageButton) findViewById(R.id.mModeCharge);
        this.modeVoltageButton = (ImageButton) findViewById(R.id.mModeVoltage);
        this.modeTemperatureButton = (ImageButton) findViewById(R.id.mModeTemperature);
        this.modeMoreButton = (ImageButton) findViewById(R.id.mModeMore);
        this.notEnoughDataWarning = (TextView) findViewById(R.id.mNotEnoughDataWarning);
        this.temperatureUnitButton = (ImageButton) findViewById(R.id.mButtonTemperatureUnit);
    }

    /**
     * Checks the last 3 hours first, then the last 7 days, each time measuring the span from the
     * first to the last data point. More than 30 minutes in either window gives FULL. Otherwise a
     * week span over 10 minutes gives SHORT; for example, a 20-minute week span gives SHORT and a
     * 5-minute span gives NONE.
     */
    private DataLevel computeDataLevel() {
        long now = System.currentTimeMillis();
        UsageDatabase database = UsageDatabase.getInstance(this);
        UsageHistory lastThreeHours = database.getRecordsBetween(now - 10800000L, now);
        if (lastThreeHours.getDataEnd() - lastThreeHours.getDataStart() > 1800000L) {
            return DataLevel.FULL;
        }
        UsageHistory lastWeek = database.getRecordsBetween(now - 604800000L, now);
        long lastWeekSpan = lastWeek.getDataEnd() - lastWeek.getDataStart();
        if (lastWeekSpan > 1800000L) {
            return DataLevel.FULL;
        }
        return lastWeekSpan > 600000L ? DataLevel.SHORT : DataLevel.NONE;
    }

    /**
     * True when the last save was under an hour ago. With no saved time the default 0 makes the
     * difference huge, so the result is false.
     */
    private boolean isStateRecent() {
        return System.currentTimeMillis() - getSharedPreferences("BatteryGraphActivity_Prefs", MODE_PRIVATE).getLong("PREFS_SAVED_TIME", 0L) < 3600000L;
    }

    private boolean hasSingleSubChart() {
        return this.graph.getSubChartCount() == 1;
    }

    private void onMoreClick(View view) {
        toggleAdditionalData();
    }

    private boolean isTesterToolsEnabled() {
        return Tools.getPreference("BatteryGraphActivity_Prefs", "showTesterTools", Boolean.class).booleanValue();
    }

    /**
     * Applies one mode button's new checked state while keeping at least one sub-chart. The mode's
     * sub-chart is added if it is missing, and with two or more sub-charts every button is
     * enabled. Unchecking an enabled button removes its sub-chart, and if only one remains, that
     * one's button is disabled. Example: with charge alone, tapping voltage on adds it and enables
     * all buttons; tapping it off removes it and disables the charge button.
     */
    private void updateModeButton(ImageButton button, int chartMode, boolean checked) {
        if (!this.graph.hasSubChart(chartMode)) {
            this.graph.addSubChart(chartMode);
        }
        if (!hasSingleSubChart()) {
            enableModeButtons();
        }
        // A disabled button keeps its sub-chart even when unchecked.
        if (button.isEnabled() && !checked) {
            this.graph.removeSubChart(chartMode);
            if (hasSingleSubChart()) {
                disableModeButton(this.graph.getSubChartModeList().get(0));
            }
        }
        button.setSelected(checked);
    }

    /**
     * Each saved sub-chart is turned on by clearing its flag and simulating a click, so the
     * listener flips the flag back to true and adds the sub-chart. Afterwards, if only one chart
     * is left, its button is disabled. When the save is missing, stale or has no chart selected,
     * the default charge chart is shown instead.
     */
    private void restoreGraphState() {
        if (isStateRecent()) {
            GraphState savedState = GraphStatePrefs.loadState("BatteryGraphActivity_Prefs");
            if (savedState != null) {
                if (savedState.isCharge()) {
                    this.chargeVisible = false;
                    this.modeChargeButton.performClick();
                }
                if (savedState.isVoltage()) {
                    this.voltageVisible = false;
                    this.modeVoltageButton.performClick();
                }
                if (savedState.isTemperature()) {
                    this.temperatureVisible = false;
                    this.modeTemperatureButton.performClick();
                }
                // The More click toggles, so it is simulated only when the panel is not already
                // open.
                if (savedState.isAdditionalData() && !this.additionalDataVisible) {
                    this.modeMoreButton.performClick();
                }
                if (savedState.isCharge() && !savedState.isVoltage() && !savedState.isTemperature()) {
                    disableModeButton(0);
                } else if (!savedState.isCharge() && savedState.isVoltage() && !savedState.isTemperature()) {
                    disableModeButton(1);
                } else if (!savedState.isCharge() && !savedState.isVoltage() && savedState.isTemperature()) {
                    disableModeButton(2);
                } else if (!savedState.isCharge() && !savedState.isVoltage() && !savedState.isTemperature()) {
                    showDefaultChart();
                }
            } else {
                showDefaultChart();
            }
        } else {
            showDefaultChart();
        }
    }

    /**
     * With no save, the scale is reset. A save from within the hour restores both the scale and
     * the viewport centre. An older save restores only the scale and leaves the centre to the
     * graph.
     */
    private void restoreScale() {
        SharedPreferences sharedPreferences = getSharedPreferences("BatteryGraphActivity_Prefs", MODE_PRIVATE);
        if (sharedPreferences.getLong("PREFS_SAVED_TIME", 0L) == 0L) {
            this.graph.resetScale();
        } else if (isStateRecent()) {
            this.graph.setScaleAndCenter(sharedPreferences.getFloat("PREFS_SCALE_FLOAT", 0.0f), sharedPreferences.getLong("PREFS_VIEW_PORT_CENTER", 0L));
        } else {
            this.graph.setScale(sharedPreferences.getFloat("PREFS_SCALE_FLOAT", 0.0f));
        }
    }

    /**
     * Stores which sub-charts are shown and whether the panel is open, as JSON in the same
     * preferences file.
     */
    private void saveGraphState() {
        GraphStatePrefs.saveState("BatteryGraphActivity_Prefs", buildGraphState());
    }

    /**
     * Stores the scale, viewport centre and save time; isStateRecent and restoreScale check that
     * time. commit writes synchronously before onPause returns.
     */
    private void saveViewport() {
        SharedPreferences.Editor editor = getSharedPreferences("BatteryGraphActivity_Prefs", MODE_PRIVATE).edit();
        editor.putFloat("PREFS_SCALE_FLOAT", this.graph.getScale());
        editor.putLong("PREFS_VIEW_PORT_CENTER", this.graph.getViewportCenter());
        editor.putLong("PREFS_SAVED_TIME", System.currentTimeMillis());
        editor.commit();
    }

    /**
     * Shows the Celsius image for unit 0 and the Fahrenheit image for 1, and keeps the unit in the
     * tag for toggleTemperatureUnit. Any other value leaves the button unchanged.
     */
    private void updateTemperatureUnitButton() {
        int temperatureUnit = Settings.getTemperatureUnit(this);
        if (temperatureUnit != 0) {
            if (temperatureUnit == 1) {
                this.temperatureUnitButton.setImageResource(R.drawable.button_temperature_fahrenheit);
                this.temperatureUnitButton.setTag(Integer.valueOf(1));
            }
        } else {
            this.temperatureUnitButton.setImageResource(R.drawable.button_temperature_celsius);
            this.temperatureUnitButton.setTag(Integer.valueOf(0));
        }
    }

    /**
     * Showing the button schedules its fade-out after 5 seconds unless it was already tapped.
     * Hiding it stops a running fade and drops a pending one.
     */
    private void setTemperatureUnitButtonVisible(boolean visible) {
        if (visible) {
            this.temperatureUnitButton.setVisibility(View.VISIBLE);
            if (!this.temperatureUnitTouched) {
                this.handler.postDelayed(this.fadeOutRunnable, 5000L);
            }
        } else {
            this.temperatureUnitButton.clearAnimation();
            this.temperatureUnitButton.setVisibility(View.INVISIBLE);
            this.handler.removeCallbacks(this.fadeOutRunnable);
        }
    }

    /**
     * Must run before setTemperatureUnitButtonVisible can post the runnable. It also resets the
     * touched flag.
     */
    private void initFadeOutRunnable() {
        this.fadeOutRunnable = new Runnable() {
            @Override
            public void run() {
                if (BatteryGraphActivity.this.temperatureUnitButton.getVisibility() == View.VISIBLE) {
                    BatteryGraphActivity.this.fadeOutButton(BatteryGraphActivity.this.temperatureUnitButton);
                }
            }
        };
        this.temperatureUnitTouched = false;
    }

    /**
     * The first call creates the fragment, hands it the graph and places it in its container.
     * Later calls show or hide it depending on whether it is visible. The layout weights give the
     * graph 3 parts to the panel's 1 (75% and 25%) when the panel is shown, and give the graph all
     * the space when it is hidden.
     */
    private void toggleAdditionalData() {
        ScrollView additionalDataView = (ScrollView) findViewById(R.id.svBatteryAdditionalData);
        View delimiterView = findViewById(R.id.vDelimiter);
        if (this.additionalDataFragment != null) {
            if (this.additionalDataFragment.isVisible()) {
                delimiterView.setVisibility(View.GONE);
                additionalDataView.setVisibility(View.GONE);
                getSupportFragmentManager().beginTransaction().hide(this.additionalDataFragment).commit();
                // Setting the panel's weight to 0 lets the graph take the full height.
                this.graph.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 4.0f));
                additionalDataView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.0f));
            } else {
                delimiterView.setVisibility(View.VISIBLE);
                additionalDataView.setVisibility(View.VISIBLE);
                getSupportFragmentManager().beginTransaction().show(this.additionalDataFragment).commit();
                this.graph.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 3.0f));
                additionalDataView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
            }
        } else {
            this.additionalDataFragment = new AdditionalDataFragment();
            this.additionalDataFragment.setGraph(this.graph);
            getSupportFragmentManager().beginTransaction().replace(R.id.batteryAdditionalDataContainer, this.additionalDataFragment).commit();
            delimiterView.setVisibility(View.VISIBLE);
            additionalDataView.setVisibility(View.VISIBLE);
            this.graph.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 3.0f));
            additionalDataView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
        }
        if (additionalDataView.getVisibility() == View.VISIBLE) {
            this.additionalDataVisible = true;
        } else {
            this.additionalDataVisible = false;
        }
        this.modeMoreButton.setSelected(this.additionalDataVisible);
    }

    /**
     * NONE and SHORT show the warning in full white on black and start the dimming task; FULL
     * hides it.
     */
    private void updateWarning(DataLevel dataLevel) {
        switch (dataLevel) {
            case NONE:
            case SHORT:
                this.notEnoughDataWarning.setVisibility(View.VISIBLE);
                this.notEnoughDataWarning.setTextColor(Color.WHITE);
                this.notEnoughDataWarning.setBackgroundColor(Color.BLACK);
                new WarningFadeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                break;
            case FULL:
                this.notEnoughDataWarning.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * Uses the same clear-then-click step as restoreGraphState to turn charge on, then locks its
     * button because it is the only chart.
     */
    private void showDefaultChart() {
        this.chargeVisible = false;
        this.modeChargeButton.performClick();
        disableModeButton(0);
    }

    /**
     * Only ACTION_DOWN events, and only while the tester-tools button is hidden, reach the touch
     * listeners. The preference is read after they run and can reveal the button. The event always
     * goes on to normal dispatch afterwards.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN && this.testerToolsButton.getVisibility() == View.GONE) {
            notifyTouchListeners(ev);
            if (isTesterToolsEnabled()) {
                this.testerToolsButton.setVisibility(View.VISIBLE);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onPointSelected(GraphPoint point) {
        showTooltip(point);
    }

    /**
     * Calls each listener in the order it was added.
     */
    public void notifyTouchListeners(MotionEvent ev) {
        for (InputEventListener listener : this.touchListeners) {
            listener.onInputEvent(ev);
        }
    }

    /**
     * Only the temperature unit button uses this listener. A tap switches the unit, stops any
     * running fade, cancels a pending one and marks the button as touched so no later fade is
     * scheduled.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.mButtonTemperatureUnit) {
            this.graphCallback.toggleTemperatureUnit();
            this.temperatureUnitButton.clearAnimation();
            this.temperatureUnitTouched = true;
            this.handler.removeCallbacks(this.fadeOutRunnable);
        }
    }

    /**
     * Order matters here. Views are found before listeners are attached, the tag is set before the
     * unit button can be toggled, and the fade runnable exists before onResume's simulated mode
     * clicks can post it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.battery_graph_activity);
        findViews();
        setupModeButtons();
        this.testerToolsButton.setVisibility(isTesterToolsEnabled() ? View.VISIBLE : View.GONE);
        this.graph.setCallbackListener(this.graphCallback);
        this.graph.addPointListener(this);
        this.temperatureUnitButton.setOnClickListener(this);
        this.touchSequenceDetector.clearEvents();
        updateTemperatureUnitButton();
        initFadeOutRunnable();
    }

    public void onCurrentMomentClick(View view) {
        this.graph.refreshViewport();
    }

    public void onOptionsClick(View view) {
        GraphOptionsDialog.show(this, this.graph);
    }

    /**
     * Stops listening for usage changes and saves the viewport and chart selection for the next
     * onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        UsageDatabase.getInstance(this).removeListener(this.usageListener);
        saveViewport();
        saveGraphState();
    }

    /**
     * Registers for changes, then calls the listener once so the graph and warning reflect current
     * data. Only then are the saved scale and chart selection restored.
     */
    @Override
    protected void onResume() {
        super.onResume();
        UsageDatabase.getInstance(this).addListener(this.usageListener);
        this.usageListener.onUsageChanged();
        restoreScale();
        restoreGraphState();
        this.testerToolsButton.setVisibility(isTesterToolsEnabled() ? View.VISIBLE : View.GONE);
        this.graph.applyNormalTheme();
    }

    public void onTesterToolsClick(View view) {
        startActivity(new Intent(this, UsageDBEditorActivity.class));
    }

    /**
     * Each check compares the view with one button's id, so a view matching neither does nothing.
     */
    public void onZoomClick(View view) {
        if (view.getId() == this.zoomInButton.getId()) {
            this.graph.zoomIn();
        }
        if (view.getId() == this.zoomOutButton.getId()) {
            this.graph.zoomOut();
        }
    }

    /**
     * Opens a new tooltip for the selected point, anchored to the graph content view.
     */
    public void showTooltip(GraphPoint point) {
        new TooltipPopup(this, point).show(findViewById(R.id.graph_content));
    }

    /**
     * Listeners are only added and never removed, so each one stays for the activity's lifetime.
     */
    public void addTouchListener(InputEventListener listener) {
        this.touchListeners.add(listener);
    }
}
