package ch.garmevio.common.aboutbox;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.base.AboutIds;
import ch.garmevio.battery.Battery;
import ch.garmevio.battery.free.HomeFree;
import ch.garmevio.standin.MakerServer;

import com.bergamot.celltool.R;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutBoxTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Queued AsyncTasks run only when the test calls runAll, so each test decides when the server
     * is reached.
     */
    private final PausedExecutorService background = new PausedExecutorService();

    @Before
    public void setUp() throws Exception {
        MakerServer.start();
        ShadowPausedAsyncTask.overrideExecutor(background);
        Battery.send(57, 0, 28f, 3.9f);
    }

    @After
    public void finishTasks() {
        // Runs whatever the test left queued while the server still answers, then stops the
        // server.
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        MakerServer.stop();
    }

    /**
     * The Tab extra selects the page: 0 feedback, 1 more apps, 2 about, in the order of the home
     * menu items below.
     */
    private AboutBox open(int tab) {
        return Robolectric.buildActivity(AboutBox.class, new Intent(app, AboutBox.class).putExtra("Tab", tab)).setup().get();
    }

    private static ListView moreApps(AboutBox box) {
        for (Fragment fragment : box.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MoreAppsFragment) {
                return ((MoreAppsFragment) fragment).getListView();
            }
        }
        throw new AssertionError("no more-apps tab");
    }

    @Test
    public void eachTabOpensFromTheHomeMenu() {
        HomeFree home = Robolectric.buildActivity(HomeFree.class).setup().get();
        int[] items = {R.id.menu_home_feedback, R.id.menu_home_more_apps, R.id.menu_home_about};
        // Menu item i must open tab i in both the pager and the tab strip.
        for (int tab = 0; tab < 3; tab++) {
            shadowOf(home).clickMenuItem(items[tab]);
            AboutBox box = Robolectric.buildActivity(AboutBox.class, shadowOf(home).getNextStartedActivity()).setup().get();
            assertEquals(tab, ((ViewPager) box.findViewById(AboutIds.view_pager)).getCurrentItem());
            assertEquals(tab, ((TabLayout) box.findViewById(AboutIds.tab_layout)).getSelectedTabPosition());
        }
        assertEquals(View.GONE, open(0).findViewById(AboutIds.buy_pro_button).getVisibility());
    }

    @Test
    public void aboutTabShowsTheVersionTheTextsAndItsLinks() {
        AboutBox box = open(2);
        assertTrue(((AnimationDrawable) box.findViewById(AboutIds.logo).getBackground()).isRunning());
        assertTrue(((TextView) box.findViewById(AboutIds.copyright_text)).getText().toString().contains("7.5"));
        assertTrue(((TextView) box.findViewById(AboutIds.credits_text)).getText().toString().contains("Licences"));
        assertTrue(((TextView) box.findViewById(AboutIds.privacy_text)).getText().toString().contains("Privacy"));

        box.findViewById(AboutIds.twitter_button).performClick();
        assertEquals("http://twitter.com/#!/example_app", shadowOf(box).getNextStartedActivity().getDataString());
        box.findViewById(AboutIds.website_button).performClick();
        assertEquals("http://www.app-maker.example", shadowOf(box).getNextStartedActivity().getDataString());
    }

    @Test
    public void moreAppsShowsTheServedListAndTheCacheAnswersTheSecondTime() {
        AboutBox box = open(1);
        // runAll returns how many tasks ran. Icons are queued only after the rows are laid out on
        // the main looper, so the two steps alternate until nothing is left.
        while (background.runAll() > 0) { // the list, then the icons of the rows laid out
            shadowOf(Looper.getMainLooper()).idle();
        }
        ListView list = moreApps(box);
        assertEquals(4, list.getAdapter().getCount()); // a header and the three other apps
        assertEquals("Weather Widget", ((TextView) list.getChildAt(3).findViewById(AboutIds.name)).getText().toString());
        ImageView icon = list.getChildAt(3).findViewById(AboutIds.item_icon);
        assertEquals(48, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth()); // the server's icon

        // Position 1 is the first app after the header.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent store = shadowOf(box).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=ch.garmevio.ledflashlight.free", store.getDataString());

        ListView again = moreApps(open(1)); // no background task has run
        // Four rows appear without any task running, so they come from the cache written by the
        // first open.
        assertEquals(4, again.getAdapter().getCount());
    }

    @Test
    public void moreAppsKeepsItsCacheWhenARefreshFails() {
        open(1);
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        app.getSharedPreferences("CACHE_PREFERENCES", 0).edit().putLong("CACHE_TIME", 0).commit(); // a stale cache
        MakerServer.stop(); // offline
        open(1);
        background.runAll(); // the refresh fails
        shadowOf(Looper.getMainLooper()).idle();
        // After the failed refresh, the stale cache still answers with its four rows.
        assertEquals(4, moreApps(open(1)).getAdapter().getCount());
    }
}
