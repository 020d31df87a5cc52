/*
 * Adds each kind of home screen widget the way a launcher does and checks the result. add() binds
 * a widget id to a provider, reads the configure activity from the provider's widget xml and
 * starts it, and pick() taps rows of the form grid and unit lists. startWidgetService() creates
 * the update service the provider started, and drawn() pulls the bitmap that service put into the
 * widget's image. Tests check the saved WidgetSettings, bitmap sizes, redraws on battery and
 * colour scheme changes, the tap into home, and that a widget id is deleted only when
 * configuration is abandoned. tearDown destroys the service and clears the scheme cache and the
 * AppWidgetHost statics, since statics outlive a test.
 */
package ch.garmevio.battery.core.widgets;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import app.theme.Themes;

import ch.garmevio.battery.Battery;
import ch.garmevio.battery.core.settings.ColorSchemeSettings;
import ch.garmevio.battery.core.widget_configure.WidgetConfigureActivity;
import ch.garmevio.battery.free.HomeFree;

import com.bergamot.celltool.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParser;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Widgets as a launcher adds them: bind an id, start the configure activity the provider xml names, draw. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the manager, used to install providers, bind ids and read each widget's applied
     * views.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    /**
     * Set by startWidgetService, so tearDown can destroy it.
     */
    private ServiceController<UpdateWidgetService> service;

    @Before
    public void setUp() {
        // Reports the app widgets system feature as present.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_APP_WIDGETS, true);
        // Every test starts from a 57 % battery, the level the battery-change test compares
        // against.
        Battery.send(57, 0, 28.5f, 3.9f);
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
        ColorSchemeSettings.ColorSchemeHelper.invalidateCache();
        // Undoes recordDeletedIds: AppWidgetHost caches its service in statics, which would
        // otherwise carry the proxy into later tests.
        ReflectionHelpers.setStaticField(AppWidgetHost.class, "sService", null);
        ReflectionHelpers.setStaticField(AppWidgetHost.class, "sServiceInitialized", false);
    }

    /** Binds a widget id to the provider and starts the configure activity its provider xml names. */
    private ActivityController<? extends Activity> add(int id, Class<? extends AppWidgetProvider> provider) throws Exception {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, provider);
        // The provider's receiver meta-data names the widget xml resource.
        int xmlId = app.getPackageManager().getReceiverInfo(info.provider, PackageManager.GET_META_DATA)
                .metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
        XmlResourceParser xml = app.getResources().getXml(xmlId);
        // Skips to the first start tag, the root element that holds the configure attribute.
        while (xml.next() != XmlPullParser.START_TAG) {
        }
        // The configure attribute is read in the android namespace and taken as a class name.
        info.configure = new ComponentName(app, xml.getAttributeValue("http://schemas.android.com/apk/res/android", "configure"));
        widgets.addInstalledProvider(info);
        // Binding the id makes the manager hold a widget whose views the service can update.
        widgets.bindAppWidgetId(id, info.provider);
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setComponent(info.configure)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // The activity class is loaded from the configure name, so the test follows whatever the
        // xml names.
        return Robolectric.buildActivity(Class.forName(info.configure.getClassName()).asSubclass(Activity.class), intent)
                .setup();
    }

    /** Taps a row of the form grid or of a unit list. */
    private static void pick(View root, int listId, int position) {
        AdapterView<?> list = root.findViewById(listId);
        // No row view is passed, and the position doubles as the row id.
        list.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The system creates the widget service the provider started. */
    private void startWidgetService() {
        // The provider is expected to have started UpdateWidgetService; building it from that same
        // intent keeps the intent's extras.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(UpdateWidgetService.class.getName(), intent.getComponent().getClassName());
        // startCommand runs with flags 0 and start id 1, and idling then lets the service's posted
        // drawing finish.
        service = Robolectric.buildService(UpdateWidgetService.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Bitmap drawn(int id) {
        // Reads the views the manager applied for the id, whose image holds the drawn widget as a
        // bitmap.
        ImageView image = widgets.getViewFor(id).findViewById(R.id.mImageView);
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    private static int colouredPixels(Bitmap bitmap) {
        int count = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                int pixel = bitmap.getPixel(x, y);
                // Counts only fully opaque pixels that are not grey: an opaque red counts, while
                // an opaque mid grey or any partly transparent pixel does not.
                if (Color.alpha(pixel) == 255 && (Color.red(pixel) != Color.green(pixel) || Color.green(pixel) != Color.blue(pixel))) {
                    count++;
                }
            }
        }
        return count;
    }

    @Test
    public void compactWidgetTakesAFormAndAUnitAndIsDrawnSo() throws Exception {
        Activity configure = add(11, WidgetProviderCompact.class).get();
        pick(configure.getWindow().getDecorView(), R.id.mGridView, 1); // long battery lying on its side
        pick(configure.getWindow().getDecorView(), R.id.mListView, 1); // charge level
        assertTrue(configure.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
        WidgetSettings saved = WidgetConfigureActivity.loadSettings(app, 11);
        // The chosen form and unit are saved under the widget id as layout 2, style 1 and unit
        // type 0.
        assertEquals(2, saved.layout);
        assertEquals(1, saved.style);
        assertEquals(0, saved.infoUnitType);

        startWidgetService();
        // The lying form is drawn wider than it is tall, at 160 × 80.
        assertEquals(160, drawn(11).getWidth());
        assertEquals(80, drawn(11).getHeight());
    }

    @Test
    public void horizontalAndVerticalWidgetsTakeOnlyAUnitAndFollowTheColourScheme() throws Exception {
        Activity horizontal = add(12, WidgetProviderHorz.class).get();
        pick(horizontal.getWindow().getDecorView(), R.id.mListView, 4); // hardware information: a nested list
        // The hardware choice opens a dialog with its own list, and row 1 there is temperature.
        pick(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.mListView, 1); // temperature
        Activity vertical = add(13, WidgetProviderVert.class).get();
        pick(vertical.getWindow().getDecorView(), R.id.mListView, 2); // battery only
        assertEquals(Activity.RESULT_OK, shadowOf(horizontal).getResultCode());
        assertEquals(Activity.RESULT_OK, shadowOf(vertical).getResultCode());
        // The nested choice is saved as unit type 3 with unit code 3.
        assertEquals(3, WidgetConfigureActivity.loadSettings(app, 12).infoUnitType);
        assertEquals(3, WidgetConfigureActivity.loadSettings(app, 12).infoUnitCode);
        assertEquals(5, WidgetConfigureActivity.loadSettings(app, 13).infoUnitType);

        // One service start is expected to draw both widgets.
        startWidgetService();
        assertEquals(160, drawn(12).getWidth());
        assertEquals(80, drawn(12).getHeight());
        // The vertical widget is drawn at 80 × 160, the transpose of the horizontal one.
        assertEquals(80, drawn(13).getWidth());
        assertEquals(160, drawn(13).getHeight());

        Bitmap horizontalBefore = drawn(12);
        Bitmap verticalBefore = drawn(13);
        ColorSchemeSettings.ColorSchemeHelper.setCurrentScheme(Themes.getThemeByName("Winter")); // as the scheme screen does
        shadowOf(Looper.getMainLooper()).idle();
        // Each widget must be redrawn after the scheme change, with no battery change involved.
        assertFalse(drawn(12).sameAs(horizontalBefore));
        assertFalse(drawn(13).sameAs(verticalBefore));
    }

    @Test
    public void batteryChangeRedrawsTheLevelAndATapOpensHome() throws Exception {
        Activity configure = add(14, WidgetProviderCompact.class).get();
        pick(configure.getWindow().getDecorView(), R.id.mGridView, 0); // long upright battery
        pick(configure.getWindow().getDecorView(), R.id.mListView, 2); // battery only
        startWidgetService();
        // Coloured pixels at 57 % are the baseline for the level fill.
        int filled = colouredPixels(drawn(14));

        Battery.send(20, 0, 28.5f, 3.9f);
        // At 20 % the fill should shrink in proportion: 20 / 57 ≈ 0.351, accepted from 0.291 to
        // 0.411.
        assertEquals(20f / 57, (float) colouredPixels(drawn(14)) / filled, 0.06f);

        // Tapping the widget's image must open home marked as coming from a widget.
        widgets.getViewFor(14).findViewById(R.id.mImageView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeFree.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("EXTRA_BOOLEAN_FROM_WIDGET", false));
    }

    /** Records the widget ids that the configure activity deletes through AppWidgetHost. */
    private static List<Object> recordDeletedIds() throws Exception {
        List<Object> deleted = new ArrayList<>();
        // The hidden platform interface is reached by name.
        Class<?> widgetService = Class.forName("com.android.internal.appwidget.IAppWidgetService");
        // Marking the service as initialized keeps AppWidgetHost from fetching the real one, so
        // its calls go to the proxy below.
        ReflectionHelpers.setStaticField(AppWidgetHost.class, "sServiceInitialized", true);
        ReflectionHelpers.setStaticField(AppWidgetHost.class, "sService", Proxy.newProxyInstance(widgetService.getClassLoader(),
                new Class<?>[] {widgetService}, (proxy, method, args) -> {
                    if (method.getName().equals("deleteAppWidgetId")) {
                        // The second argument is recorded as the deleted id, and every call on the
                        // proxy returns null.
                        deleted.add(args[1]);
                    }
                    return null;
                }));
        return deleted;
    }

    @Test
    public void leavingUnconfiguredRemovesTheWidgetId() throws Exception {
        List<Object> deleted = recordDeletedIds();
        ActivityController<? extends Activity> configure = add(15, WidgetProviderCompact.class);
        // Presses back at the form step, then pauses as the activity leaves the screen.
        configure.get().onBackPressed(); // back from the form step closes the activity
        configure.pause();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(configure.get()).getResultCode());
        // The list must hold exactly the abandoned id, once.
        assertEquals(List.of(15), deleted);
    }

    @Test
    public void screenOffAndOnDuringConfigurationKeepsTheWidgetAndTheStep() throws Exception {
        List<Object> deleted = recordDeletedIds();
        ActivityController<? extends Activity> configure = add(16, WidgetProviderCompact.class);
        // A screen-off and screen-on cycle: pause, stop, restart and resume of the same instance.
        configure.pause().stop().restart().resume();
        Activity activity = configure.get();
        // Nothing is deleted, and the title still asks for the form, so the first step is kept.
        assertTrue(deleted.isEmpty());
        assertEquals(app.getString(R.string.select_widget_form), activity.getTitle());
        pick(activity.getWindow().getDecorView(), R.id.mGridView, 1); // long battery lying on its side
        pick(activity.getWindow().getDecorView(), R.id.mListView, 2); // battery only
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // After picking a form and battery only, the widget is saved with unit type 5, as for the
        // vertical widget.
        assertEquals(5, WidgetConfigureActivity.loadSettings(app, 16).infoUnitType);
    }
}
