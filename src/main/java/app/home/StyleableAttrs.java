package app.home;

import com.bergamot.celltool.R;

public final class StyleableAttrs {
	// [0] fill color, [1] data type label (see AdditionalDataType)
	public static final int[] additionalDataAttrs = R.styleable.BatteryAdditionalData;
}
