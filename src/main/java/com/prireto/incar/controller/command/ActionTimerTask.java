package com.prireto.incar.controller.command;

import b.c.a.a_2;
import b.c.b.c_2;
import b.d_2;

import java.util.TimerTask;

public final class ActionTimerTask extends TimerTask {
  private final a_2<d_2> action;

  /**
   * Runs the stored action on the Timer's thread each time the task fires.
   */
  @Override
  public void run() {
    this.action.a();
  }

  public ActionTimerTask(a_2<d_2> method) {
    c_2.b(method, "method");
    action = method;
  }
}
