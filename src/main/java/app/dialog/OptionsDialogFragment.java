/*
 * A dialog fragment that shows a vertical menu built from Item objects: plain items with an icon
 * and text, check box items, section headers with nested children, and separator lines. Callers
 * add items and colours before showing it. onCreateDialog inflates the layout and walks the item
 * list recursively, flattening sections into one list. Clicks on enabled plain items run the
 * item's listener and then dismiss the dialog unless that is turned off. The fragment is retained,
 * so the items survive a configuration change.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.base.AboutIds;
import app.base.AboutListIds;
import app.base.DialogThemes;
import app.base.application.AppBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OptionsDialogFragment extends DialogFragment {

    /**
     * Checked in the shared click listener after the item's own listener has run.
     */
    private boolean dismissOnClick = true;
    private List<Item> items = new ArrayList<Item>(10);
    /**
     * Colours default to 0 and are read only when the content view is built, so the setters must
     * be called before the dialog is created.
     */
    private int backgroundColor;
    private int sectionTextColor;
    private int separatorColor;
    private int itemTextColor;

    /**
     * Shared by every enabled plain item. The item's own listener travels in the view tag and is
     * invoked with a null view, so item listeners must not rely on their argument.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ((View.OnClickListener) view.getTag()).onClick(null);
            if (dismissOnClick) {
                dismiss();
            }
        }
    };

    /**
     * Adds views to parent in list order. Hidden items are skipped, and a hidden section also
     * skips all its children. A section adds a header, then recurses into its children on the same
     * parent, so nesting produces a flat list: for example, [A, Section(B, C), D] yields A,
     * header, B, C, D.
     */
    private void inflateItems(LayoutInflater inflater, LinearLayout parent, List<Item> items) {
        for (Item item : items) {
            if (!item.visible) {
                continue;
            }
            if (item instanceof SeparatorItem) {
                View line = inflater.inflate(AboutListIds.separatorItem, parent, false);
                line.setBackgroundColor(separatorColor);
                parent.addView(line);
                continue;
            }
            if (item instanceof SectionItem) {
                View sectionView = inflater.inflate(AboutListIds.sectionItem, parent, false);
                ((TextView) sectionView.findViewById(AboutIds.itemText)).setText(item.title);
                ((TextView) sectionView.findViewById(AboutIds.itemText)).setTextColor(sectionTextColor);
                parent.addView(sectionView);
                inflateItems(inflater, parent, ((SectionItem) item).children);
                continue;
            }
            // Check box items show their stored checked state; when an item is disabled no
            // listener is attached, so toggling it is not reported.
            if (item instanceof CheckBoxItem) {
                LinearLayout layout = (LinearLayout) inflater.inflate(AboutListIds.checkBoxItem, null);
                ((CheckBox) layout.findViewById(AboutIds.itemCheckBox)).setText(item.title);
                ((CheckBox) layout.findViewById(AboutIds.itemCheckBox))
                        .setChecked(((CheckBoxItem) item).checked);
                if (item.enabled) {
                    ((CheckBox) layout.findViewById(AboutIds.itemCheckBox))
                            .setOnCheckedChangeListener(((CheckBoxItem) item).checkedListener);
                }
                parent.addView(layout);
            } else {
                LinearLayout layout = (LinearLayout) inflater.inflate(AboutListIds.optionItem, null);
                // Enabled items get the tag and the shared listener; disabled ones get no click
                // handling and are faded to 20% opacity.
                if (item.enabled) {
                    layout.setTag(item.clickListener);
                    layout.setOnClickListener(itemClickListener);
                } else {
                    layout.findViewById(AboutIds.itemIcon).setEnabled(false);
                    layout.findViewById(AboutIds.itemText).setEnabled(false);
                    layout.setAlpha(0.2f);
                }
                ((ImageView) layout.findViewById(AboutIds.itemIcon)).setImageResource(item.iconRes);
                ((TextView) layout.findViewById(AboutIds.itemText)).setText(item.title);
                ((TextView) layout.findViewById(AboutIds.itemText)).setTextColor(itemTextColor);

                parent.addView(layout);
            }
        }
    }

    /**
     * Uses the activity's inflater, so the fragment must be attached to an activity.
     */
    private View createContentView() {
        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View root = inflater.inflate(AboutListIds.optionsDialog, null);
        LinearLayout list = root.findViewById(AboutIds.itemList);
        list.setBackgroundColor(backgroundColor);

        inflateItems(inflater, list, items);
        return root;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Retaining the instance keeps the item list and colours, which live only in fields,
        // across activity recreation.
        setRetainInstance(true);

        Dialog result = new Dialog(getActivity(), DialogThemes.optionsDialogTheme);

        result.setContentView(createContentView());
        result.setCanceledOnTouchOutside(true);

        return result;
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        // keep a retained dialog from being dismissed together with the view
        if ((dialog != null) && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    /**
     * Set background color of a view with items list
     */
    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    /**
     * Dismiss a dialog on click
     */
    public void setDismissOnClick(boolean dismissOnClick) {
        this.dismissOnClick = dismissOnClick;
    }

    /**
     * Set text color of a section item
     */
    public void setSectionTextColor(int textColor) {
        this.sectionTextColor = textColor;
    }

    /**
     * Add dialog items to show
     */
    public void addItems(List<Item> items) {
        // Appends, so repeated calls accumulate; items added after the content view is built do
        // not appear in it.
        this.items.addAll(items);
    }

    /**
     * Set color of a separator item, @see {@link SeparatorItem}
     */
    public void setSeparatorColor(int separatorColor) {
        this.separatorColor = separatorColor;
    }

    /**
     * Set text color of regular items
     */
    public void setItemTextColor(int itemTextColor) {
        this.itemTextColor = itemTextColor;
    }

    /**
     * The constructor leaves the title null; the checked state and listener are private fields
     * read by inflateItems.
     */
    public static class CheckBoxItem extends Item {

        private CompoundButton.OnCheckedChangeListener checkedListener;
        private boolean checked;

        protected CheckBoxItem() {
            super(null);
        }
    }

    /**
     * Only its visibility matters; it renders as a line in the separator colour.
     */
    public static class SeparatorItem extends Item {

        public SeparatorItem() {
            super(null);
        }
    }

    public static class SectionItem extends Item {

        /**
         * Never null: either a copy of the given array or an empty list when the array is null.
         */
        private List<Item> children;

        public SectionItem(String title, Item[] children) {
            super(title);
            if (children != null) {
                this.children = new ArrayList<Item>(Arrays.asList(children));
            } else {
                this.children = new ArrayList<Item>(10);
            }
        }

        /**
         * Resolves the title through the application singleton, so AppBase must be initialised
         * first.
         */
        public SectionItem(int titleRes, Item[] children) {
            this(AppBase.getInstance().getString(titleRes), children);
        }
    }

    /**
     * Base and plain option type. The one-argument constructor leaves iconRes at 0 and sets no
     * listener; the header-like subclasses use it.
     */
    public static class Item {

        private String title;
        private View.OnClickListener clickListener;
        private int iconRes;
        private boolean visible;
        /**
         * Package-private unlike the other fields; for plain items it decides between a click
         * handler and the faded look.
         */
        boolean enabled;

        public Item(String title) {
            this.title = title;
            visible = true;
            enabled = true;
        }

        public Item(int iconRes, String title, View.OnClickListener clickListener,
                boolean visible, boolean enabled) {
            this.iconRes = iconRes;
            this.title = title;
            this.clickListener = clickListener;
            this.visible = visible;
            this.enabled = enabled;
        }

        public Item(int iconRes, int title, View.OnClickListener clickListener, boolean visible,
                boolean enabled) {
            this(iconRes, AppBase.getInstance().getString(title), clickListener, visible, enabled);
        }

        /**
         * Shorthand for a visible, enabled item.
         */
        public Item(int iconRes, String title, View.OnClickListener clickListener) {
            this(iconRes, title, clickListener, true, true);
        }

        public Item(int iconRes, int title, View.OnClickListener clickListener) {
            this(iconRes, AppBase.getInstance().getString(title), clickListener);
        }
    }
}
