/*
 * Mutable value holding a seat massage state: power flag, intensity, zone and program. Setters
 * clamp or reject bad input, while both constructors store values unchecked.
 */
package com.prireto.incar.controller.Massage;

import com.prireto.incar.crypto.PreferenceStore;

public final class MassageStatus {
    private int intensity;
    private boolean powered;
    private int zone;
    private int program;

    /**
     * Copy constructor; the fields are ints and a boolean, so the copy shares nothing with the
     * source.
     */
    public MassageStatus(MassageStatus massageStatus) {
        powered = massageStatus.isPowered();
        intensity = massageStatus.getIntensity();
        zone = massageStatus.getZone();
        program = massageStatus.getProgram();
    }

    public MassageStatus(boolean powered, int intensity, int zone, int program) {
        this.powered = powered;
        this.intensity = intensity;
        this.zone = zone;
        this.program = program;
    }

    public final int getIntensity() {
        return intensity;
    }

    public final void setIntensity(int intensity) {
        // Negative intensity is raised to 0, e.g. -3 becomes 0; there is no upper bound.
        if (intensity < 0) {
            intensity=0;
        }
        this.intensity = intensity;
    }

    public final void setPowered(boolean powered) {
        this.powered = powered;
    }

    public final int getZone() {
        return zone;
    }

    public final void setZone(int zone) {
        if (zone < 0) {
            zone=0;
        }
        this.zone = zone;
    }

    public final int getProgram() {
        return program;
    }

    public final void setProgram(int program) {
        // Out-of-range values are logged and ignored: with program 2, setProgram(7) logs and
        // leaves 2.
        if (program < 0 || program > 4) {
            PreferenceStore.AppLogger.INSTANCE.log("SeatMassageStatus", "Massage Program Out Of Range (0-4)");
            program = this.program;
        }
        this.program = program;
    }

    public final boolean isPowered() {
        return powered;
    }

    /**
     * Returns the same value as isPowered.
     */
    public final boolean getPowered() { return powered; }

    @Override
    public String toString() {
        return "Powered: " + powered + ", Intensity = " + getIntensity() + ", Zone = " + getZone() + ", Program = " + getProgram();
    }
}
