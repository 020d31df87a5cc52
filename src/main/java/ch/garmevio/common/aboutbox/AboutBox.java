/*
 * Shows the app's info screen either as one about page or as three swipeable tabs, depending on
 * the store configuration read in onCreate. onCreate inflates the layout, binds the views, then
 * hands off to exactly one of the two show methods. Each show method makes its own container
 * visible and hides the other. In tabbed mode a listener reports every page selection to
 * analytics.
 */
package ch.garmevio.common.aboutbox;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import app.base.AboutIds;
import app.base.AboutListIds;
import app.base.activity.BaseAppCompatActivity;
import app.analytics.AnalyticsLogger;
import app.base.application.AppBase;

/**
 * All-in-one activity for displaying infos about the app.
 */
public class AboutBox extends BaseAppCompatActivity
{
	private View tabsContainer;
	private View singleContainer;
	private ViewPager viewPager;
	private TabLayout tabLayout;
	private Toolbar toolbar;

	/**
	 * Must run before either show method, since both dereference these fields.
	 */
	private void bindViews()
	{
		tabsContainer 	= findViewById(AboutIds.tabs_container);
		singleContainer	= findViewById(AboutIds.single_container);
		viewPager 		= (ViewPager) findViewById(AboutIds.view_pager);
		tabLayout 		= (TabLayout) findViewById(AboutIds.tab_layout);
		toolbar 		= (Toolbar) findViewById(AboutIds.toolbar);
	}

	private void showSingleView()
	{
		tabsContainer.setVisibility(View.GONE);
		singleContainer.setVisibility(View.VISIBLE);
		setSupportActionBar(toolbar);

		getSupportFragmentManager().beginTransaction().replace(AboutIds.fragment_container, new AboutInfoFragment()).commit();
	}

	private void showTabbedView()
	{
		singleContainer.setVisibility(View.GONE);
		tabsContainer.setVisibility(View.VISIBLE);

		viewPager.setAdapter(new AboutPagerAdapter(this, getSupportFragmentManager()));
		viewPager.addOnPageChangeListener(new TabChangeListener());
		// setupWithViewPager needs the adapter already set, because it builds the tabs from the
		// adapter's page titles.
		tabLayout.setupWithViewPager(viewPager);
		// The listener is added before setCurrentItem, so opening at tab 1 or 2 through the "Tab"
		// extra is reported as a selection, while the default tab 0 is not.
		viewPager.setCurrentItem(getIntent().getIntExtra("Tab", 0));
	}

	/**
	 * Builds all widgets and initializes tabs.
	 */
	@Override
	protected void onCreate(Bundle state)
	{
		super.onCreate(state);
		setContentView(AboutListIds.about_box);
		bindViews();

		boolean useSingleView = ((AppBase) getApplication()).getStore().isAboutOnly();
		if (useSingleView)
			showSingleView();
		else
			showTabbedView();
	}

	private class TabChangeListener extends ViewPager.SimpleOnPageChangeListener
	{
		@Override
		public void onPageSelected(int page)
		{
			switch (page)
			{
				case 0:
					AnalyticsLogger.logMethodEvent(AboutBox.this, "AboutBoxTabSelected", "TabDoYouLike");
					break;

				case 1:
					AnalyticsLogger.logMethodEvent(AboutBox.this, "AboutBoxTabSelected", "TabMoreApps");
					break;

				case 2:
					AnalyticsLogger.logMethodEvent(AboutBox.this, "AboutBoxTabSelected", "TabAboutBox");
					break;
			}
		}
	}
}
