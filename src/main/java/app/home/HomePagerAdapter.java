/*
 * Supplies the home pager with five pages. Each fragment is created on first request and cached in
 * an array, so later calls for the same position return the same instance; setSingleTab can shrink
 * the reported count to one.
 */
package app.home;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class HomePagerAdapter extends FragmentPagerAdapter {
	private static final int TAB_COUNT = 5;

	private Fragment[] fragments = new Fragment[TAB_COUNT];

	private boolean singleTab = false;

	public HomePagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		// A slot is filled once and then reused; nothing clears it.
		if (fragments[position] == null) {
			switch (position) {
				case 0:
					fragments[position] = new HomeFragment();
					break;
				case 1:
					fragments[position] = new DetailsFragment();
					break;
				case 2:
					fragments[position] = new PowerUsageFragment();
					break;
				case 3:
					fragments[position] = new MediaUsageFragment();
					break;
				case 4:
					fragments[position] = new BatteryFragment();
					break;
				default:
					throw new RuntimeException("Now such Fragment with number = " + (position + 1));
			}
		}
		return fragments[position];
	}

	@Override
	public int getCount() {
		// With singleTab set, only position 0 is exposed, while the cached fragments in other
		// slots are kept.
		return singleTab ? 1 : TAB_COUNT;
	}

	/**
	 * ViewPager expects notifyDataSetChanged after the count changes, and this setter does not
	 * call it.
	 */
	public void setSingleTab (boolean singleTab) {
		this.singleTab = singleTab;
	}
}
