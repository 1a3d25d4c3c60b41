/*
 * Wraps a Runnable as a TimerTask so a java.util.Timer can schedule it; run calls the action on
 * the timer's thread.
 */
package com.prireto.incar.controller.command;

import java.util.Objects;
import java.util.TimerTask;

public final class ActionTimerTask extends TimerTask {
  private final Runnable action;

  @Override
  public void run() {
    this.action.run();
  }

  public ActionTimerTask(Runnable method) {
    Objects.requireNonNull(method, "method");
    action = method;
  }
}
