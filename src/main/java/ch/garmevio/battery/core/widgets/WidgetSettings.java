/*
 * Holds one widget's drawing settings, with default sets for compact and wide widgets and helpers
 * that derive orientation and cell area from size, layout and style.
 */
package ch.garmevio.battery.core.widgets;

import android.graphics.Point;

public class WidgetSettings {
	public String infoUnitUuid;
	public int style;
	public int layout;
	public int infoUnitType;
	public int infoUnitCode;
	public Point size;
	public static WidgetSettings createDefaultCompact()
	{
		WidgetSettings result = new WidgetSettings();
		result.size = new Point(1,1);
		result.layout = 1;
		result.style = 2;
		result.infoUnitType = 0;
		result.infoUnitCode = 0;
		result.infoUnitUuid = null;
		return result;		
	}
	public static WidgetSettings createDefaultWide()
	{
		WidgetSettings result = new WidgetSettings();
		result.size = new Point(2,1);
		result.layout = 2;
		result.style = 1;
		result.infoUnitType = 0;
		result.infoUnitCode = 0;
		result.infoUnitUuid = null;
		return result;		
	}
	/**
	 * Returns 1 when wider than tall and 2 when taller than wide; a square size falls back to
	 * layout and style, so 1x1 with layout 1 and style 2 gives 1. A null size or any other
	 * combination gives 0.
	 */
	public int getOrientation()
	{
		if (size != null)
		{
			if (size.x > size.y)
			{
				return 1;
			}
			else if (size.y > size.x)
			{
				return 2;
			}
			else if (size.x == size.y)
			{
				if (layout == 1 && style == 1)
				{
					return 2;
				}
				if (layout == 1 && style == 2)
				{
					return 1;
				}
				if (layout == 2 && style == 1)
				{
					return 1;
				}
				if (layout == 2 && style == 2)
				{
					return 2;
				}
			}
				
		}
		return 0;
	}
	/**
	 * Number of cells, so 2x1 gives 2; a null size counts as one cell.
	 */
	public int getArea() 
	{
		if (size != null) return size.x*size.y;
		return 1;		
	}
}
