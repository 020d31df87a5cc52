/*
 * Configures a widget through the info-unit step only, then overwrites layout and style with 2 and
 * 2 and the size with 1 by 2 before saving.
 */
package ch.garmevio.battery.core.widget_configure;

import android.graphics.Point;

import ch.garmevio.battery.core.widgets.WidgetSettings;

public class WidgetConfigureActivityVertical extends WidgetConfigureActivity {
    @Override
    protected boolean hasFormStep() {
        return false;
    }

    @Override
    protected boolean hasUnitStep() {
        return true;
    }

    @Override
    protected void applyDefaultLayout(WidgetSettings settings) {
        settings.layout = 2;
        settings.style = 2;
        settings.size = new Point(1, 2);
    }
}
