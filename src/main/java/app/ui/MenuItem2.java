/*
 * Data holder for one menu row: MenuAdapter shows enabledIcon or disabledIcon and black or grey
 * text depending on enabled.
 */
package app.ui;

public class MenuItem2
{
	public int enabledIcon;
	public int disabledIcon;
	public String text;
	public boolean enabled;

	public MenuItem2(int enabledIcon, int disabledIcon, String text, boolean enabled)
	{
		super();
		this.enabledIcon = enabledIcon;
		this.disabledIcon = disabledIcon;
		this.text = text;
		this.enabled = enabled;
	}
}
