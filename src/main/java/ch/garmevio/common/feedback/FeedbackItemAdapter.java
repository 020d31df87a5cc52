/*
 * Supplies list and drop-down rows for feedback items. Each row is inflated from one row layout
 * and shows the item's type as an icon resource and its question text with an ellipsis appended by
 * the tools helper. A new row stores its looked-up views in a tag holder, so a recycled row skips
 * the view lookups and is only rebound.
 */
package ch.garmevio.common.feedback;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.base.AboutIds;
import app.base.AboutListIds;

import ch.garmevio.common.tools.Tools;

import java.util.List;

public class FeedbackItemAdapter extends ArrayAdapter<FeedbackItem> {
	List<FeedbackItem>	items;
	Context				context;
	int					layoutId;
	private LayoutInflater	inflater;

	public FeedbackItemAdapter(Context context, List<FeedbackItem> items) {
		super(context, AboutListIds.listItem, AboutIds.label, items);
		this.context = context;
		this.items = items;
		this.layoutId = AboutListIds.listItem;
		// The inflater is fetched once here and reused for every new row built in getView.
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// Drop-down rows use the same row layout and binding as the normal rows.
		return getView(position, convertView, parent);
	}

	/* Wiederverwendung der Zeilen über den ViewHolder */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ViewHolder holder = null;

		if (row == null) {
			// Inflated without a parent, so layout params declared on the row layout's root are
			// not applied.
			row = inflater.inflate(layoutId, null);

			holder = new ViewHolder();
			holder.icon = (ImageView) row.findViewById(AboutIds.icon);
			holder.label = (TextView) row.findViewById(AboutIds.label);
			row.setTag(holder);
		}
		else {
			holder = (ViewHolder) row.getTag();
		}

		// getType() goes straight to setImageResource, so it must return a drawable resource id.
		holder.icon.setImageResource(items.get(position).getType());
		holder.label.setText(Tools.appendEllipsis(items.get(position).question));

		return row;
	}

	private static class ViewHolder {
		public ImageView	icon;
		public TextView		label;
	}
}
