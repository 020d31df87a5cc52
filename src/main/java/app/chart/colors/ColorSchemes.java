/*
 * Supplies chart color schemes: the built-in themes from Themes plus three editable custom schemes
 * described by the parallel arrays below. findScheme tries a built-in theme, then a saved custom
 * scheme, then a fresh one from createScheme, and finally the default theme. getAllSchemes lists
 * the built-in themes followed by the custom ones.
 */
package app.chart.colors;

import android.graphics.Color;
import android.graphics.PointF;

import app.base.application.AppBase;
import app.theme.Theme;
import app.theme.Themes;

import ch.garmevio.battery.core.settings.ColorSchemeSettings;

import com.bergamot.celltool.R;

import java.util.Arrays;
import java.util.List;

public class ColorSchemes
{
	
	/**
	 * Keys, titles and counts are parallel arrays read by one index, so they must keep equal
	 * length and order.
	 */
	private static final String[] schemeKeys =
		{
			"ONE_COLOR_0",
			"MY_COLORS_0",
			"MY_COLORS_1",
		};
	
	/**
	 * Built at class load through the application instance, so AppBase must exist before this
	 * class is first used.
	 */
	private static final String[] schemeTitles =
		{
			AppBase.getInstance().getString(R.string.one_color),
			myColorsTitle(0),
			myColorsTitle(1),
		};
	
	private static final int[] schemeCounts =
		{
			1,
			3,
			3,
		};
	
	private static final int[] singleColor =
		{
			Color.GRAY,
		};
	
	private static final int[] multiColors =
		{
			Color.DKGRAY,
			Color.LTGRAY,
			Color.WHITE,
		};
	
	public static CustomColorScheme createScheme(int index)
	{
		// Every slot shares one PointF, but the CustomColorScheme constructor copies each point.
		PointF[] points = new PointF[schemeCounts[index]];
		Arrays.fill(points, new PointF(0, 0));
		return new CustomColorScheme(schemeKeys[index], schemeTitles[index], schemeCounts[index] == 1 ? singleColor : multiColors, points);
	}
	
	public static Theme findScheme(String name)
	{
		Theme theme = Themes.getThemeByName(name);
		if (theme != null)
			return theme;
		
		for (int i = 0; i < schemeKeys.length; i++)
			if (name.equals(schemeKeys[i]))
			{
				// Falls back to a fresh scheme when none has been saved yet
				CustomColorScheme customScheme = ColorSchemeSettings.loadScheme(schemeKeys[i], schemeTitles[i]);
				return customScheme == null ? createScheme(i) : customScheme;
			}
		
		return getDefaultScheme();
	}
	
	public static List<Theme> getAllSchemes()
	{
		List<Theme> schemes = Themes.getAllThemes();
		for (int i = 0; i < schemeKeys.length; i++)
			schemes.add(findScheme(schemeKeys[i]));
		return schemes;
	}
	
	private static String myColorsTitle(int index)
	{
		// Replaces the "#1" placeholder with a letter: index 0 gives A and index 1 gives B.
		return AppBase.getInstance().getString(R.string.my_colors).replace("#1", "" + (char) ('A' + index));
	}
	
	public static Theme getDefaultScheme()
	{
		return Themes.getDefaultTheme();
	}
	
	public static String getDefaultKey()
	{
		return ColorSchemes.schemeKeys[0];
	}
	
}
