/*
 * Base for items a widget can show. Subclasses supply a type number, and the base holds level,
 * title and description. It copies itself by a shallow Object.clone and writes itself to a Parcel
 * that CREATOR reads back through ItemFactory.createItem.
 */
package app.battery.items;

import android.os.Parcel;
import android.os.Parcelable;

import app.base.application.AppBase;

public abstract class WidgetItem implements ListItem, Cloneable, Parcelable
{
	public static final Parcelable.Creator<WidgetItem> CREATOR = new Parcelable.Creator<WidgetItem>()
	{
		@Override
		public WidgetItem createFromParcel(Parcel in)
		{
			// Reads three values in the same order writeToParcel writes them.
			final int itemType = in.readInt();
			final int itemCode = in.readInt();
			final String itemTitle = in.readString();
			
			// Passes a null BatteryInfo, and a type that createItem does not handle yields null.
			return ItemFactory.createItem(AppBase.getInstance(), null, itemType, itemCode, itemTitle);
		}

		@Override
		public WidgetItem[] newArray(int size)
		{
			return new WidgetItem[size];
		}
	};
	
	public abstract int getType();

	protected int level;
	protected String title;
	protected String description;

	@Override
	public WidgetItem clone()
	{
		try
		{
			return (WidgetItem) super.clone();
		}
		catch(final CloneNotSupportedException e)
		{
			return null;
		}
	}
	
	public int getLevel()
	{
		return level;
	}

	public String getDescription()
	{
		return description;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeInt(getType());
		out.writeInt(getLevel());
		out.writeString(getDescription());
	}

	@Override
	public int describeContents()
	{
		return 0;
	}
}
