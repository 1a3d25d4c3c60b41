/*
 * Holds two ints fixed at construction; nothing in the class changes them afterwards.
 */
package com.prireto.incar.controller.command;

public final class IntPair {
  private int first;
  private int second;

  public final int getFirst() {
    return this.first;
  }

  public final int getSecond() {
    return this.second;
  }

  public IntPair(int first, int second) {
    this.first = first;
    this.second = second;
  }
}
