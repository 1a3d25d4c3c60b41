package com.prireto.incar.controller.Seats;

import com.prireto.incar.crypto.AppConstants;

// Maps seat mode ordinals to the case numbers used by switch statements.
public final class ModeSwitchMap {
    /**
     * Modes not set below keep 0, which matches no case; TEMPERATURE maps to case 1 and MASSAGE to
     * case 2.
     */
    public static final int[] SEAT_CHANGE_EVENT_CASES =
            new int[AppConstants.SeatChangeEvent.values().length];

    static {
        SEAT_CHANGE_EVENT_CASES[AppConstants.SeatChangeEvent.TEMPERATURE.ordinal()] = 1;
        SEAT_CHANGE_EVENT_CASES[AppConstants.SeatChangeEvent.MASSAGE.ordinal()] = 2;
    }
}
