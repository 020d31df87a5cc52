/*
 * Feeds MenuItem2 rows to a list or spinner, inflating the dialog menu row layout for each one.
 * Each row shows the item's enabled or disabled icon, with black or grey text to match. Disabled
 * items report themselves as not enabled, so the list does not treat them as selectable. The
 * drop-down uses the same row views as the closed spinner.
 */
package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.bergamot.celltool.R;

import java.util.List;

public class MenuAdapter extends ArrayAdapter<MenuItem2> implements SpinnerAdapter
{
	private LayoutInflater inflater;
	Context context;
	/**
	 * This is the same list object given to the superclass; rows are read from it by position.
	 */
	List<MenuItem2> items;
	int layoutResId;

	public MenuAdapter(Context context, List<MenuItem2> entries)
	{
		super(context, R.layout.dialog_menu_item, R.id.mDialogMenuItemText, entries);
		this.context = context;
		this.items = entries;
		layoutResId = R.layout.dialog_menu_item;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		return getView(position, convertView, parent);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View v = convertView;
		ViewHolder holder;

		// A recycled view already carries its ViewHolder in its tag, so findViewById runs only for
		// a newly inflated row. All three bound fields are set again below because a recycled row
		// may still show another item.
		if (v == null)
		{
			v = inflater.inflate(layoutResId, null);
			holder = new ViewHolder();

			holder.icon = (ImageView) v.findViewById(R.id.mDialogMenuItemImage);
			holder.text = (TextView) v.findViewById(R.id.mDialogMenuItemText);

			v.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) v.getTag();
		}
		holder.icon.setImageResource(items.get(position).enabled ? items.get(position).enabledIcon : items.get(position).disabledIcon);
		holder.text.setText(items.get(position).text);
		holder.text.setTextColor(items.get(position).enabled ? Color.BLACK : Color.GRAY);

		return v;
	}

	@Override
	public boolean isEnabled(int position)
	{
		return items.get(position).enabled;
	}

	public static class ViewHolder
	{
		public ImageView icon;
		public TextView text;
	}
}
