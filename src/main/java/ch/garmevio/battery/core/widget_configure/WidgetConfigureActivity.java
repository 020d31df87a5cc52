/*
 * Drives widget configuration as a small step machine: step 0 exits, step 1 picks a form, step 2
 * picks an info unit and step 3 saves. Both select fragments sit in one container, and showStep
 * toggles which of their views is visible. Subclasses choose which steps exist and may overwrite
 * the chosen layout before saving. Settings are stored per widget id in shared preferences through
 * the static load, save and clear methods, and a configuration left unfinished deletes the widget
 * id when the activity finishes.
 */
package ch.garmevio.battery.core.widget_configure;

import android.app.FragmentTransaction;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import app.battery.items.ItemListBuilder;
import app.battery.items.ListItem;
import app.battery.items.WidgetItem;

import ch.garmevio.battery.core.widgets.BatteryWidgetProvider;
import ch.garmevio.battery.core.widgets.WidgetSettings;

import com.bergamot.celltool.R;

/**
 * Activity used for configuring widgets.
 */
public abstract class WidgetConfigureActivity
        extends FragmentActivity
{
    /**
     * Starts at STEP_EXIT; advanceStep and goBackStep move it by one and skip the steps a subclass
     * disables.
     */
    private int        step;
    private boolean    skipRemoval;
    private int        widgetId;
    private WidgetSettings settings = new WidgetSettings();

    /**
     * Set only by completeConfiguration and read by onPause to decide whether the widget id is
     * deleted.
     */
    private boolean configured = false;

    /**
     * The step values are consecutive, so incrementing or decrementing step walks the steps in
     * order.
     */
    private static final int STEP_EXIT  = 0;
    private static final int STEP_FORM  = 1;
    private static final int STEP_UNIT  = 2;
    private static final int STEP_DONE  = 3;

    SelectFormFragment formFragment;
    SelectUnitFragment unitFragment;

    protected abstract boolean hasFormStep();
    protected abstract boolean hasUnitStep();
    protected abstract void applyDefaultLayout(WidgetSettings widgetSettings);

    /**
     * Removes the same seven per-id keys that loadSettings reads and saveSettings writes, and
     * leaves other widgets' keys untouched.
     */
    public static void clearPreferences(Context context, int widgetId) {
        SharedPreferences prefs = context.getSharedPreferences(
                "WidgetCompactPreferencess",
                Context.MODE_PRIVATE
        );
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("KEY_WIDGET_ID_PARAM_STYLE_" + widgetId);
        editor.remove("KEY_WIDGET_ID_PARAM_ORIENTATION_" + widgetId);
        editor.remove("KEY_WIDGET_ID_PARAM_SIZE_X_" + widgetId);
        editor.remove("KEY_WIDGET_ID_PARAM_SIZE_Y_" + widgetId);
        editor.remove("KEY_WIDGET_ID_INFO_UNIT_TYPE_" + widgetId);
        editor.remove("KEY_WIDGET_ID_INFO_UNIT_CODE_" + widgetId);
        editor.remove("KEY_WIDGET_ID_INFO_UNIT_UUID_" + widgetId);
        editor.commit();
    }

    public static WidgetSettings loadSettings(
            Context context,
            int widgetId) {
        // Get the appWidgetProvider min size info to know how this widget
        // is displayed
        AppWidgetProviderInfo appWidgetProviderInfo = AppWidgetManager.getInstance(context).getAppWidgetInfo(widgetId);

        // Setting default values for the settings to read
        int defaultSizeX = ((appWidgetProviderInfo != null) && (appWidgetProviderInfo.minWidth >= appWidgetProviderInfo.minHeight)) ? 2 : 1;
        // For minWidth 110 and minHeight 40 the defaults are sizeX 2, sizeY 1 and style 1; equal
        // sides give 2, 2 and 1; missing provider info gives 1, 1 and 2.
        int defaultSizeY = ((appWidgetProviderInfo != null) && (appWidgetProviderInfo.minWidth <= appWidgetProviderInfo.minHeight)) ? 2 : 1;
        int defaultStyle = ((appWidgetProviderInfo != null) && (appWidgetProviderInfo.minWidth >= appWidgetProviderInfo.minHeight)) ? 1 : 2;

        // reading settings
        int style, orientation, sizeX, sizeY, infoUnitType, infoUnitCode;
        String infoUnitUuid;
        SharedPreferences prefs = context.getSharedPreferences(
                "WidgetCompactPreferencess",
                Context.MODE_PRIVATE
        );
        // The STYLE key holds settings.layout and the ORIENTATION key holds settings.style;
        // saveSettings uses the same mapping, so the two stay in step.
        style = prefs.getInt(
                "KEY_WIDGET_ID_PARAM_STYLE_" + widgetId,
                2
        );
        orientation = prefs.getInt(
                "KEY_WIDGET_ID_PARAM_ORIENTATION_" + widgetId,
                defaultStyle
        );
        sizeX = prefs.getInt(
                "KEY_WIDGET_ID_PARAM_SIZE_X_" + widgetId,
                defaultSizeX
        );
        sizeY = prefs.getInt(
                "KEY_WIDGET_ID_PARAM_SIZE_Y_" + widgetId,
                defaultSizeY
        );
        infoUnitType = prefs.getInt(
                "KEY_WIDGET_ID_INFO_UNIT_TYPE_" + widgetId,
                0
        );
        infoUnitCode = prefs.getInt(
                "KEY_WIDGET_ID_INFO_UNIT_CODE_" + widgetId,
                0
        );
        infoUnitUuid = prefs.getString("KEY_WIDGET_ID_INFO_UNIT_UUID_" + widgetId, null);

        WidgetSettings settings = new WidgetSettings();
        settings.size = new Point(sizeX, sizeY);
        settings.layout = style;
        settings.style = orientation;
        settings.infoUnitType = infoUnitType;
        settings.infoUnitCode = infoUnitCode;
        settings.infoUnitUuid = infoUnitUuid;

        return settings;
    }

    public static void saveSettings(Context context, int widgetId, WidgetSettings settings) {
        SharedPreferences prefs = context.getSharedPreferences(
                "WidgetCompactPreferencess",
                Context.MODE_PRIVATE
        );

        SharedPreferences.Editor editor = prefs.edit();

        // Without a size, any size stored earlier is kept, and loadSettings falls back to the
        // provider-based defaults when none exists.
        if (settings.size != null) {
            editor.putInt(
                    "KEY_WIDGET_ID_PARAM_SIZE_X_" + widgetId,
                    settings.size.x
            );
            editor.putInt(
                    "KEY_WIDGET_ID_PARAM_SIZE_Y_" + widgetId,
                    settings.size.y
            );
        }
        editor.putInt("KEY_WIDGET_ID_PARAM_STYLE_" + widgetId, settings.layout);
        editor.putInt(
                "KEY_WIDGET_ID_PARAM_ORIENTATION_" + widgetId,
                settings.style
        );

        editor.putInt("KEY_WIDGET_ID_INFO_UNIT_TYPE_" + widgetId, settings.infoUnitType);
        editor.putInt("KEY_WIDGET_ID_INFO_UNIT_CODE_" + widgetId, settings.infoUnitCode);
        editor.putString("KEY_WIDGET_ID_INFO_UNIT_UUID_" + widgetId, settings.infoUnitUuid);

        // commit finishes the write before returning, so the values are stored by the time
        // completeConfiguration sends its update.
        editor.commit();
    }

    /**
     * Recurses until applyStep accepts a step. Steps 0 and 3 and values past them are always
     * accepted, so the recursion ends. For a subclass without a form step, step 0 goes to 1, which
     * is rejected, and then to 2, which is shown.
     */
    private void advanceStep() {
        boolean done = applyStep(++step);
        if (!done) {
            advanceStep();
        }
    }

    private void completeConfiguration() {
        // The subclass hook runs before saving, so fixed layouts from subclasses replace whatever
        // the form step chose.
        applyDefaultLayout(settings);

        saveSettings(this, widgetId, settings);

        BatteryWidgetProvider.sendForceUpdate(this);

        // Setting the flag before finish keeps onPause from deleting the widget that was just
        // configured.
        configured = true;

        // Make sure we pass back the original appWidgetId.
        Intent resultValue = new Intent();
        // The RESULT_OK intent replaces the RESULT_CANCELED one prepared in onCreate.
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        setResult(RESULT_OK, resultValue);

        finish();
    }

    /**
     * Mirrors advanceStep downward. For a subclass without a form step, back from step 2 skips
     * step 1 and reaches step 0, which finishes the activity.
     */
    private void goBackStep() {
        boolean done = applyStep(--step);
        if (!done) {
            goBackStep();
        }
    }

    private void removeWidget(int widgetId) {
        final AppWidgetHost host = new AppWidgetHost(this, 1);
        // Deleting the id discards the widget placed for this configuration when the user leaves
        // without completing it.
        host.deleteAppWidgetId(widgetId);
    }

    private void showStep(int step) {
        // Visibility changes only once both fragments have views; the title is set either way.
        if (formFragment.getView() != null && unitFragment.getView() != null) {
            formFragment.getView().setVisibility(step == STEP_FORM ? View.VISIBLE : View.GONE);
            unitFragment.getView().setVisibility(step == STEP_UNIT ? View.VISIBLE : View.GONE);
        }

        // Show the title of the current step.
        if (step == STEP_FORM) {
            setTitle(R.string.select_widget_form);
        }
        if (step == STEP_UNIT) {
            setTitle(R.string.select_widget_info_unit);
        }
    }

    /**
     * Returns false only for a form or unit step the subclass disables, which tells the callers to
     * move one step further.
     */
    private boolean applyStep(int step) {
        boolean ok = true;

        switch (step) {
            case STEP_EXIT:
                finish();
                break;
            case STEP_DONE:
                completeConfiguration();
                break;
            case STEP_FORM:
                if (hasFormStep()) {
                    showStep(step);
                } else {
                    ok = false;
                }
                break;
            case STEP_UNIT:
                if (hasUnitStep()) {
                    showStep(step);
                } else {
                    ok = false;
                }
                break;
        }

        return ok;
    }

    public void onFormSelected(Point size, int layout, int style) {
        // Copying the point keeps later changes to the preview item's size out of the settings.
        settings.size = new Point(size);
        settings.layout = layout;
        settings.style = style;

        advanceStep();
    }

    private SelectUnitFragment.OnUnitSelectedListener unitSelectionListener = new SelectUnitFragment.OnUnitSelectedListener() {
        @Override
        public void onSelected(ListItem item) {
            // Only a WidgetItem fills the info-unit fields; any other item still advances the step
            // and leaves those fields as they were.
            if (item instanceof WidgetItem) {
                WidgetItem widgetItem = (WidgetItem) item;
                settings.infoUnitType = widgetItem.getType();
                settings.infoUnitCode = widgetItem.getLevel();
                settings.infoUnitUuid = widgetItem.getDescription();
            }

            advanceStep();
        }
    };

    @Override
    public void onBackPressed() {
        // The current step's fragment may first consume the back press internally, for example by
        // showing a parent group; otherwise the activity steps back.
        AbstractSelectFragment fragment = null;
        switch (step) {
            case STEP_FORM:
                fragment = formFragment;
                break;
            case STEP_UNIT:
                fragment = unitFragment;
                break;
        }

        if (fragment != null) {
            if (fragment.canNavigateBack()) {
                fragment.navigateBack();
            } else {
                // Go back to the previous step.
                goBackStep();
            }
        } else {
            // Fallback that closes the activity.
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout root = new LinearLayout(this);
        // The container needs an id for the fragment transaction: generateViewId on API 17 and
        // later, a fixed resource id before that.
        root.setId(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? View.generateViewId() : R.id.justidforsdkless17);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        formFragment = new SelectFormFragment();
        unitFragment = SelectUnitFragment.newInstance(ItemListBuilder.Placement.WIDGET);
        unitFragment.setListener(unitSelectionListener);
        // Both fragments share the container, and showStep hides whichever is not the current
        // step.
        transaction.add(root.getId(), formFragment, "form");
        transaction.add(root.getId(), unitFragment, "unit");
        transaction.commit();
        setContentView(root);

        // Get the widget id from the intent.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // When the intent has extras but no id, INVALID_APPWIDGET_ID is used; when there are
            // no extras, widgetId keeps its field default.
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // Prepare result for case of cancellation.
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // Setting a canceled result up front makes any exit before completeConfiguration report
        // cancellation to the widget host.
        setResult(RESULT_CANCELED, resultValue);
    }

    @Override
    protected void onPause() {
        // When the activity finishes without being configured, the widget id is deleted; a set
        // skipRemoval spares that one exit and is cleared.
        if (!configured && isFinishing()) {
            if (skipRemoval) {
                skipRemoval = false;
            } else {
                removeWidget(widgetId);
            }
        }

        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Advancing only from STEP_EXIT starts the flow once and keeps later onStart calls from
        // skipping the current step.
        if (step == STEP_EXIT) {
            advanceStep();
        }
    }
}
