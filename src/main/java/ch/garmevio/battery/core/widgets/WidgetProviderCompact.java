/*
 * Compact widget provider; createConfig uses its stored settings unchanged.
 */
package ch.garmevio.battery.core.widgets;

public class WidgetProviderCompact extends BatteryWidgetProvider {
}
