package com.prireto.incar.controller.utilities;

import com.prireto.incar.crypto.AppConstants;

/**
 * Lookup tables that turn an enum constant's ordinal into a case number for switch statements.
 */
public final class SwitchMaps {
  /**
   * Sized from values().length, so every constant has a slot. Constants not listed keep the
   * default 0 and match no case.
   */
  public static final int[] $SwitchMap$com$jlr$incar$crypto$AppConstants$ServerEvent = new int[AppConstants.EventType.values().length];
  public static final int[] $SwitchMap$com$jlr$incar$crypto$AppConstants$Screen;

  static {
    // Numbers start at 1 because 0 is left for unlisted constants. Example: the slot at
    // AUTHENTICATION_FAILURE.ordinal() holds 1. The tables are filled by ordinal when this class
    // loads, so reordering the enum constants keeps them correct.
    $SwitchMap$com$jlr$incar$crypto$AppConstants$ServerEvent[AppConstants.EventType.AUTHENTICATION_FAILURE.ordinal()] = 1;
    $SwitchMap$com$jlr$incar$crypto$AppConstants$ServerEvent[AppConstants.EventType.AUTHENTICATION_SUCCESSFUL.ordinal()] = 2;
    $SwitchMap$com$jlr$incar$crypto$AppConstants$ServerEvent[AppConstants.EventType.COMMAND_FAILURE.ordinal()] = 3;
    $SwitchMap$com$jlr$incar$crypto$AppConstants$ServerEvent[AppConstants.EventType.SESSION_SUCCESSFUL.ordinal()] = 4;
    $SwitchMap$com$jlr$incar$crypto$AppConstants$ServerEvent[AppConstants.EventType.COMMAND_SUCCESSFUL.ordinal()] = 5;
    $SwitchMap$com$jlr$incar$crypto$AppConstants$ServerEvent[AppConstants.EventType.SESSION_FAILURE.ordinal()] = 6;
    $SwitchMap$com$jlr$incar$crypto$AppConstants$ServerEvent[AppConstants.EventType.DEMO_MODE_ENTRY.ordinal()] = 7;
    $SwitchMap$com$jlr$incar$crypto$AppConstants$ServerEvent[AppConstants.EventType.DEVICE_NAME_CHANGE.ordinal()] = 8;
    // The field is final with no initializer, so it must be assigned here before its slots are
    // filled.
    $SwitchMap$com$jlr$incar$crypto$AppConstants$Screen = new int[AppConstants.ScreenId.values().length];
    $SwitchMap$com$jlr$incar$crypto$AppConstants$Screen[AppConstants.ScreenId.AUTHENTICATION_SCREEN.ordinal()] = 1;
    $SwitchMap$com$jlr$incar$crypto$AppConstants$Screen[AppConstants.ScreenId.CLIMATE_SCREEN.ordinal()] = 2;
    $SwitchMap$com$jlr$incar$crypto$AppConstants$Screen[AppConstants.ScreenId.CLIMATE_SCREEN_DEMO.ordinal()] = 3;
    $SwitchMap$com$jlr$incar$crypto$AppConstants$Screen[AppConstants.ScreenId.DATA_PRIVACY_SCREEN.ordinal()] = 4;
    $SwitchMap$com$jlr$incar$crypto$AppConstants$Screen[AppConstants.ScreenId.HELP_SCREEN.ordinal()] = 5;
    $SwitchMap$com$jlr$incar$crypto$AppConstants$Screen[AppConstants.ScreenId.LEGAL_SCREEN.ordinal()] = 6;
    $SwitchMap$com$jlr$incar$crypto$AppConstants$Screen[AppConstants.ScreenId.MASSAGE_SCREEN.ordinal()] = 7;
    $SwitchMap$com$jlr$incar$crypto$AppConstants$Screen[AppConstants.ScreenId.MASSAGE_SCREEN_DEMO.ordinal()] = 8;
    $SwitchMap$com$jlr$incar$crypto$AppConstants$Screen[AppConstants.ScreenId.OPEN_SOURCE_SOFTWARE_SCREEN.ordinal()] = 9;
    $SwitchMap$com$jlr$incar$crypto$AppConstants$Screen[AppConstants.ScreenId.TEMPERATURE_SCREEN.ordinal()] = 10;
    $SwitchMap$com$jlr$incar$crypto$AppConstants$Screen[AppConstants.ScreenId.TEMPERATURE_SCREEN_DEMO.ordinal()] = 11;
  }
}
