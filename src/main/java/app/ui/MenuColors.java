/*
 * Reads four menu colors from resources through the AppBase instance. It sets them as the options
 * dialog's background, item text, section text and separator colors.
 */
package app.ui;

import app.base.application.AppBase;
import app.dialog.OptionsDialogFragment;

import com.bergamot.celltool.R;

/**
 * Contains methods to apply  color settings to menu
 */
public class MenuColors
{

	public static void applyMenuColors(OptionsDialogFragment dialog)
	{
		dialog.setBackgroundColor(AppBase.getInstance().getResources().getColor(R.color.menu_background_color));
		dialog.setItemTextColor(AppBase.getInstance().getResources().getColor(R.color.menu_text_color));
		dialog.setSectionTextColor(AppBase.getInstance().getResources().getColor(R.color.menu_group_text_color));
		dialog.setSeparatorColor(AppBase.getInstance().getResources().getColor(R.color.menu_separator_color));
	}
}
