/*
 * Gathers the app's battery drawable resource ids under short field names in the nested Drawables
 * class. These are the pieces of the battery graphic: bubble, fill sections, overlays, cap parts,
 * bottom and bolt. Common library code can use these names, and only this class imports the app's
 * R.
 */
package ch.garmevio.common.heavy;

import com.bergamot.celltool.R;

public final class HeavyResources {

	public static final class Drawables {
		/**
		 * Each field is a plain int resource id, usable with setImageResource or getDrawable;
		 * renaming a drawable file breaks compilation here.
		 */
		public static final int bubble = R.drawable.battery_bubble;
		public static final int fillTop = R.drawable.battery_fill_top;
		public static final int fillMiddleTop = R.drawable.battery_fill_middle_top;
		public static final int fillMiddle = R.drawable.battery_fill_middle;
		public static final int fillMiddleBottom = R.drawable.battery_fill_middle_bottom;
		public static final int overlay = R.drawable.battery_overlay;
		public static final int overlayUpper = R.drawable.battery_overlay_upper;
		public static final int capTop = R.drawable.battery_cap_top;
		public static final int capStripe = R.drawable.battery_cap_stripe;
		public static final int capMiddle = R.drawable.battery_cap_middle;
		public static final int capBottom = R.drawable.battery_cap_bottom;
		public static final int bottom = R.drawable.battery_bottom;
		public static final int bolt = R.drawable.battery_bolt;
	}
}
