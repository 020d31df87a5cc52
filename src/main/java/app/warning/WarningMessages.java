/*
 * Builds the warning title by inserting the target app's name into a string resource. It returns
 * null when no name is known for the package.
 */
package app.warning;

import ch.garmevio.common.tools.Tools;

import com.bergamot.celltool.R;

public enum WarningMessages { ;
	public static String getCleanerMessage(String warningPackage) {
		String name = WarningTargets.getAppName(warningPackage);

		if (name == null) {
			return null;
		}

		return Tools.getFormattedString(R.string.warning_cleanmaster_message, name);
	}
}
