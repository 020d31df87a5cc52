/*
 * Collects eight view ids, among them action, message and several container ids, from the
 * generated R class as int constants.
 */
package ch.garmevio.common.ads;

import com.bergamot.celltool.R;

public final class BuyProLayoutIds {
	public static final int action = R.id.action;
	public static final int adContainerId = R.id.adContainerId;
	public static final int buy_pro = R.id.buy_pro;
	public static final int closeButtonId = R.id.closeButtonId;
	public static final int container = R.id.container;
	public static final int heart = R.id.heart;
	public static final int mediationContainerId = R.id.mediationContainerId;
	public static final int message = R.id.message;
}
