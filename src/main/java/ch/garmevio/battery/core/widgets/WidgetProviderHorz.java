/*
 * Horizontal widget provider; createConfig forces a 2x1 layout 2 for it.
 */
package ch.garmevio.battery.core.widgets;

public class WidgetProviderHorz extends BatteryWidgetProvider {
}
