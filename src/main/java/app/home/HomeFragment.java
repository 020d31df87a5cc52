/*
 * Drives the main battery screen: a battery graphic, two formatted time lines, a device label and
 * four user-chosen shortcut slots. onCreateView binds the views, applies edit mode from the host
 * activity, wires the slot listeners, registers two local broadcast receivers and loads the
 * shortcut list. While the fragment is started, each BatteryInfo event redraws the battery, the
 * times and the shortcuts. The last event is cached, so edit-mode and reload changes can redraw
 * without waiting for a new one. Slot edits and resets save the list and broadcast an update, and
 * every registered instance, this one included, then reloads from storage.
 */
package app.home;

import android.annotation.SuppressLint;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.battery.format.TimeFormat;
import app.battery.items.BatteryUnitItem;
import app.battery.items.HomeShortcut;
import app.battery.items.ItemListBuilder.Placement;
import app.battery.items.ListItem;
import app.base.application.AppBase;
import app.chart.estimate.EstimateCalculator;
import app.dialog.AlertDialog2;
import app.dialog.OptionsDialogFragment;
import app.ui.MenuColors;
import app.base.Flags;

import ch.garmevio.battery.core.app.BaseBatteryApp;
import ch.garmevio.battery.core.settings.ColorSchemeSettings;
import ch.garmevio.battery.core.settings.HomeShortcuts;
import ch.garmevio.battery.core.widget_configure.SelectUnitFragment;
import ch.garmevio.common.heavy.BatteryView;
import ch.garmevio.common.tools.BatteryInfo;
import ch.garmevio.common.tools.DebugHelper;
import ch.garmevio.common.tools.DeviceInfo;
import ch.garmevio.common.tools.Tools;

import com.bergamot.celltool.R;

import org.greenrobot.eventbus.Subscribe;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class HomeFragment extends BaseFragment {
    private ImageButton customizeMenuButton;
    private BatteryView batteryView;
    private TextView phoneInfo;
    private TextView timeCurrentUsage;

    /**
     * Set only by setEditMode. It decides whether slot clicks open the unit picker, whether long
     * presses are consumed, how rows are bound, and whether the buffers show.
     */
    private boolean editing;

    /**
     * Null until the first battery event, and refreshShortcuts does nothing while it is null.
     */
    private BatteryInfo lastBatteryStatus;
    private View rootView;
    private HighlightHandler highlightHandler = new HighlightHandler(this);


    private void setupListeners() {
        customizeMenuButton.setOnClickListener(customizeMenuListener);

        shortcutLine2Left.setTag(0);
        shortcutLine2Right.setTag(1);
        shortcutLine1Left.setTag(2);
        shortcutLine1Right.setTag(3);

        shortcutLine2Left.setOnClickListener(slotClickListener);
        shortcutLine2Right.setOnClickListener(slotClickListener);
        shortcutLine1Left.setOnClickListener(slotClickListener);
        shortcutLine1Right.setOnClickListener(slotClickListener);

        shortcutLine2Left.setOnLongClickListener(slotLongClickListener);
        shortcutLine2Right.setOnLongClickListener(slotLongClickListener);
        shortcutLine1Left.setOnLongClickListener(slotLongClickListener);
        shortcutLine1Right.setOnLongClickListener(slotLongClickListener);
    }

    private void refreshShortcuts() {
        if (lastBatteryStatus == null) {
            return;
        }
        updateShortcuts(lastBatteryStatus);
    }


    /**
     * Sent through LocalBroadcastManager, so only receivers in this app process get it. That
     * includes this fragment's own updateReceiver, which is how a saved edit is shown here too.
     */
    private void broadcastUpdate() {
        Intent intent = new Intent("BROADCAST_UPDATE_ALL_INSTANCES");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    private void applyColorScheme() {
        batteryView.setColorScheme(ColorSchemeSettings.ColorSchemeHelper.getCachedScheme());
    }

    private BroadcastReceiver colorSchemeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            applyColorScheme();

        }
    };

    /**
     * Opens an options dialog holding a single entry, the reset of the bottom items.
     */
    private OnClickListener customizeMenuListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            OptionsDialogFragment dialog = new OptionsDialogFragment();
            MenuColors.applyMenuColors(dialog);

            List<OptionsDialogFragment.Item> items = new ArrayList<OptionsDialogFragment.Item>(20);
            items.add(new OptionsDialogFragment.Item(R.drawable.customize_menu_restore, R.string.customize_menu_reset_bottom_items, resetListener));
            dialog.addItems(items);

            dialog.show(getFragmentManager(), "tag");
        }
    };

    /**
     * Asks for confirmation before the reset and lists the default shortcuts in the message.
     * Cancel has no listener, so it only closes the dialog.
     */
    private OnClickListener resetListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            new AlertDialog2.Builder(getActivity())
                    .setTitleResource(R.string.reset_dialog_title)
                    .setMessage(describeShortcuts(), true)
                    .setButtonResource(R.string.cancel, null)
                    .setButtonResource(R.string.restore, restoreListener)
                    .create()
                    .show();
        }
    };


    private DialogInterface.OnClickListener restoreListener = (dialog, which) ->
            onRestoreConfirmed(dialog, which);

    /**
     * Outside edit mode it asks the activity to enter customization mode and consumes the press.
     * In edit mode it returns false, so Android may still deliver the normal click when the finger
     * is lifted.
     */
    private OnLongClickListener slotLongClickListener = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (!editing) {
                HomeActivityBase.launchCustomizationMode(getActivity(), false);
            } else {
                return false;
            }
            return true;
        }
    };

    /**
     * In edit mode it records which slot was tapped and opens the unit picker for home shortcuts.
     * Outside edit mode it only shows a hint toast.
     */
    private OnClickListener slotClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (editing) {
                // The slot index is stored in a field because the picker reports its choice later
                // through unitSelectedListener. Only one pending selection can be tracked at a
                // time.
                editSlot = (Integer) v.getTag();

                FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
                SelectUnitFragment selectUnitFragment = SelectUnitFragment.newInstance(Placement.HOME_SHORTCUT);
                selectUnitFragment.setListener(unitSelectedListener);
                selectUnitFragment.show(ft, "edit_unit");
            } else {
                Tools.showToast(R.string.home_hint_hold_to_customize);
            }
        }
    };
    private int editSlot;
    private View centerTexts;
    private View centerConfigureControls;

    /**
     * Replaces the entry only when the choice is a HomeShortcut. It saves and broadcasts in every
     * case, and the broadcast triggers the redraw.
     */
    private SelectUnitFragment.OnUnitSelectedListener unitSelectedListener = new SelectUnitFragment.OnUnitSelectedListener() {
        @Override
        public void onSelected(ListItem scalarItem) {
            if (scalarItem instanceof HomeShortcut) {
                shortcuts.set(editSlot, ((HomeShortcut) scalarItem));
            }
            saveShortcuts();
            broadcastUpdate();
        }

    };

    /**
     * Reacts to the update broadcast by reading the list from storage again, so instances edited
     * elsewhere stay in step.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadShortcuts();
        }
    };
    private TextView standbyTime;
    private LinearLayout shortcutLine1Left;
    private LinearLayout shortcutLine1Right;
    private LinearLayout shortcutLine2Left;
    private LinearLayout shortcutLine2Right;

    private View buffer1;
    private View buffer2;

    /**
     * Loading runs before refreshing so the redraw uses the freshly stored list.
     */
    private void reloadShortcuts() {
        loadShortcuts();
        refreshShortcuts();
    }

    /**
     * Supports two layouts. If either line container is missing, the four slots are found by their
     * own ids and the buffers stay null. Otherwise each line holds a left and right slot plus a
     * buffer.
     */
    private void bindViews(View container) {
        batteryView = (BatteryView) container.findViewById(R.id.mBatteryView);

        centerTexts = container.findViewById(R.id.mCenterTexts);
        centerConfigureControls = container.findViewById(R.id.mCenterConfigureControls);
        phoneInfo = (TextView) container.findViewById(R.id.mPhoneInfo);
        timeCurrentUsage = (TextView) container.findViewById(R.id.mTimeCurrentUsage);
        standbyTime = (TextView) container.findViewById(R.id.mStandbyTime);

        customizeMenuButton = (ImageButton) container.findViewById(R.id.mCustomizeMenuButton);

        LinearLayout shortcutsLine1 = (LinearLayout) container.findViewById(R.id.mShortcutsLine1);
        LinearLayout shortcutsLine2 = (LinearLayout) container.findViewById(R.id.mShortcutsLine2);

        if (shortcutsLine1 == null || shortcutsLine2 == null) {
            // layout with four separate items
            shortcutLine1Left = (LinearLayout) container.findViewById(R.id.mShortcutsItem1);
            shortcutLine1Right = (LinearLayout) container.findViewById(R.id.mShortcutsItem2);
            shortcutLine2Left = (LinearLayout) container.findViewById(R.id.mShortcutsItem3);
            shortcutLine2Right = (LinearLayout) container.findViewById(R.id.mShortcutsItem4);

        } else {
            // layout with two lines of two slots
            shortcutLine1Left = (LinearLayout) shortcutsLine1.findViewById(R.id.mSlotLeft);
            shortcutLine1Right = (LinearLayout) shortcutsLine1.findViewById(R.id.mSlotRight);
            shortcutLine2Left = (LinearLayout) shortcutsLine2.findViewById(R.id.mSlotLeft);
            shortcutLine2Right = (LinearLayout) shortcutsLine2.findViewById(R.id.mSlotRight);

            buffer1 = shortcutsLine1.findViewById(R.id.mBuffer);
            buffer2 = shortcutsLine2.findViewById(R.id.mBuffer);

        }

    }


    private String describeShortcuts() {
        List<HomeShortcut> list = HomeShortcuts.getDefaultShortcuts(getActivity());
        // reverse the list, then swap each pair of neighbours
        Collections.reverse(list);
        for (int i = 0; i < list.size() / 2; i++) {
            Collections.swap(list, i * 2, i * 2 + 1);
        }
        StringBuilder result = new StringBuilder();
        for (HomeShortcut item : list) {
            result.append(" - " + item.getShortTitle() + "\n");
        }
        return result.toString();
    }

    private void onRestoreConfirmed(DialogInterface dialog, int which) {
        loadDefaultShortcuts();
        saveShortcuts();
        broadcastUpdate();
    }


    /**
     * Returns an opaque color with full brightness and half the saturation, keeping the hue. Pure
     * red, for example, becomes roughly (255, 127, 127). Any alpha in the input is dropped.
     */
    private int dimColor(int baseColor) {
        float[] hsv = new float[3];
        Color.colorToHSV(baseColor, hsv);

        hsv[2] = 1.0f; // full brightness
        hsv[1] = hsv[1] / 2; // halve saturation

        return Color.HSVToColor(hsv);

    }


    /**
     * Replaces the whole list with the defaults and stores it right away.
     */
    private void loadDefaultShortcuts() {
        shortcuts = HomeShortcuts.getDefaultShortcuts(getActivity());
        saveShortcuts();
    }

    /**
     * Fills only null entries, and each one gets the default at the same index. The loop stops at
     * the shorter of the two lists. The list is saved even when nothing changed.
     */
    private void fillMissingShortcuts() {
        List<HomeShortcut> defaultList = HomeShortcuts.getDefaultShortcuts(getActivity());

        for (int i = 0; i < shortcuts.size() && i < defaultList.size(); i++) {
            if (shortcuts.get(i) == null) {
                shortcuts.set(i, defaultList.get(i));
            }
        }

        saveShortcuts();
    }

    private void loadShortcuts() {
        shortcuts = HomeShortcuts.loadShortcuts(getActivity());

        // A missing list, or one without exactly four entries, is thrown away for the defaults. A
        // four-entry list keeps its choices and only has its gaps filled.
        if (shortcuts == null || shortcuts.size() != 4) {
            loadDefaultShortcuts();
        } else {
            fillMissingShortcuts();
        }
    }

    /**
     * Caches the status first so later refreshes can reuse it. Left slots use the user's number
     * style and right slots always use short numbers.
     */
    private void updateShortcuts(BatteryInfo info) {
        lastBatteryStatus = info;

        final HomeRowBinder.RowTextFormat leftTextFormat = getNumberStyle();
        final HomeRowBinder.RowTextFormat rightTextFormat = HomeRowBinder.RowTextFormat.SHORT_NUMBERS;

        // The size checks guard against a list shorter than four, so a short list simply leaves
        // the later rows untouched.
        if (shortcuts.size() > 0) {
            bindShortcut(0, info, leftTextFormat, shortcutLine2Left);
        }
        if (shortcuts.size() > 1) {
            bindShortcut(1, info, rightTextFormat, shortcutLine2Right);
        }
        if (shortcuts.size() > 2) {
            bindShortcut(2, info, leftTextFormat, shortcutLine1Left);
        }
        if (shortcuts.size() > 3) {
            bindShortcut(3, info, rightTextFormat, shortcutLine1Right);
        }

        // buffers exist only in the two-line layout
        if (buffer1 != null && buffer2 != null) {
            buffer2.setVisibility(editing ? View.VISIBLE : View.GONE);
            buffer1.setVisibility(editing ? View.VISIBLE : View.GONE);
        }
    }

    private void bindShortcut(int slot, BatteryInfo info, HomeRowBinder.RowTextFormat format, LinearLayout row) {
        // A null entry is skipped, so that row keeps whatever it showed before.
        if (shortcuts.get(slot) != null) {
            HomeRowBinder.bindRow(
                    shortcuts.get(slot),
                    editing,
                    info,
                    format,
                    row);
        }
    }

    private List<HomeShortcut> shortcuts;

    private void saveShortcuts() {
        HomeShortcuts.saveShortcuts(getActivity(), shortcuts);
    }

    private void updateBattery(BatteryInfo batteryInfo) {
        batteryView.setValue(batteryInfo.getLevel());
        batteryView.setDevicePlugged(batteryInfo.getPluggedType());
        batteryView.setBatteryStatus(batteryInfo.getStatus());
    }

    /**
     * Builds the text "title: time". Only the time part is colored, bold and enlarged, and it is
     * found by the first index of the time string in the combined text. For example, title X and
     * time T give "X: T" with the spans starting at index 3.
     */
    private void setTimeText(TextView textView, int unitId, Context context, BatteryInfo info) {
        String title = BatteryUnitItem.getUnitTitle(unitId, context, info);
        long time = EstimateCalculator.estimate(context, unitId, info);

        String timeString;
        int timeColor; // color of the time text

        // Below one minute, unit 24 shows a fully charged or fully discharged message instead of a
        // duration. The message depends on whether the plugged type is 0. Its color is the
        // scheme's color for the current level, dimmed. For example, an estimate of 45000 ms takes
        // this branch.
        if (unitId == 24 && time < 60 * 1000) {
            timeString = context.getResources().getString(info.getPluggedType() == 0
                    ? R.string.fully_discharged
                    : R.string.fully_charged);
            timeColor = dimColor(ColorSchemeSettings.ColorSchemeHelper.getCachedScheme().getColor(info.getLevel()));
        } else {
            timeString = TimeFormat.formatDuration(time);
            timeColor = getResources().getColor(R.color.home_text_color_time);
        }

        ForegroundColorSpan colorSpan = new ForegroundColorSpan(timeColor);

        StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);

        AbsoluteSizeSpan largeTextSpan = new AbsoluteSizeSpan(
                context.getResources().getDimensionPixelSize(R.dimen.Home_BottomTime_TextSize));


        String bottomText = Tools.concat(title, ":", " ", timeString);
        int start = bottomText.indexOf(timeString);

        SpannableString spannableString = new SpannableString(bottomText);

        // making time colored and bold
        spannableString.setSpan(colorSpan, start, start + timeString.length(), 0);
        spannableString.setSpan(boldSpan, start, start + timeString.length(), 0);

        spannableString.setSpan(largeTextSpan, start, start + timeString.length(), 0);

        textView.setText(spannableString);
    }

    private void updateTimes(BatteryInfo batteryInfo) {
        setTimeText(timeCurrentUsage, 24, getActivity(), batteryInfo);
        setTimeText(standbyTime, 1, getActivity(), batteryInfo);
    }

    /**
     * INVISIBLE, rather than GONE, keeps the center texts' space so the layout does not shift when
     * edit mode is toggled. The final refresh rebinds the rows with the new flag, but does nothing
     * before the first battery event.
     */
    private void setEditMode(boolean editing) {
        this.editing = editing;

        batteryView.setAlpha(editing ? 0.05f : 1);
        centerTexts.setVisibility(editing ? View.INVISIBLE : View.VISIBLE);

        centerConfigureControls.setVisibility(editing ? View.VISIBLE : View.INVISIBLE);
        customizeMenuButton.setVisibility(editing ? View.VISIBLE : View.INVISIBLE);

        refreshShortcuts();
    }

    public HomeFragment() {
        super();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with onStop, so battery events arrive only while the fragment is started.
        BaseBatteryApp.registerListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        BaseBatteryApp.unregisterListener(this);
    }

    /**
     * Safe to call before the view exists, because a null battery view is skipped.
     */
    public void releaseBatteryView() {
        if (batteryView != null) {
            batteryView.resetStartTime();
        }
    }

	@SuppressLint("InlinedApi")
	@Subscribe public void onEvent(BatteryInfo batteryInfo) {
        updateBattery(batteryInfo);
        updateTimes(batteryInfo);
        // Shortcuts are updated last, and this also refreshes the cached status that later edits
        // redraw from.
        updateShortcuts(batteryInfo);
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.home_fragment_1, container, false);
        bindViews(rootView);

        batteryView.setBubbles(true);

        // Assumes the host is a HomeActivityBase. The starting edit state comes from it, and
        // setEditMode must run after bindViews because it touches the bound views.
        HomeActivityBase activity = (HomeActivityBase) getActivity();
        setEditMode(activity.isCustomizationMode());

        setupListeners();


        applyColorScheme();

        // register receivers
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(colorSchemeReceiver,
                new IntentFilter("color_scheme_changed"));

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateReceiver,
                new IntentFilter("BROADCAST_UPDATE_ALL_INSTANCES"));


        // The first load happens after the receivers exist. The rows stay empty until the first
        // battery event, because there is no cached status yet.
        reloadShortcuts();

        String manufacturer = DeviceInfo.getManufacturer();
        String model;

        // For this one manufacturer the label is the build product name with the model in
        // parentheses.
        if ("amazon".equalsIgnoreCase(manufacturer)) {
            model = Build.PRODUCT + " (" + DeviceInfo.getModel() + ")";
        } else {
            model = DeviceInfo.getModel();
        }

        // remove manufacturer name from the model name (if any)
        if (manufacturer == null)
            manufacturer = "";

        if (model == null)
            model = "";

        // Strips a leading manufacturer name only when a space or underscore follows it. The
        // length test keeps at least one character after that separator. For example, manufacturer
        // "acme" and model "acme X1" give "X1", and after capitalization the label reads "Acme
        // X1".
        if ((model.length() >= manufacturer.length() + 2) &&
                (manufacturer.equalsIgnoreCase(model.substring(0, manufacturer.length())))) {
            char c = model.charAt(manufacturer.length());
            if (c == ' ' || c == '_') {
                model = model.substring(manufacturer.length() + 1); // +1 for the separator
            }
        }

        // capitalize first letters

        if (manufacturer.length() > 0)
            manufacturer = manufacturer.substring(0, 1).toUpperCase(Locale.US) + manufacturer.substring(1);

        if (model.length() > 0)
            model = model.substring(0, 1).toUpperCase(Locale.US) + model.substring(1);

        // One specific model code from this manufacturer is replaced with a fixed display name.
        if (manufacturer.equalsIgnoreCase("asus")) {
            if (model.equals("K00C")) {
                model = "Transformer Pad TF701T";
            }
        }

        String phoneInfoText = String.format("%s %s", manufacturer, model);
        phoneInfo.setText(phoneInfoText);

        boolean isProVsFree = Flags.isEnabled();
        // After 5.5 seconds the handler paints the backgrounds of both time views red.
        if (isProVsFree || DebugHelper.isTestRelease()) {
            highlightHandler.sendEmptyMessageDelayed(0, 5500);
            DebugHelper.showDebugNotice(getActivity());
        }

        // On large tablet screens in the free version, the standby time line is hidden.
        if (Tools.isTablet() && Tools.hasLargeScreen() && AppBase.getInstance().isFreeVersion()) {
            standbyTime.setVisibility(View.GONE);
            standbyTime.setVisibility(View.GONE);
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        if (batteryView != null) {
            // Stops the battery animation before the fragment is torn down.
            batteryView.stopAnimation();
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(colorSchemeReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateReceiver);
    }

    /**
     * Holds the fragment only through a weak reference, so a delayed message does not keep a
     * destroyed fragment alive. If the fragment has been collected, the message is ignored.
     */
    private static class HighlightHandler extends Handler {
        private final WeakReference<HomeFragment> fragmentRef;

        HighlightHandler(HomeFragment fragment) {
            super();
            fragmentRef = new WeakReference<HomeFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            HomeFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            fragment.timeCurrentUsage.setBackgroundColor(Color.RED);
            fragment.standbyTime.setBackgroundColor(Color.RED);
        }
    }
}
