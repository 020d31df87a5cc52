package ch.garmevio.common.aboutbox;

public class MoreAppsItem
{
	public String title;
	public String iconUrl;
	public String category;
	public String packageId;
	public String summary;
	public String extra;

	public MoreAppsItem(String line)
	{
		String parts[] = line.split("\\|");
		if (parts.length >= 6)
		{
			this.title		= parts[0];
			this.iconUrl	= parts[1];
			this.category	= parts[2];
			this.packageId	= parts[3];
			this.summary	= parts[4];
			this.extra		= parts[5];
		}
	}
}
