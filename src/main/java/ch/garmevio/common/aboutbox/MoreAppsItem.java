/*
 * Parses one pipe-separated line of the more-apps list into six string fields.
 */
package ch.garmevio.common.aboutbox;

public class MoreAppsItem
{
	public String packageKey;
	public String iconUrl;
	public String iconFileName;
	public String storeLink;
	public String summary;
	public String extra;

	public MoreAppsItem(String line)
	{
		String parts[] = line.split("\\|");
		// With fewer than six parts every field stays null; split also drops trailing empty
		// fields, so "a|b|c|d|e|" counts as five.
		if (parts.length >= 6)
		{
			this.packageKey	= parts[0];
			this.iconUrl	= parts[1];
			this.iconFileName	= parts[2];
			this.storeLink	= parts[3];
			this.summary	= parts[4];
			this.extra		= parts[5];
		}
	}
}
