package com.belberia.traveltickets;

import android.app.Activity;
import android.content.Intent;

class PreferencesLauncher implements Runnable
{
  final BaseActivity owner;
  final Activity activity;

  PreferencesLauncher(BaseActivity owner,Activity activity) {
    this.owner=owner;
    this.activity=activity;
  }
  @Override
  public void run() {
    // Request code 11100 routes the return to BaseActivity.onActivityResult, which refreshes
    // the window flags and adverts and recreates the theme.
    activity.startActivityForResult(new Intent(activity,ScreenPreferences.class),11100);
  }
}
