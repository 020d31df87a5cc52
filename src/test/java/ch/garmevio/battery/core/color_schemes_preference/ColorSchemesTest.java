/*
 * Checks the colour-scheme settings under native graphics: activating a scheme from
 * BatterySchemePreferenceActivity, editing a custom scheme with ColorPicker, and rebuilding the
 * screen from saved state. The battery is set to 57 %, so expected colours are a theme's colour at
 * 0.57. Each test assigns the schemes controller, and tearDown destroys it and invalidates
 * ColorSchemeHelper's cache, so no scheme choice carries over into the next test.
 */
package ch.garmevio.battery.core.color_schemes_preference;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.preference.Preference;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.chart.colors.ColorSchemes;
import app.chart.colors.CustomColorScheme;
import app.theme.Theme;
import app.theme.Themes;

import ch.garmevio.battery.Battery;
import ch.garmevio.battery.core.settings.ColorSchemeSettings;
import ch.garmevio.battery.core.settings.Settings;
import ch.garmevio.battery.free.HomeFree;
import ch.garmevio.common.heavy.ColorPicker;

import com.bergamot.celltool.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ColorSchemesTest {
    /**
     * Pager position 4 holds the first custom scheme, which is saved under the name MY_COLORS_0,
     * as asserted below.
     */
    private static final int MY_COLORS_A = 4;
    private ActivityController<BatterySchemePreferenceActivity> schemes;

    @Before
    public void setUp() {
        Battery.send(57, 0, 28.5f, 3.9f);
    }

    @After
    public void tearDown() {
        schemes.pause().stop().destroy();
        // Clearing the cache makes the next test read the current scheme from settings again.
        ColorSchemeSettings.ColorSchemeHelper.invalidateCache();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View page(int index) {
        ViewPager pager = schemes.get().findViewById(R.id.mViewPager);
        // Moving without smooth scrolling, then idling, makes the fragment at that position create
        // its view before it is read.
        pager.setCurrentItem(index, false);
        idle();
        return ((BatterySchemePagerAdapter) pager.getAdapter()).getItem(index).getView();
    }

    private static void click(View page, int id) {
        page.findViewById(id).performClick();
        idle();
    }

    private static int lineColour(View page, int percent) {
        // Line rows are looked up by resource name, so percent 50 finds the view with id mLine50.
        View line = page.findViewById(page.getResources().getIdentifier("mLine" + percent, "id", page.getContext().getPackageName()));
        return ((ColorDrawable) line.findViewById(R.id.mColorBox).getBackground()).getColor();
    }

    /** Touches the colour picker (once Glide has loaded its pictures) and lifts the finger; returns the colour. */
    private static int pick(ColorPicker picker, float x, float y) throws InterruptedException {
        int before = picker.getColor();
        // Retries for up to 250 rounds 20 ms apart, about 5 s, pressing down at the same point
        // until the colour changes. The picker cannot return a colour before its pictures have
        // loaded. The final ACTION_UP ends the gesture.
        for (int i = 0; i < 250 && picker.getColor() == before; i++) {
            Thread.sleep(20);
            idle();
            long now = SystemClock.uptimeMillis();
            picker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        }
        long now = SystemClock.uptimeMillis();
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        assertNotEquals(before, picker.getColor());
        return picker.getColor();
    }

    /** The colour the battery view fills with: it draws its overlay through a lighting filter of that colour. */
    private static int fillColour(View batteryView) {
        // The one-element array lets the anonymous Canvas write its result out. The 1×1 bitmap is
        // enough because only the Paint passed to drawBitmap is read. The result stays 0 when no
        // bitmap is drawn through a LightingColorFilter.
        int[] colour = new int[1];
        batteryView.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
                if (paint.getColorFilter() instanceof LightingColorFilter) {
                    colour[0] = ((LightingColorFilter) paint.getColorFilter()).getColorMultiply();
                }
            }
        });
        return colour[0];
    }

    @Test
    public void activatingASchemeRecoloursHomeAndTheSettingsSummary() {
        ActivityController<HomeFree> homeScreen = Robolectric.buildActivity(HomeFree.class).setup();
        HomeFree home = homeScreen.get();
        View homeBattery = home.findViewById(R.id.mBatteryView);
        // Before any change, home uses the Classic colour at 57 %.
        assertEquals(Themes.getThemeByName("Classic").getColor(0.57f), fillColour(homeBattery));
        home.findViewById(R.id.mButtonSettings).performClick();
        Intent toSettings = shadowOf(home).getNextStartedActivity();
        assertEquals(Settings.class.getName(), toSettings.getComponent().getClassName());
        Settings settings = Robolectric.buildActivity(Settings.class, toSettings).setup().get();
        Preference batteryColour = settings.findPreference("KEY_BATTERY_COLOR");
        batteryColour.getOnPreferenceClickListener().onPreferenceClick(batteryColour);
        schemes = Robolectric.buildActivity(BatterySchemePreferenceActivity.class, shadowOf(settings).getNextStartedActivity()).setup();

        click(page(2), R.id.mButtonActivate); // Winter

        // The open home view is recoloured to Winter without being rebuilt.
        assertEquals(Themes.getThemeByName("Winter").getColor(0.57f), fillColour(homeBattery));
        assertTrue(batteryColour.getSummary().toString().startsWith("Winter"));
        homeScreen.pause().stop().destroy();
    }

    @Test
    public void anEditedCustomSchemeIsKeptAndRevertRestoresIt() throws Exception {
        schemes = Robolectric.buildActivity(BatterySchemePreferenceActivity.class).setup();
        View page = page(MY_COLORS_A);
        ColorPicker picker = page.findViewById(R.id.mColorPicker);
        click(page, R.id.mButtonEdit);
        click(page, R.id.mEdit50);
        // After Edit and the 50 % line's edit button, the picked colour goes straight to that
        // line.
        int picked = pick(picker, 120, 90);
        assertEquals(picked, lineColour(page, 50));

        schemes.pause().resume(); // the edit survives leaving the screen for a moment
        idle();
        assertEquals(View.VISIBLE, page.findViewById(R.id.mButtonRevert).getVisibility());
        assertEquals("Modified", ((TextView) page.findViewById(R.id.mSchemeSummary)).getText().toString());
        assertEquals(picked, lineColour(page, 50));
        click(page, R.id.mButtonActivate);
        assertEquals("MY_COLORS_0", ColorSchemeSettings.getCurrentSchemeName());
        // The activated custom scheme keeps the picked colour at index 1 of its colours.
        assertEquals(picked, ((CustomColorScheme) ColorSchemes.findScheme("MY_COLORS_0")).getColors()[1]);

        click(page, R.id.mButtonEdit);
        click(page, R.id.mEdit50);
        // A pick at another point gives a different colour. Revert then restores the stored colour
        // both on the line and in the saved scheme.
        assertNotEquals(picked, pick(picker, 60, 130));
        click(page, R.id.mButtonRevert);
        assertEquals(picked, lineColour(page, 50));
        assertEquals(picked, ((CustomColorScheme) ColorSchemes.findScheme("MY_COLORS_0")).getColors()[1]);
    }

    @Test
    public void schemesSurviveTheScreenBeingSavedAndRestored() {
        schemes = Robolectric.buildActivity(BatterySchemePreferenceActivity.class).setup();
        page(MY_COLORS_A);
        Bundle state = new Bundle();
        // The saved state is passed through a Parcel as the system would pass it.
        // setDataPosition(0) rewinds before reading, and the test's class loader lets the Theme in
        // the fragments' arguments be read back.
        schemes.saveInstanceState(state);
        schemes.pause().stop().destroy();
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(state);
        parcel.setDataPosition(0);

        schemes = Robolectric.buildActivity(BatterySchemePreferenceActivity.class).setup(parcel.readBundle(getClass().getClassLoader()));
        // Each restored fragment names its scheme in its "scheme" argument. Its title and 50 %
        // line are compared with that scheme as the registry holds it.
        for (Fragment fragment : schemes.get().getSupportFragmentManager().getFragments()) {
            Theme scheme = ColorSchemes.findScheme(((Theme) fragment.getArguments().get("scheme")).getName());
            assertEquals(scheme.getTitle(), ((TextView) fragment.getView().findViewById(R.id.mSchemeTitle)).getText().toString());
            assertEquals(scheme.getColor(0.5f), lineColour(fragment.getView(), 50));
        }
    }
}
