/*
 * Holds one climate zone's settings: power, blower speed, airflow mode, auto and lock flags, a
 * min/max pair, and a temperature. The temperature is kept as an index into the MessageIds tables
 * plus the matching table value in the current units. setIndex range-checks an index and refreshes
 * value from the table for tempUnits. setTemperature maps a raw reading onto an index, clamping
 * far-out values to the table ends and otherwise looking for an exact table entry. Instances can
 * be copied field by field through the copy constructor or clone.
 */
package com.prireto.incar.controller.Climate;

import java.util.Objects;

import com.prireto.incar.crypto.AppConstants.AirflowMode;
import com.prireto.incar.crypto.AppConstants.TemperatureUnit;
import com.prireto.incar.crypto.ClimateConstants.MessageIds;
import com.prireto.incar.crypto.PreferenceStore.AppLogger;

/**
 * Implementing Cloneable lets clone rely on Object.clone, which copies each field but not the
 * objects they refer to.
 */
public final class ClimateSettings implements Cloneable {
    private int blowerSpeed;
    private AirflowMode airDistribution;
    private boolean autoMode;
    private int index;
    private double minTemp;
    private double maxTemp;
    private TemperatureUnit tempUnits;
    private boolean front;
    /**
     * Temperature in tempUnits, read from the table at index; minTemp and maxTemp are stored
     * separately and play no part in choosing it.
     */
    private double value;
    private boolean locked;
    private boolean powered;

    public final int getBlowerSpeed() {
        return this.blowerSpeed;
    }

    /**
     * Example in Celsius: say the min table entry is T. A value of T - 0.5 is at least 0.44449
     * below it and snaps to the min index. T - 0.3 passes the clamp, matches no entry within 1e-5,
     * and leaves index and value unchanged.
     */
    public final void setTemperature(double value) {
        // Values clearly outside the table snap to its first or last entry
        if (this.tempUnits == TemperatureUnit.CENTIGRADE) {
            if ((MessageIds.INSTANCE.getCelsiusTemperatures()[MessageIds.INSTANCE.getMinTemperatureIndex()] - value) >= 0.44449) {
                setIndex(MessageIds.INSTANCE.getMinTemperatureIndex());
                return;
            }
            if ((value - MessageIds.INSTANCE.getCelsiusTemperatures()[MessageIds.INSTANCE.getMaxTemperatureIndex()]) >= 0.44449) {
                setIndex(MessageIds.INSTANCE.getMaxTemperatureIndex());
                return;
            }
        } else if (this.tempUnits == TemperatureUnit.FARENHEIGHT) {
            // Fahrenheit uses a wider 0.99999 margin than Celsius.
            if ((MessageIds.INSTANCE.getFahrenheitTemperatures()[MessageIds.INSTANCE.getMinTemperatureIndex()] - value) >= 0.99999) {
                setIndex(MessageIds.INSTANCE.getMinTemperatureIndex());
                return;
            }
            if ((value - MessageIds.INSTANCE.getFahrenheitTemperatures()[MessageIds.INSTANCE.getMaxTemperatureIndex()]) >= 0.99999) {
                setIndex(MessageIds.INSTANCE.getMaxTemperatureIndex());
                return;
            }
        }
        // The scan runs from the min to the max index inclusive.
        int index = MessageIds.INSTANCE.getMinTemperatureIndex();
        int maxIndex = MessageIds.INSTANCE.getMaxTemperatureIndex();
        if (index <= maxIndex) {
            while (true) {
                if (this.tempUnits == TemperatureUnit.CENTIGRADE) {
                    double difference = Math.abs(MessageIds.INSTANCE.getCelsiusTemperatures()[index] - value);
                    double tolerance = 1e-5;
                    if (difference <= tolerance) {
                        setIndex(index);
                        return;
                    }
                } else if (this.tempUnits == TemperatureUnit.FARENHEIGHT) {
                    double difference = Math.abs(MessageIds.INSTANCE.getFahrenheitTemperatures()[index] - value);
                    double tolerance = 1e-5;
                    if (difference <= tolerance) {
                        setIndex(index);
                        return;
                    }
                }
                // Returning on maxIndex before incrementing keeps the scan from reading past the
                // last allowed index.
                if (index != maxIndex) {
                    index++;
                } else {
                    return;
                }
            }
        }
    }

    /**
     * Accepts 0 through 7 inclusive; anything else, such as 8 or -1, is logged as an error and the
     * previous speed stays.
     */
    public final void setBlowerSpeed(int blowerSpeed) {
        if (blowerSpeed < 0 || blowerSpeed > 7) {
            StringBuilder sb = new StringBuilder();
            sb.append("Incorrect Blower Speed ");
            sb.append(blowerSpeed);
            AppLogger.INSTANCE.log("ERROR", sb.toString());
            return;
        }
        this.blowerSpeed = blowerSpeed;
    }

    public final void setAirDistribution(AirflowMode airflowMode) {
        this.airDistribution = airflowMode;
    }

    /**
     * Only stores the unit; value keeps the number read under the old unit until the next setIndex
     * or matching setTemperature.
     */
    public final void setTempUnits(TemperatureUnit temperatureUnit) {
        this.tempUnits = temperatureUnit;
    }

    public final void setLocked(boolean locked) {
        this.locked = locked;
    }

    public final void setMinTemp(double minTemp) {
        this.minTemp = minTemp;
    }

    /**
     * An out-of-range index is logged and ignored, leaving index and value as they were. With a
     * unit other than the two known ones, index updates but value keeps its old number.
     */
    public final void setIndex(int index) {
        if (index < MessageIds.INSTANCE.getMinTemperatureIndex() || index > MessageIds.INSTANCE.getMaxTemperatureIndex()) {
            StringBuilder sb = new StringBuilder();
            sb.append("Out of range Index ");
            sb.append(index);
            AppLogger.INSTANCE.log("ERROR", sb.toString());
            return;
        }
        this.index = index;
        if (this.tempUnits == TemperatureUnit.CENTIGRADE) {
            this.value = MessageIds.INSTANCE.getCelsiusTemperatures()[index];
        } else if (this.tempUnits == TemperatureUnit.FARENHEIGHT) {
            this.value = MessageIds.INSTANCE.getFahrenheitTemperatures()[index];
        }
    }

    public final void setPowered(boolean powered) {
        this.powered = powered;
    }

    public final boolean isLocked() {
        return this.locked;
    }

    /**
     * Getters under the property names the Kotlin callers use (front, locked, powered, autoMode,
     * maxTemp). The first four return the same fields as the is-getters.
     */
    public final boolean getLocked() {
        return this.locked;
    }

    public final boolean getFront() {
        return this.front;
    }

    public final boolean getPowered() {
        return this.powered;
    }

    public final boolean getAutoMode() {
        return this.autoMode;
    }

    public final double getMaxTemp() {
        return this.maxTemp;
    }

    public final void setMaxTemp(double maxTemp) {
        this.maxTemp = maxTemp;
    }

    public final boolean isPowered() {
        return this.powered;
    }

    public final void setFront(boolean front) {
        this.front = front;
    }

    public final boolean isFront() {
        return this.front;
    }

    public final boolean isAutoMode() {
        return this.autoMode;
    }

    public final void setAutoMode(boolean autoMode) {
        this.autoMode = autoMode;
    }

    /**
     * Object.clone copies all eleven fields, so the result carries the same values as the copy
     * constructor's.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public final int getIndex() {
        return this.index;
    }

    public final double getValue() {
        return this.value;
    }

    public final TemperatureUnit getTempUnits() {
        return this.tempUnits;
    }

    public final AirflowMode getAirDistribution() {
        return this.airDistribution;
    }

    /**
     * Labels differ from field names: blowerSpeed prints as Intensity, tempUnits as HVACUnits and
     * locked as Lock.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Powered: ");
        sb.append(this.powered);
        sb.append(", ");
        sb.append("Intensity = ");
        sb.append(getBlowerSpeed());
        sb.append(", ");
        sb.append("Mode = ");
        sb.append(this.airDistribution);
        sb.append(", ");
        sb.append("Auto = ");
        sb.append(this.autoMode);
        sb.append(", ");
        sb.append("Index = ");
        sb.append(getIndex());
        sb.append(", ");
        sb.append("Min = ");
        sb.append(this.minTemp);
        sb.append(", ");
        sb.append("Max = ");
        sb.append(this.maxTemp);
        sb.append(", ");
        sb.append("HVACUnits = ");
        sb.append(this.tempUnits);
        sb.append(", ");
        sb.append("Front = ");
        sb.append(this.front);
        sb.append(", ");
        sb.append("Value = ");
        sb.append(this.value);
        sb.append(", ");
        sb.append("Lock = ");
        sb.append(this.locked);
        return sb.toString();
    }

    /**
     * Copies every field, including index and value as they stand; a null argument throws
     * NullPointerException on the first read.
     */
    public ClimateSettings(ClimateSettings climateSettings) {
        this.powered = climateSettings.powered;
        this.blowerSpeed = climateSettings.blowerSpeed;
        this.airDistribution = climateSettings.airDistribution;
        this.autoMode = climateSettings.autoMode;
        this.index = climateSettings.index;
        this.minTemp = climateSettings.minTemp;
        this.maxTemp = climateSettings.maxTemp;
        this.tempUnits = climateSettings.tempUnits;
        this.front = climateSettings.front;
        this.value = climateSettings.value;
        this.locked = climateSettings.locked;
    }

    /**
     * Unlike the setters, this stores blowerSpeed and index without range checks. The index is
     * bounded only by the table lookup, which throws ArrayIndexOutOfBoundsException for a position
     * outside the array.
     */
    public ClimateSettings(boolean powered, boolean autoMode, int blowerSpeed, int index, AirflowMode airflowMode, double minTemp, double maxTemp, TemperatureUnit temperatureUnit, boolean front, boolean locked) {
        Objects.requireNonNull(airflowMode, "airDistribution");
        Objects.requireNonNull(temperatureUnit, "tempUnits");
        this.powered = powered;
        this.autoMode = autoMode;
        this.blowerSpeed = blowerSpeed;
        this.airDistribution = airflowMode;
        this.index = index;
        this.minTemp = minTemp;
        this.maxTemp = maxTemp;
        this.tempUnits = temperatureUnit;
        // value starts from the Celsius table and is overwritten only for FARENHEIGHT, so any
        // other unit keeps the Celsius entry.
        this.value = MessageIds.INSTANCE.getCelsiusTemperatures()[index];
        if (temperatureUnit == TemperatureUnit.FARENHEIGHT) {
            this.value = MessageIds.INSTANCE.getFahrenheitTemperatures()[index];
        }
        this.front = front;
        this.locked = locked;
    }
}
