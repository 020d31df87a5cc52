/*
 * Lets the user browse the color schemes in a pager beside a numbered indicator, with the two kept
 * in step both ways: a swipe updates the indicator through pageChangeListener, and a tap on a
 * number scrolls the pager through pageClickListener. onCreate sets up the window, layout, adapter
 * and listeners, then opens on the scheme currently cached by ColorSchemeSettings.
 */
package ch.garmevio.battery.core.color_schemes_preference;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;

import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.ViewPager.OnPageChangeListener;

import app.base.activity.BaseFragmentActivity;
import app.theme.Theme;

import ch.garmevio.battery.core.settings.ColorSchemeSettings;
import ch.garmevio.common.components.ViewPagerNumbers;
import ch.garmevio.common.components.ViewPagerNumbers.OnPageClickedListener;
import ch.garmevio.common.tools.Tools;

import com.bergamot.celltool.R;

/**
 * Shows a scrollable display of available color themes.
 */
public class BatterySchemePreferenceActivity extends BaseFragmentActivity {

	private ViewPager viewPager;
	private ViewPagerNumbers viewPagerNumbers;
	
	private OnPageChangeListener pageChangeListener = new OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            viewPagerNumbers.setPageIndex(position);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };
    
    private OnPageClickedListener pageClickListener = new OnPageClickedListener() {

        @Override
        public void onPageClicked(int pageIndex) {

            viewPager.setCurrentItem(pageIndex, true);

        }
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // From JELLY_BEAN_MR1 on, the title bar is dropped only in landscape on small or normal
        // screens; older versions always drop it. requestWindowFeature has to run before
        // setContentView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                    && (Tools.isSmallScreen() || Tools.isNormalScreen())) {
                requestWindowFeature(Window.FEATURE_NO_TITLE);
            }
        } else {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

		
		setContentView(R.layout.activity_battery_theme_preference);

        initViews();
		
		// findViewById returns null when the inflated layout lacks the pager id, and in that case
		// no adapter or listener is set.
		if (viewPager != null) {
		    
            BatterySchemePagerAdapter viewPagerAdapter = new BatterySchemePagerAdapter(getSupportFragmentManager());
            
            viewPager.setAdapter(viewPagerAdapter);
            viewPager.setOnPageChangeListener(pageChangeListener);
            
            viewPagerNumbers.setOnPageClickedListener(pageClickListener);
            // The indicator's page count comes from the adapter, one page per scheme.
            viewPagerNumbers.setPageCount(viewPagerAdapter.getCount());
            
            viewPager.getAdapter().notifyDataSetChanged();
            
            // Runs last, once the adapter is attached, because it reads the adapter to find the
            // page index.
            selectCurrentScheme();
            
		}
	}

    private void initViews() {
        
        viewPager = (ViewPager) findViewById(R.id.mViewPager);
        viewPagerNumbers = (ViewPagerNumbers) findViewById(R.id.mViewPagerNumbers);
    
    }

    private void selectCurrentScheme() {

        if(viewPager != null) {
            
            Theme currentScheme = ColorSchemeSettings.ColorSchemeHelper.getCachedScheme();
            
            // indexOfScheme returns -1 when the cached scheme's name matches no page.
            int currentSchemeIndex = ((BatterySchemePagerAdapter) viewPager.getAdapter()).indexOfScheme(currentScheme.getName());
            
            viewPager.setCurrentItem(currentSchemeIndex, true);
        }

    }
}
