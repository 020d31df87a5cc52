/*
 * Copies drawable ids from the generated R class into named int constants: a FAQ icon, a
 * known-issue icon, a logo animation and five colour icons.
 */
package app.base;

import com.bergamot.celltool.R;

public final class AboutResIds {
	public static final int faqIcon = R.drawable.faq_icon;
	public static final int ic_battery_color_2x = R.drawable.ic_battery_color_2x;
	public static final int ic_bestrestaurants_color_2x = R.drawable.ic_bestrestaurants_color_2x;
	public static final int ic_cutehoroscope_color_2x = R.drawable.ic_cutehoroscope_color_2x;
	public static final int ic_ledflash_color_2x = R.drawable.ic_ledflash_color_2x;
	public static final int ic_safesleep_color_2x = R.drawable.ic_safesleep_color_2x;
	public static final int knownIssueIcon = R.drawable.known_issue_icon;
	public static final int logo_animation = R.drawable.logo_animation;
}
