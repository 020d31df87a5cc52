/*
 * Maps the alert and options dialog theme names to their style resource ids.
 */
package app.base;

import com.bergamot.celltool.R;

public final class DialogThemes {
	public static final int alertDialogTheme = R.style.AlertDialog2Theme;
	public static final int optionsDialogTheme = R.style.OptionsDialogTheme;
}
