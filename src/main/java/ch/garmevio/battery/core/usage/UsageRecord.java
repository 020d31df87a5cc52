/*
 * Holds one mutable usage snapshot and converts it to and from the CSV row format used for export
 * and import. UsageDatabase and the usage service create and copy these records. toCsv and
 * toString share one field-to-text mapping in toStringArray, and readCsv relies on its column
 * order and parseTimestamp to read rows back.
 */
package ch.garmevio.battery.core.usage;

import ch.garmevio.common.tools.Tools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class UsageRecord {
    public long timestamp;
    /**
     * Fraction of full charge; the CSV shows it multiplied by 100 and rounded.
     */
    public float charge;
    public float voltage;
    public float temperature;
    public int plugged;
    public int status;
    public boolean screenOn;
    public boolean wifiOn;
    public boolean mobileOn;
    public boolean bluetoothOn;
    /**
     * Set only by the copy constructor or by direct assignment; the other constructors leave it
     * false.
     */
    public boolean hardwareGpsOn;

    public UsageRecord(long timestamp,
                       float chargeValue,
                       float voltage,
                       float temperature,
                       int plugged,
                       int status,
                       boolean screenOn,
                       boolean wifiOn,
                       boolean mobileOn,
                       boolean bluetoothOn) {
        this.timestamp = timestamp;
        this.charge = chargeValue;
        this.voltage = voltage;
        this.temperature = temperature;
        this.plugged = plugged;
        this.status = status;
        this.screenOn = screenOn;
        this.wifiOn = wifiOn;
        this.mobileOn = mobileOn;
        this.bluetoothOn = bluetoothOn;
    }

    /**
     * Every field except timestamp and plug state keeps its Java default of 0 or false.
     */
    public UsageRecord(long timestamp, int plugged) {
        this.timestamp = timestamp;
        this.plugged = plugged;
    }

    /**
     * Copies every field, including hardwareGpsOn, which the ten-argument constructor cannot set.
     */
    public UsageRecord(UsageRecord usageRecord) {
        timestamp = usageRecord.timestamp;
        charge = usageRecord.charge;
        voltage = usageRecord.voltage;
        temperature = usageRecord.temperature;
        plugged = usageRecord.plugged;
        status = usageRecord.status;
        screenOn = usageRecord.screenOn;
        wifiOn = usageRecord.wifiOn;
        mobileOn = usageRecord.mobileOn;
        bluetoothOn = usageRecord.bluetoothOn;
        hardwareGpsOn = usageRecord.hardwareGpsOn;
    }

    public static long parseTimestamp(String timestamp) {
        long time = 0;
        try {
            // Uses the default time zone, as toStringArray does, so exported times read back the
            // same; single-digit months and days still parse. A parse error becomes
            // IllegalArgumentException, which readCsv catches to skip the line.
            SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            Date date = format.parse(timestamp);
            time = date.getTime();
        } catch (ParseException pe) {
            throw new IllegalArgumentException(pe);
        }
        return time;
    }

    public static String getCsvHeader() {
        return Tools.join(UsageLabels.getHeaders(), ",");
    }

    private String[] toStringArray() {
        Calendar cal = new GregorianCalendar();
        cal.setTimeInMillis(timestamp);
        // Calendar months are zero-based, hence the +1. Date parts are unpadded, while hours,
        // minutes and seconds are zero-padded with Locale.US digits.
        String timestampString = "" + cal.get(Calendar.YEAR) + "/" + (cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.DAY_OF_MONTH) + " " +
                String.format(Locale.US, "%02d", cal.get(Calendar.HOUR_OF_DAY)) + ":" + String.format(Locale.US, "%02d", cal.get(Calendar.MINUTE)) + ":" + String.format(Locale.US, "%02d", cal.get(Calendar.SECOND));
        // Example: a charge of 0.456 becomes "46".
        String chargeLevel = "" + Math.round(charge * 100);
        String chargeVoltage = "" + voltage;
        String chargeTemperature = UsageLabels.formatValue(temperature);
        String chargePlugged = UsageLabels.pluggedToString(plugged);
        String chargeStatus = UsageLabels.statusToString(status);

        String chargeScreen = UsageLabels.screenLabel(screenOn);
        String chargeWifi = UsageLabels.wifiLabel(wifiOn);
        String chargeMobile = UsageLabels.mobileLabel(mobileOn);
        String chargeBluetooth = UsageLabels.bluetoothLabel(bluetoothOn);

        // Ten columns in the order readCsv expects; hardwareGpsOn is not exported.
        return new String[]{timestampString, chargeLevel, chargeVoltage, chargeTemperature, chargePlugged, chargeStatus,
                chargeScreen, chargeWifi, chargeMobile, chargeBluetooth};
    }

    public String toCsv() {
        return Tools.join(toStringArray(), ",");
    }

    @Override
    public String toString() {
        return Tools.join(toStringArray(), " - ");
    }
}
