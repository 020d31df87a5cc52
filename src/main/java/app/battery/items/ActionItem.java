/*
 * List entry holding an icon id, a title and an optional click listener that code can fire without
 * a real view.
 */
package app.battery.items;

import android.view.View;

public class ActionItem implements ListItem
{
	private int icon;
	private CharSequence title;
	private View.OnClickListener clickListener;

	public ActionItem(int icon, CharSequence title, View.OnClickListener clickListener)
	{
		this.icon = icon;
		this.title = title;
		this.clickListener = clickListener;
	}

	/**
	 * Simulate click using the click listener's onClick method.
	 */
	public void performClick()
	{
		if(clickListener != null)
		{
			// No view exists here, so the listener receives null and must not dereference its
			// argument.
			clickListener.onClick(null);
		}
	}
	
	@Override
	public int getIcon()
	{
		return icon;
	}
	
	@Override
	public CharSequence getTitle()
	{
		return title;
	}
}
