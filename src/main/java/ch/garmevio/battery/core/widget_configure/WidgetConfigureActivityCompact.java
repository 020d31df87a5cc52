package ch.garmevio.battery.core.widget_configure;

import ch.garmevio.battery.core.widgets.WidgetSettings;

/**
 * Uses both steps. Size, layout and style all come from the form choice.
 */
public class WidgetConfigureActivityCompact extends WidgetConfigureActivity {
    @Override
    protected boolean hasFormStep() {
        return true;
    }

    @Override
    protected boolean hasUnitStep() {
        return true;
    }

    @Override
    protected void applyDefaultLayout(WidgetSettings settings) {
        // No changes needed because the layout has been chosen in the form step.
    }
}
