/*
 * Supplies the three about tabs (feedback, more apps, about info) and their titles to a ViewPager,
 * creating each fragment on first request.
 */
package ch.garmevio.common.aboutbox;

import android.content.Context;
import android.content.res.Resources;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.base.StringIds;
import app.base.application.AppBase;

public class AboutPagerAdapter extends FragmentStatePagerAdapter
{
	/**
	 * Caches one fragment per tab, indexed by position; getItem with a position outside 0 to 2
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private Fragment[] fragments = new Fragment[3];

	AboutPagerAdapter(Context context, FragmentManager fm)
	{
		super(fm);
	}

	@Override
	public CharSequence getPageTitle(int position)
	{
		Resources res = AppBase.getInstance().getResources();
		switch (position)
		{
			case 0: return res.getString(StringIds.tab_feedback);
			case 1: return res.getString(StringIds.tab_more_apps);
			case 2: return res.getString(StringIds.tab_about);
		}
		// Positions other than 0 to 2 get an empty title.
		return "";
	}

	@Override
	public Fragment getItem(int position)
	{
		if (fragments[position] == null)
		{
			switch (position)
			{
				case 0:
					fragments[position] = new FeedbackFragment();
					break;

				case 1:
					fragments[position] = new MoreAppsFragment();
					break;

				case 2:
					fragments[position] = new AboutInfoFragment();
					break;
			}
		}
		return fragments[position];
	}

	@Override
	public int getCount()
	{
		// Must match the array size and the switch cases above.
		return 3;
	}
}
