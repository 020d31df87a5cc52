/*
 * Copies three generated view ids, for the ad layout, the ad view and the pro banner, into plain
 * int constants.
 */
package app.base;

import com.bergamot.celltool.R;

public final class ResourceIds {
	public static final int adLayoutId = R.id.adLayout;
	public static final int adViewId = R.id.adView;
	public static final int proBannerId = R.id.proBanner;
}
