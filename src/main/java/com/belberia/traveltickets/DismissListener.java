/*
 * Dispatches the stored TaskMessage callback each time the dialog it is attached to is dismissed,
 * and keeps the AppStart it was created for.
 */
package com.belberia.traveltickets;

import android.content.DialogInterface;

import com.evvinia.lib.utility.TaskMessage;

class DismissListener implements DialogInterface.OnDismissListener {
  final TaskMessage callback;
  final AppStart activity;
  DismissListener(AppStart activity,TaskMessage callback) {
    this.activity=activity;
    this.callback=callback;
  }
  @Override
  public void onDismiss(DialogInterface dialog) {
    callback.dispatch();
  }
}
