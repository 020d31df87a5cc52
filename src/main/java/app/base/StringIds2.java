package app.base;

import com.bergamot.celltool.R;

public final class StringIds2 {
	public static final int messageStringId = R.style.AlertDialog2Theme;
	public static final int titleStringId = R.style.OptionsDialogTheme;
}
