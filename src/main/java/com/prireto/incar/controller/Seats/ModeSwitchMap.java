package com.prireto.incar.controller.Seats;

import com.prireto.incar.crypto.AppConstants;

// Maps seat mode ordinals to the case numbers used by switch statements.
public final class ModeSwitchMap {
    /**
     * Modes not set below keep 0, which matches no case; TEMPERATURE maps to case 1 and MASSAGE to
     * case 2.
     */
    public static final int[] $SwitchMap$com$jlr$incar$crypto$AppConstants$SeatMode =
            new int[AppConstants.SeatChangeEvent.values().length];

    static {
        $SwitchMap$com$jlr$incar$crypto$AppConstants$SeatMode[AppConstants.SeatChangeEvent.TEMPERATURE.ordinal()] = 1;
        $SwitchMap$com$jlr$incar$crypto$AppConstants$SeatMode[AppConstants.SeatChangeEvent.MASSAGE.ordinal()] = 2;
    }
}
