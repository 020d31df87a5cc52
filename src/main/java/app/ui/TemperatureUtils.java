package app.ui;

import java.util.Locale;

public class TemperatureUtils
{
	/**
	 * Returns 1 (Fahrenheit) for the US and Belize, 0 (Celsius) elsewhere.
	 */
	public static int getTemperatureUnit()
	{
		String country = Locale.getDefault().getCountry();
		if ("US".equalsIgnoreCase(country) || "BZ".equalsIgnoreCase(country))
		{
			return 1;
		}
		else
		{
			return 0;
		}
	}

	public static float celsiusToFahrenheit(float celsius)
	{
		// Float arithmetic, so 9 / 5 is not truncated. Example: 100 gives 212 and -40 gives -40.
		return celsius * 9 / 5 + 32;
	}
}
