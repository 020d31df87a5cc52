/*
 * Feeds a list with a header row at position 0 followed by one row per MoreAppsItem. toItemIndex
 * shifts every position back by one, so getItem, getView and isEnabled read the adapter's own copy
 * of the items at position - 1, while getCount adds one to the superclass count. Each item row
 * gets its icon by turning the file name into its "-2x" form and looking it up in two parallel
 * arrays of bundled names and resource ids. When no bundled resource matches, the icon is loaded
 * by URL through ImageLoaderManager.
 */
package ch.garmevio.common.aboutbox;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.base.AboutIds;
import app.base.AboutListIds;
import app.base.AboutResIds;
import app.image.ImageLoaderManager;

import java.util.ArrayList;
import java.util.List;

/*
 * List adapter for the about box: a header row followed by one row per item
 */
public class AboutAdapter extends ArrayAdapter<MoreAppsItem> {
    static public class ItemViewHolder {
        public ImageView icon;
        public TextView title;
        public TextView subtitle;
    };

    /**
     * The superclass and the items field both receive data, and getCount uses the superclass count
     * while rows read items, so the two must hold the same number of entries.
     */
    AboutAdapter(Context context, List<MoreAppsItem> data, String appHeaderText) {
        super(context, AboutListIds.list_item, AboutIds.name, data);

        this.context = context;
        this.items = new ArrayList<MoreAppsItem>(data);
        this.itemLayoutRes = AboutListIds.list_item;
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.headerLayoutRes = AboutListIds.list_header;
        this.headerText = appHeaderText;

    }

    // should return 0 if no mapping was found
    private int findIconResId(String iconFileName)
    {
        // Walks the two parallel arrays together and stops at the end of the shorter one, so a
        // name with no id slot is never matched; the first equal name wins.
        for (int i = 0; i < iconFileNames.length && i < iconResIds.length; ++i)
        {
            if (iconFileNames[i].equals(iconFileName))
            {
                return iconResIds[i];
            }
        }
        return 0;
    }

    /**
     * Skips past the header row: position 3 returns items.get(2).
     */
    @Override public MoreAppsItem	getItem(int position) {
        return items.get(toItemIndex(position));
    }

    @Override public int	getCount() {
        return super.getCount() + 1; // +1 for header
    }

    @Override public View	getView(int position, View convertView, ViewGroup parent) {
        // we may return different layout for header and rows
        View view;

        // Both branches inflate a new view on every call and never use convertView.
        if (position == 0) {
            view = inflater.inflate(headerLayoutRes, null);
            TextView title = (TextView) view.findViewById(AboutIds.list_header_title);
            title.setText(headerText);

        } else {
            view = inflater.inflate(itemLayoutRes, null);
            ItemViewHolder holder = new ItemViewHolder();
            holder.icon = (ImageView) view.findViewById(AboutIds.item_icon);
            holder.title = (TextView) view.findViewById(AboutIds.name);
            holder.subtitle = (TextView) view.findViewById(AboutIds.item_subtitle);
            view.setTag(holder);

            String iconFileName = items.get( toItemIndex(position) ).iconFileName;
            // A name that already contains "-2x" stays as it is; any other name gets "-2x" before
            // ".png", e.g. "icon-battery-color.png" becomes "icon-battery-color-2x.png", which
            // then matches a bundled entry.
            if (iconFileName.contains("-2x") == false)
            {
                iconFileName = iconFileName.replace(".png", "-2x.png");
            }
            int resId = findIconResId( iconFileName );
            // findIconResId returns 0 when nothing matches, so any positive id means a bundled
            // drawable; otherwise the normalized file name is fetched remotely.
            if (resId > 0)
            {
                holder.icon.setImageResource(resId);
            }
            else
            {
                String iconUrl = "http://www.icons.example/appicons/" + iconFileName;
                ImageLoaderManager.getInstance( context ).load(holder.icon, iconUrl );
            }

            holder.title.setText(items.get(toItemIndex(position)).summary);
            holder.subtitle.setText(items.get(toItemIndex(position)).extra);
        }

        return view;
    }

    /**
     * Only real item rows are clickable: position 0 gives index -1 and fails the first test, and
     * any position past the last item fails the second.
     */
    @Override public boolean	isEnabled(int position) {
        return toItemIndex(position) >= 0 && toItemIndex(position) < items.size();
    }

    private int toItemIndex(int position) {
    	return position - 1; // header locates at first item
    }

    private Context context;
    private int headerLayoutRes;
    private String headerText;
    private int itemLayoutRes;
    private LayoutInflater inflater;
    private List<MoreAppsItem> items;


    /**
     * Must stay index-aligned with iconResIds: the name at index i is drawn with the resource at
     * index i.
     */
    private final String[] iconFileNames = {
            "icon-cutehoroscope-color-2x.png",
            "icon-ledflash-color-2x.png",
            "icon-battery-color-2x.png",
            "icon-safesleep-color-2x.png",
            "icon-bestrestaurants-color-2x.png"
    };
    private final int[] iconResIds = {
            AboutResIds.ic_cutehoroscope_color_2x,
            AboutResIds.ic_ledflash_color_2x,
            AboutResIds.ic_battery_color_2x,
            AboutResIds.ic_safesleep_color_2x,
            AboutResIds.ic_bestrestaurants_color_2x
    };
}
