/*
 * Holds which of the charge, voltage and temperature sub-charts are shown and whether the
 * additional-data panel is open, in a form Gson writes to preferences. The three chart setters
 * return this for chaining, but setAdditionalData returns nothing.
 */
package ch.garmevio.battery.core.graph;

public class GraphState {
    private boolean charge;

    private boolean voltage;
    private boolean temperature;

    private boolean additionalData;

    public boolean isCharge() {
        return this.charge;
    }

    public boolean isAdditionalData() {
        return this.additionalData;
    }

    public boolean isTemperature() {
        return this.temperature;
    }

    public boolean isVoltage() {
        return this.voltage;
    }

    public GraphState setCharge(boolean charge) {
        this.charge = charge;
        return this;
    }

    public void setAdditionalData(boolean visible) {
        this.additionalData = visible;
    }

    public GraphState setTemperature(boolean temperature) {
        this.temperature = temperature;
        return this;
    }

    public GraphState setVoltage(boolean voltage) {
        this.voltage = voltage;
        return this;
    }
}
