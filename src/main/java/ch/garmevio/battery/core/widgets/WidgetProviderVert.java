/*
 * Vertical widget provider; createConfig forces a 1x2 layout 2 for it.
 */
package ch.garmevio.battery.core.widgets;

public class WidgetProviderVert extends BatteryWidgetProvider {
}
