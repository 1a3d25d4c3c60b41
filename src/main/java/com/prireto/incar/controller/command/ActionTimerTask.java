package com.prireto.incar.controller.command;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import java.util.TimerTask;

public final class ActionTimerTask extends TimerTask {
  private final Function0<Unit> action;

  /**
   * Runs the stored action on the Timer's thread each time the task fires.
   */
  @Override
  public void run() {
    this.action.invoke();
  }

  public ActionTimerTask(Function0<Unit> method) {
    Intrinsics.checkNotNullParameter(method, "method");
    action = method;
  }
}
