/*
 * List entry that carries only an icon id and a title, with no setters, used to label a group of
 * entries.
 */
package app.battery.items;

public class HeaderItem implements ListItem
{
	private int icon;
	private String title;
	
	public HeaderItem(int icon, String title)
	{
		this.icon = icon;
		this.title = title;
	}
	
	@Override
	public String getTitle()
	{
		return title;
	}
	
	@Override
	public int getIcon()
	{
		return icon;
	}
}
