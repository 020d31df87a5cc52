/*
 * Settings dialog for the battery notification. It covers whether the level icon is shown, which
 * icon design is used (a grid of 4 rows by 2 columns), whether extra items are shown, and a list
 * of up to four such items. Every edit is pushed live to NotificationServiceManager.applySettings
 * as a preview. Closing with OK saves to Settings, and cancelling reloads the items from Settings.
 * Either way the preview is then hidden and the service is started or stopped. The items live in a
 * NotificationItemAdapter, whose DataSetObserver redraws the rows and republishes the settings on
 * each change.
 */
package ch.garmevio.battery.core.notifications;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.battery.items.ItemListBuilder;
import app.battery.items.ListItem;
import app.battery.items.WidgetItem;
import app.ui.ColoredTextBuilder;
import app.dialog.ConfirmPreference;

import ch.garmevio.battery.core.settings.Settings;
import ch.garmevio.battery.core.widget_configure.SelectUnitFragment;
import ch.garmevio.common.tools.Tools;

import com.bergamot.celltool.R;

import java.util.ArrayList;
import java.util.List;

public class NotificationsDialogPreference extends ConfirmPreference {

    private CheckBox showIconCheck;
    private CheckBox showMoreCheck;
    private LinearLayout iconDesignContainer;
    private TextView emptyListText;
    private LinearLayout moreInfoList;
    private ImageButton addButton;

    /**
     * Icon grid position, saved as the icon design (row 1..4) and the icon variant (column 1..2).
     */
    private int selectedRow;
    private int selectedColumn;
    private NotificationItemAdapter itemAdapter;
    /**
     * Position the unit picker writes to: the item count when appending, or an existing index when
     * replacing an item.
     */
    private int editIndex;
    private TextView limitationText;

    /**
     * Icon view ids encode their grid cell as row*10+col, so id 32 means row 3, column 2. Touches
     * are ignored while the icon checkbox is off; returning false then lets the event pass on.
     */
    private View.OnTouchListener iconTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (showIconCheck.isChecked()) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        selectedRow = view.getId() / 10;
                        selectedColumn = view.getId() % 10;
                        updateIconDesign();
                        publishSettings();
                        return true;
                }
            }
            return false;
        }
    };

    private CompoundButton.OnCheckedChangeListener showIconChangeListener = (buttonView, isChecked) -> {
        onShowIconChanged(buttonView, isChecked);
    };

    private CompoundButton.OnCheckedChangeListener showMoreChangeListener = (buttonView, isChecked) -> {
        onShowMoreChanged(buttonView, isChecked);
    };

    private View.OnClickListener limitationClickListener = view -> {
        openNotificationSettings(view);
    };

    /**
     * Fires on every adapter change while notify-on-change is enabled, keeping the row views and
     * the live preview in step with the list.
     */
    private DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            refreshMoreInfoList();
            publishSettings();
        }
    };

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Row views carry their index as a tag. The add button has no tag, so it falls back to
            // the item count, which means append.
            final int i = view.getTag() != null ? (int) view.getTag() : itemAdapter.getCount();

            // Delete and promote change the adapter, whose observer then redraws and republishes.
            // The text and add views open the picker for index i instead.
            switch (view.getId()) {
                case R.id.mDelete:
                    removeItem(i);
                    break;
                case R.id.mPromote:
                    promoteItem(i);
                    break;
                case R.id.mText:
                case R.id.mAddButton:
                    showUnitPicker(i);
                    return;
            }
        }
    };

    private SelectUnitFragment.OnUnitSelectedListener unitSelectedListener = new SelectUnitFragment.OnUnitSelectedListener() {
        @Override
        public void onSelected(ListItem unit) {
            if (unit instanceof WidgetItem) {
                insertItem((WidgetItem) unit);
            }
        }
    };

    public NotificationsDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAdapter();
    }

    public NotificationsDialogPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAdapter();
    }

    /**
     * clear and addAll each notify the observer. Before the dialog view exists, refresh and
     * publish return early because moreInfoList is still null.
     */
    private void reloadItems() {
        List<WidgetItem> items = Settings.getNotificationUnits(getContext());
        itemAdapter.clear();
        itemAdapter.addAll(items);
    }

    /**
     * Moves an item up one place. For example, i = 2 is removed and reinserted at 1, while i = 0
     * stays where it is. Notifications are paused so the remove and insert reach the observer as a
     * single change.
     */
    private void promoteItem(int i) {
        itemAdapter.setNotifyOnChange(false);
        if (i > 0) {
            WidgetItem unit = removeItem(i);
            itemAdapter.insert(unit, i - 1);
        }
        itemAdapter.setNotifyOnChange(true);
        itemAdapter.notifyDataSetChanged();
    }

    /**
     * When editIndex is inside the list the item there is replaced; when it equals the count the
     * new item is appended. A clone is inserted rather than the picker's own instance.
     */
    private void insertItem(WidgetItem unit) {
        itemAdapter.setNotifyOnChange(false);

        if (editIndex < itemAdapter.getCount()) {
            removeItem(editIndex);
        }

        itemAdapter.insert(unit.clone(), editIndex);
        itemAdapter.setNotifyOnChange(true);
        itemAdapter.notifyDataSetChanged();
    }

    /**
     * Dims the item controls to 40% alpha and disables them while the extra items option is off.
     */
    private void setControlsEnabled(boolean enabled) {
        emptyListText.setAlpha(enabled ? 1.0f : 0.4f);

        itemAdapter.setItemsEnabled(enabled);

        moreInfoList.setAlpha(enabled ? 1.0f : 0.4f);
        addButton.setEnabled(enabled);
        addButton.setAlpha(enabled ? 1.0f : 0.4f);
    }

    /**
     * The selected cell gets the checkbox highlight colour, and every other cell is transparent.
     * With the icon off, that colour is turned grey by weighted luminance; for example, red (255,
     * 0, 0) gives 0.299 × 255 ≈ 76, so the grey is (76, 76, 76).
     */
    private void updateIconDesign() {

        int color;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            color = showIconCheck.isChecked() ? Color.GREEN : Color.LTGRAY;
        } else {
            color = showIconCheck.getHighlightColor();
            if (!showIconCheck.isChecked()) {
                int alpha = Color.alpha(color);
                int red = Color.red(color);
                int green = Color.green(color);
                int blue = Color.blue(color);
                int lum = (int) (0.299 * red + 0.587 * green + 0.114 * blue);
                color = Color.argb(alpha, lum, lum, lum);
            }
        }


        for (int i = 1; i <= 4; ++i) {
            for (int j = 1; j <= 2; ++j) {
                ImageView iv = iconDesignContainer.findViewById(i * 10 + j);
                iv.setBackgroundColor((i == selectedRow && j == selectedColumn) ? color : Color.TRANSPARENT);
            }
        }
        iconDesignContainer.setAlpha(showIconCheck.isChecked() ? 1.0f : 0.4f);
    }

    /**
     * Returns early until bindViews has run. After that it builds NotificationSettings from the
     * current controls and adapter items for the live preview.
     */
    private void publishSettings() {
        if (moreInfoList == null)
            return;
        NotificationServiceManager.applySettings(new NotificationSettings(showIconCheck.isChecked(), showMoreCheck.isChecked(), selectedRow, selectedColumn, itemAdapter));
    }

    /**
     * Reuses existing row views by position, sets their listeners and index tags, and appends a
     * new view only when none exists at that position. Surplus rows are then trimmed; for example,
     * 3 items and 5 children drop the last two. The add button hides once 4 rows exist.
     */
    private void refreshMoreInfoList() {
        if (moreInfoList == null)
            return;

        emptyListText.setVisibility(itemAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);

        for (int i = 0; i < itemAdapter.getCount(); ++i) {
            View child = i < moreInfoList.getChildCount() ? moreInfoList.getChildAt(i) : null;
            View view = itemAdapter.getView(i, child, moreInfoList);

            view.findViewById(R.id.mText).setOnClickListener(itemClickListener);
            view.findViewById(R.id.mPromote).setOnClickListener(itemClickListener);
            view.findViewById(R.id.mDelete).setOnClickListener(itemClickListener);

            view.findViewById(R.id.mText).setTag(i);
            view.findViewById(R.id.mPromote).setTag(i);
            view.findViewById(R.id.mDelete).setTag(i);

            if (child == null) {
                moreInfoList.addView(view);
            }
        }

        while (moreInfoList.getChildCount() > itemAdapter.getCount()) {
            moreInfoList.removeViewAt(moreInfoList.getChildCount() - 1);
        }

        addButton.setVisibility(moreInfoList.getChildCount() < 4 ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds 4 vertical columns of 2 icons each, previewed at level 50. Each view id is
     * row*10+col, which is the encoding that updateIconDesign and iconTouchListener read back.
     */
    private void buildIconDesigner() {
        for (int row = 1; row <= 4; ++row) {
            LinearLayout verticalLayout = new LinearLayout(getContext());
            verticalLayout.setOrientation(LinearLayout.VERTICAL);
            verticalLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            for (int col = 1; col <= 2; ++col) {
                ImageView imageView = new ImageView(getContext());
                imageView.setImageResource(NotificationSettings.getIconId(getContext(), 50, row, col));

                int margin = (int) Tools.dpToPx(15);
                imageView.setPadding(margin, margin, margin, margin);

                imageView.setId(row * 10 + col);
                imageView.setOnTouchListener(iconTouchListener);

                verticalLayout.addView(imageView);
            }

            iconDesignContainer.addView(verticalLayout);
        }
    }

    /**
     * Removes the item by object; with notify-on-change enabled this also triggers the observer.
     */
    private WidgetItem removeItem(int i) {
        WidgetItem widgetItem = itemAdapter.getItem(i);
        itemAdapter.remove(widgetItem);
        return widgetItem;
    }

    /**
     * Casts the context to Activity to show the picker fragment. The chosen unit comes back
     * through unitSelectedListener into insertItem at editIndex.
     */
    private void showUnitPicker(int i) {
        editIndex = i;
        FragmentManager fm = ((Activity) getContext()).getFragmentManager();
        FragmentTransaction fragTran = fm.beginTransaction();
        SelectUnitFragment selectUnitFragment = SelectUnitFragment.newInstance(ItemListBuilder.Placement.NOTIFICATION);
        selectUnitFragment.setListener(unitSelectedListener);
        selectUnitFragment.show(fragTran, "edit_unit");
    }


    private void bindViews(View rootView) {
        showIconCheck = rootView.findViewById(R.id.mShowIconOn);
        showMoreCheck = rootView.findViewById(R.id.mShowMoreOn);

        iconDesignContainer = rootView.findViewById(R.id.mIconDesignSelector);
        emptyListText = rootView.findViewById(R.id.mEmptyList);
        moreInfoList = rootView.findViewById(R.id.mMoreInfoListEditor);
        addButton = rootView.findViewById(R.id.mAddButton);
        limitationText = rootView.findViewById(R.id.limitation_text);
    }

    /**
     * Created in the constructor, so getSummary can list the saved items before the dialog is ever
     * opened.
     */
    private void initAdapter() {
        itemAdapter = new NotificationItemAdapter(getContext());
        itemAdapter.setNotifyOnChange(true);
        itemAdapter.registerDataSetObserver(dataObserver);
        reloadItems();
    }

    private void onShowIconChanged(CompoundButton check, boolean isChecked) {
        publishSettings();
        updateIconDesign();
    }

    private void onShowMoreChanged(CompoundButton check, boolean isChecked) {
        setControlsEnabled(isChecked);
        publishSettings();
    }

    /**
     * Opens the system notification settings for this app on API 26 and later, adding
     * FLAG_ACTIVITY_NEW_TASK only above API 26; on older versions nothing happens.
     */
    private void openNotificationSettings(View view) {

        if (getContext() == null) {
            return;
        }

        final String PACKAGE_NAME = getContext().getPackageName();

        Intent intent = new Intent();

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            intent.setAction(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);

            intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, PACKAGE_NAME);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);

        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            intent.setAction(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);

            intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, PACKAGE_NAME);
            getContext().startActivity(intent);
        }
    }

    /**
     * Lists the items only when the extra items option is saved as on and the adapter is
     * non-empty. Otherwise it shows a crossed-out "more information" line.
     */
    @Override
    public CharSequence getSummary() {
        boolean showIcon = Settings.isNotificationIconOn(getContext());
        boolean showMore = Settings.isNotificationMoreOn(getContext()) && itemAdapter.getCount() > 0;

        ColoredTextBuilder sb = new ColoredTextBuilder();

        sb.append(getContext().getString(R.string.charge_level), showIcon ? ColoredTextBuilder.BulletType.GREEN_CHECK : ColoredTextBuilder.BulletType.RED_CROSS_DISABLED_TEXT);

        if (showMore) {
            for (int i = 0; i < itemAdapter.getCount(); ++i) {
                sb.appendNewLine();
                sb.append(itemAdapter.getItem(i).getTitle(), ColoredTextBuilder.BulletType.WHITE_BULLET_OFFSET);
            }
        } else {
            sb.appendNewLine();
            sb.append(getContext().getString(R.string.settings_notification_more_information), ColoredTextBuilder.BulletType.RED_CROSS_DISABLED_TEXT);
        }

        return sb.build();
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        TextView summary = view.findViewById(android.R.id.summary);
        // Five lines fit the level line plus up to four item lines.
        summary.setMaxLines(5);
    }

    @Override
    protected View onCreateDialogView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View root = inflater.inflate(R.layout.notifications_dialog_preference, null);

        bindViews(root);

        //Icon
        showIconCheck.setChecked(Settings.isNotificationIconOn(getContext()));
        // Listeners are attached only after the saved state is applied, so loading the dialog does
        // not publish a preview.
        showIconCheck.setOnCheckedChangeListener(showIconChangeListener);
        selectedRow = Settings.getNotificationIconDesign(getContext());
        selectedColumn = Settings.getNotificationIconVariant(getContext());
        buildIconDesigner();
        updateIconDesign();

        //Items
        showMoreCheck.setChecked(Settings.isNotificationMoreOn(getContext()));
        showMoreCheck.setOnCheckedChangeListener(showMoreChangeListener);
        addButton.setOnClickListener(itemClickListener);
        // Calling the listener by hand applies the enabled state of the item controls and
        // publishes the current settings once.
        showMoreChangeListener.onCheckedChanged(showMoreCheck, showMoreCheck.isChecked());
        refreshMoreInfoList();

        // Adds 10 dp of left padding to both checkboxes. For example, at density 2, 10 × 2 + 0.5 =
        // 20.5 truncates to 20 px.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            float scale = getContext().getResources().getDisplayMetrics().density;
            showIconCheck.setPadding(
                    showIconCheck.getPaddingLeft() + (int) (10.0f * scale + 0.5f),
                    showIconCheck.getPaddingTop(),
                    showIconCheck.getPaddingRight(),
                    showIconCheck.getPaddingBottom());

            showMoreCheck.setPadding(
                    showMoreCheck.getPaddingLeft() + (int) (10.0f * scale + 0.5f),
                    showMoreCheck.getPaddingTop(),
                    showMoreCheck.getPaddingRight(),
                    showMoreCheck.getPaddingBottom());
        }

        // On API 26 and later the icon is forced on and its checkbox locked, and the limitation
        // text links to the system settings. Because the listener is already attached, forcing the
        // box on from off publishes the settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            limitationText.setVisibility(View.VISIBLE);
            limitationText.setOnClickListener(limitationClickListener);

            showIconCheck.setChecked(true);
            showIconCheck.setEnabled(false);
        } else {
            limitationText.setVisibility(View.GONE);
        }

        return root;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // Saves the flags and the icon position, then stores clones of the adapter items in a new
        // list.
        if (positiveResult) {
            Settings.setNotificationIconOn(getContext(), showIconCheck.isChecked());
            Settings.setNotificationMoreOn(getContext(), showMoreCheck.isChecked());

            Settings.setNotificationIconDesign(getContext(), selectedRow);
            Settings.setNotificationIconVariant(getContext(), selectedColumn);

            List<WidgetItem> items = new ArrayList<>(4);
            for (int i = 0; i < itemAdapter.getCount(); ++i) {
                WidgetItem item = itemAdapter.getItem(i).clone();
                items.add(item);
            }

            Settings.setNotificationUnits(getContext(), items);
        } else {
            // Cancelling restores the saved items; the observer then refreshes the rows and
            // republishes.
            reloadItems();
        }
        // Whichever button closed the dialog, the service is stopped only when both saved options
        // are off, and started otherwise.
        NotificationServiceManager.hidePreview();
        if (!Settings.isNotificationIconOn(getContext()) && !Settings.isNotificationMoreOn(getContext())) {
            NotificationServiceManager.stopService();
        } else {
            NotificationServiceManager.startService();
        }
        // Notifying listeners lets the preference redraw its summary from the updated state.
        notifyChanged();
    }
}
