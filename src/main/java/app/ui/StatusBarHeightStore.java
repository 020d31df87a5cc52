/*
 * Stores one status bar height in a private preferences file. Saving overwrites it with a
 * synchronous commit(), and reading returns 0 until a value has been saved.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;

public class StatusBarHeightStore
{
	public static int getStatusBarHeight(Context context)
	{
		SharedPreferences sharedPref = context.getSharedPreferences("StatusBarHeightHolder", Context.MODE_PRIVATE);
		return sharedPref.getInt("StatusBarHeight", 0);
	}

	public static void saveStatusBarHeight(Context context, int statusBarHeight)
	{
		SharedPreferences sharedPref = context.getSharedPreferences("StatusBarHeightHolder", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt("StatusBarHeight", statusBarHeight);
		editor.commit();
	}
}
