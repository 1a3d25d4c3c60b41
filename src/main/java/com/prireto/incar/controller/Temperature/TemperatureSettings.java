/*
 * Holds one seat heating state: a power flag, an intensity, the heated zone and three on/off
 * switches. Callers read and change it through getters and setters. The index methods turn the
 * enum values into small selector positions: zone BACK gives 1, and an armrest set to OFF gives 0.
 * The footrest and level accessors read and write the same fields as pocket map and intensity, so
 * both names always agree.
 */
package com.prireto.incar.controller.Temperature;

import java.util.Objects;

import com.prireto.incar.crypto.AppConstants;

public final class TemperatureSettings implements Cloneable {
  private boolean powered;
  private int intensity;
  private AppConstants.SeatHeatZone mode;
  private AppConstants.OnOff armRest;
  private AppConstants.OnOff calfRest;
  private AppConstants.OnOff pocketMap;

  /**
   * A shallow copy is enough here because every field is a primitive or an enum constant. Since
   * the class implements Cloneable, super.clone does not throw.
   */
  @Override
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }

  public final void setPowered(boolean powered) {
    this.powered = powered;
  }

  public final void setIntensity(int intensity) {
    this.intensity = intensity;
  }

  public final void setMode(AppConstants.SeatHeatZone mode) {
    this.mode = mode;
  }

  public final void setArmRest(AppConstants.OnOff armRest) {
    this.armRest = armRest;
  }

  public final void setCalfRest(AppConstants.OnOff calfRest) {
    this.calfRest = calfRest;
  }

  public final void setPocketMap(AppConstants.OnOff pocketMap) {
    this.pocketMap = pocketMap;
  }

  public final boolean getPowered() {
    return this.powered;
  }

  public final int getIntensity() {
    return this.intensity;
  }

  public final AppConstants.SeatHeatZone getMode() {
    return this.mode;
  }

  public final AppConstants.OnOff getArmRest() {
    return this.armRest;
  }

  public final AppConstants.OnOff getCalfRest() {
    return this.calfRest;
  }

  public final AppConstants.OnOff getPocketMap() {
    return this.pocketMap;
  }

  @Override
  public String toString() {
    return "Powered: " + this.powered + ", Intensity = " + this.intensity + ", Mode = " + this.mode
        + ", ArmRest = " + this.armRest + ", CalfRest = " + this.calfRest + ", PocketMap = "
        + this.pocketMap;
  }

  // Position of the heated zone in the selector; unknown zones fall back to 0.
  public final int modeIndex() {
    // A null zone, which setMode allows, fails every comparison and also yields 0, the same as
    // BACKBOTTOM. Mode NONE yields 3.
    return this.mode == AppConstants.SeatHeatZone.BACKBOTTOM
        ? 0
        : (this.mode == AppConstants.SeatHeatZone.BACK
            ? 1
            : (this.mode == AppConstants.SeatHeatZone.BOTTOM
                ? 2
                : (this.mode == AppConstants.SeatHeatZone.NONE ? 3 : 0)));
  }

  // 0 when switched off, 1 otherwise.
  public final int armRestIndex() {
    // A null armrest, which setArmRest allows, is not OFF and so yields 1.
    return this.armRest == AppConstants.OnOff.OFF ? 0 : 1;
  }

  public final int calfRestIndex() {
    // Same rule as the armrest: only OFF gives 0, and a null calf rest gives 1.
    return this.calfRest == AppConstants.OnOff.OFF ? 0 : 1;
  }

  public final int pocketMapIndex() {
    return this.pocketMap == AppConstants.OnOff.OFF ? 0 : 1;
  }

  /*
   * The seat touch areas call the pocket map the footrest and the intensity the level.
   */
  public final AppConstants.OnOff getFootRest() {
    return this.pocketMap;
  }

  public final void setFootRest(AppConstants.OnOff footRest) {
    this.pocketMap = footRest;
  }

  public final int footRestIndex() {
    // Delegating keeps this equal to pocketMapIndex, since both read the pocket map field.
    return pocketMapIndex();
  }

  public final int getLevel() {
    return this.intensity;
  }

  /**
   * Copies all six fields without the null checks of the full constructor, so nulls left by
   * setters carry over. A null source throws NullPointerException.
   */
  public TemperatureSettings(TemperatureSettings from) {
    this.powered = from.powered;
    this.intensity = from.intensity;
    this.mode = from.mode;
    this.armRest = from.armRest;
    this.calfRest = from.calfRest;
    this.pocketMap = from.pocketMap;
  }

  /**
   * Intensity is stored without any range check. Only the four object arguments are checked for null.
   */
  public TemperatureSettings(boolean powered, int intensity, AppConstants.SeatHeatZone mode, AppConstants.OnOff armRest, AppConstants.OnOff calfRest, AppConstants.OnOff pocketMap) {
    // The checks run before any assignment, so a null argument throws NullPointerException naming
    // the parameter, and no object is returned.
    Objects.requireNonNull(mode, "mode");
    Objects.requireNonNull(armRest, "armRest");
    Objects.requireNonNull(calfRest, "calfRest");
    Objects.requireNonNull(pocketMap, "pocketMap");
    this.powered = powered;
    this.intensity = intensity;
    this.mode = mode;
    this.armRest = armRest;
    this.calfRest = calfRest;
    this.pocketMap = pocketMap;
  }
}
