/*
 * Wraps a Runnable so that a java.util.Timer runs it on the given activity's UI thread, doing
 * nothing if either is null.
 */
package com.belrito.zsdk.gui;

import android.app.Activity;

import java.util.TimerTask;

public class MobileTimerTask extends TimerTask {

  private Activity activity;
  private Runnable action;

  public MobileTimerTask(Activity activity,  Runnable action) {
    this.activity = activity;
    this.action = action;
  }

  @Override
  public void run() {
    if (activity != null && action != null) {
      activity.runOnUiThread(action);
    }
  }
}
