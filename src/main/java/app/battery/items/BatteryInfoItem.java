/*
 * A sensor row in the widget lists, reporting type 3. Its level code fixes both title and icon: 1
 * health, 2 technology, 3 temperature, 4 voltage, 5 power, 6 current, 7 time since charge. The
 * same codes select the value text in BatteryReadings. The title is resolved once at construction,
 * so a locale change needs a new item.
 */
package app.battery.items;

import android.content.Context;

import com.bergamot.celltool.R;

public class BatteryInfoItem extends WidgetItem {

    public BatteryInfoItem(int level, Context context) {

        this.level = level;
        this.title = getSensorTitle(level, context);
    }

    /**
     * Unknown levels get an empty title.
     */
    private static String getSensorTitle(int level, Context context) {
        switch (level) {
            case 4:
                return context.getString(R.string.voltage);
            case 3:
                return context.getString(R.string.temperature);
            case 1:
                return context.getString(R.string.battery_health);
            case 2:
                return context.getString(R.string.technology);
            case 7:
                return context.getString(R.string.time_since_last_charge);
            case 6:
                return context.getString(R.string.electric_current);
            case 5:
                return context.getString(R.string.electric_power);
            default:
                return "";
        }
    }

    @Override
    public int getType() {
        return 3;
    }

    /**
     * Levels 5 and 6 and unknown codes yield 0, which ItemAdapter treats as no icon.
     */
    @Override
    public int getIcon() {
        int icon = 0;
        switch (level) {
            case 1:
                icon = R.drawable.unit_health;
                break;
            case 2:
                icon = R.drawable.unit_technology;
                break;
            case 3:
                icon = R.drawable.unit_temperature;
                break;
            case 4:
                icon = R.drawable.unit_voltage;
                break;
            case 7:
                icon = R.drawable.unit_time_since_charge;
                break;
        }
        return icon;
    }

    @Override
    public String getTitle() {
        return title;
    }
}
