/*
 * Reports a null title and icon id 0 and carries no other data.
 */
package app.battery.items;

/**
 * Spacer between list entries
 */
public class SpacerItem implements ListItem
{
	@Override
	public String getTitle()
	{
		return null;
	}

	@Override
	public int getIcon()
	{
		return 0;
	}
}
