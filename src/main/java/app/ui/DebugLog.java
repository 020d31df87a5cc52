package app.ui;

/**
 * The message is discarded, and callers still pay for building it.
 */
public class DebugLog
{
	// Logging is disabled.
	public static void log(String s)
	{
	}

}
