/*
 * Lookup tables from enum ordinal to a case number, for switching over AppConstants.EventType and
 * ScreenId. Each array has one slot per enum constant. Listed constants map to 1 upwards, and any
 * constant not listed stays 0. For example, EVENT_TYPE_CASES at COMMAND_FAILURE's ordinal holds 3.
 * Both tables are filled once, in the static initializer, when the class loads.
 */
package com.prireto.incar.controller.utilities;

import com.prireto.incar.crypto.AppConstants;

public final class SwitchMaps {
  /**
   * Sizing from values() makes the length match the enum, so indexing by any constant's ordinal
   * stays in range.
   */
  public static final int[] EVENT_TYPE_CASES = new int[AppConstants.EventType.values().length];
  public static final int[] SCREEN_ID_CASES;

  static {
    EVENT_TYPE_CASES[AppConstants.EventType.AUTHENTICATION_FAILURE.ordinal()] = 1;
    EVENT_TYPE_CASES[AppConstants.EventType.AUTHENTICATION_SUCCESSFUL.ordinal()] = 2;
    EVENT_TYPE_CASES[AppConstants.EventType.COMMAND_FAILURE.ordinal()] = 3;
    EVENT_TYPE_CASES[AppConstants.EventType.SESSION_SUCCESSFUL.ordinal()] = 4;
    EVENT_TYPE_CASES[AppConstants.EventType.COMMAND_SUCCESSFUL.ordinal()] = 5;
    EVENT_TYPE_CASES[AppConstants.EventType.SESSION_FAILURE.ordinal()] = 6;
    EVENT_TYPE_CASES[AppConstants.EventType.DEMO_MODE_ENTRY.ordinal()] = 7;
    EVENT_TYPE_CASES[AppConstants.EventType.DEVICE_NAME_CHANGE.ordinal()] = 8;
    // Sized the same way as the event table. The eleven screens listed below get 1 through 11 in
    // order.
    SCREEN_ID_CASES = new int[AppConstants.ScreenId.values().length];
    SCREEN_ID_CASES[AppConstants.ScreenId.AUTHENTICATION_SCREEN.ordinal()] = 1;
    SCREEN_ID_CASES[AppConstants.ScreenId.CLIMATE_SCREEN.ordinal()] = 2;
    SCREEN_ID_CASES[AppConstants.ScreenId.CLIMATE_SCREEN_DEMO.ordinal()] = 3;
    SCREEN_ID_CASES[AppConstants.ScreenId.DATA_PRIVACY_SCREEN.ordinal()] = 4;
    SCREEN_ID_CASES[AppConstants.ScreenId.HELP_SCREEN.ordinal()] = 5;
    SCREEN_ID_CASES[AppConstants.ScreenId.LEGAL_SCREEN.ordinal()] = 6;
    SCREEN_ID_CASES[AppConstants.ScreenId.MASSAGE_SCREEN.ordinal()] = 7;
    SCREEN_ID_CASES[AppConstants.ScreenId.MASSAGE_SCREEN_DEMO.ordinal()] = 8;
    SCREEN_ID_CASES[AppConstants.ScreenId.OPEN_SOURCE_SOFTWARE_SCREEN.ordinal()] = 9;
    SCREEN_ID_CASES[AppConstants.ScreenId.TEMPERATURE_SCREEN.ordinal()] = 10;
    SCREEN_ID_CASES[AppConstants.ScreenId.TEMPERATURE_SCREEN_DEMO.ordinal()] = 11;
  }
}
