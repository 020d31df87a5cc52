/*
 * Fills one home shortcut row from a HomeShortcut and the latest BatteryInfo. A row layout may use
 * either left or right ids, so each child is looked up by its left id first and then by its right
 * id. A null shortcut blanks the row with INVISIBLE, so the row keeps its space. In edit mode the
 * value texts are hidden and the row becomes clickable with a clickable background.
 */
package app.home;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bergamot.celltool.R;

import app.battery.items.HomeShortcut;

import ch.garmevio.common.tools.BatteryInfo;

import java.util.List;

public class HomeRowBinder
{
	public enum RowTextFormat {
		LONG_TEXT, SHORT_NUMBERS,
	}

	/**
	 * targetView must contain one id from each left/right pair; if neither is found, the later
	 * setters throw NullPointerException.
	 */
	static void bindRow(HomeShortcut shortcut, boolean editing, BatteryInfo event, RowTextFormat textFormat, LinearLayout targetView)
	{
		Context context = targetView.getContext();

		ImageView imageView = (ImageView)targetView.findViewById(R.id.mImageLeft);
		if (imageView == null)
			imageView = (ImageView)targetView.findViewById(R.id.mImageRight);

		TextView remoteView = (TextView)targetView.findViewById(R.id.mRemoteLeft);
		if (remoteView == null)
			remoteView = (TextView)targetView.findViewById(R.id.mRemoteRight);

		TextView titleView = (TextView)targetView.findViewById(R.id.mTitleLeft);
		if (titleView == null)
			titleView = (TextView)targetView.findViewById(R.id.mTitleRight);

		TextView timeView1 = (TextView)targetView.findViewById(R.id.mTimeLeft1);
		if (timeView1 == null)
			timeView1 = (TextView)targetView.findViewById(R.id.mTimeRight1);

		TextView timeView2 = (TextView)targetView.findViewById(R.id.mTimeLeft2);
		if (timeView2 == null)
			timeView2 = (TextView)targetView.findViewById(R.id.mTimeRight2);

		if (shortcut != null)
		{
			titleView.setText(shortcut.getShortTitle());
			titleView.setVisibility(View.VISIBLE);
			imageView.setVisibility(View.VISIBLE);
			remoteView.setVisibility(View.GONE);
			imageView.setImageResource(shortcut.getUnitIcon());
			if (editing)
			{
				timeView1.setVisibility(View.GONE);
				timeView2.setVisibility(View.GONE);
			}
			else
			{
				List<String> list = shortcut.getDisplayValues(event, textFormat);

				// Colour and compound drawables are reset on every bind, so any colour, icon or
				// padding set on these views elsewhere is undone before the new text is shown.
				int textColor = context.getResources().getColor(R.color.home_text_color_time);

				timeView1.setTextColor(textColor);
				timeView1.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				timeView1.setCompoundDrawablePadding(0);

				timeView2.setTextColor(textColor);
				timeView2.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				timeView2.setCompoundDrawablePadding(0);

				// A one-element list uses only the first time view and two elements fill both. Any
				// other size leaves both time views' text and visibility as they were from the
				// previous bind.
				switch (list.size())
				{
				case 1:
					timeView1.setText(list.get(0));
					timeView1.setVisibility(View.VISIBLE);
					timeView2.setVisibility(View.GONE);
					break;
				case 2:
					timeView1.setText(list.get(0));
					timeView1.setVisibility(View.VISIBLE);
					timeView2.setText(list.get(1));
					timeView2.setVisibility(View.VISIBLE);
					break;
				}
			}
		}
		else
		{
			imageView.setVisibility(View.INVISIBLE);
			remoteView.setVisibility(View.INVISIBLE);
			titleView.setVisibility(View.INVISIBLE);
			timeView1.setVisibility(View.INVISIBLE);
			timeView2.setVisibility(View.INVISIBLE);
		}

		// Applied in every branch, so a row is clickable only while editing.
		targetView.setClickable(editing);
		targetView.setBackgroundResource(editing ? R.drawable.home_bottom_item_background_clickable : R.drawable.home_bottom_item_background_default);
	}
}
