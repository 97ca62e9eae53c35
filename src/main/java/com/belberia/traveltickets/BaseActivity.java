/*
 * Abstract base for the app's screens. It loads settings and GDPR consent before the drawer
 * activity is created, routes drawer and help choices, and refreshes adverts on a 60-second timer.
 * The static mainHandler is repointed to the current screen's screenHandler on create, restart and
 * resume, so background posters reach the screen most recently shown. Incoming TaskMessages go to
 * handleResult on the UI thread, which subclasses extend. The generation counter ties each timer
 * chain to one refresh.
 */
package com.belberia.traveltickets;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.WindowManager;

import app.ui.DrawerListActivity;
import app.util.AppUtils;
import com.evvinia.lib.centraldata.CentralConfig;
import com.evvinia.lib.centraldata.CloudHelper;
import com.evvinia.lib.utility.AppLog;
import com.evvinia.lib.utility.TaskMessage;
import com.evvinia.lib.utility.UiHelper;

import app.util.TextBuilder;

import java.util.Calendar;

public abstract class BaseActivity extends DrawerListActivity
{
  /**
   * Shared by all screens. DelayedResult reads it from a background thread, so it must hold the
   * handler of the screen that is showing.
   */
  public static Handler mainHandler=null;
  protected String screenTag="screen-home";
  protected BaseActivity self=this;
  protected AlertDialog dialog=null;
  protected boolean showAds=false;
  private int generation=0; //bumped to cancel pending advert refresh timers

    @Override
    protected void onCreate(Bundle savedInstanceState) {
      // Settings, preferences and consent are set up before super.onCreate, so they exist before
      // the drawer base class creates itself.
      AppUtils.initialise(this);
      AppSettings.initSettings(this);
      SharedPreferences prefs=AppSettings.getAppPreferences(this);
      AppSettings.applyGdprConsent(prefs);
      super.onCreate(savedInstanceState);
      mainHandler=screenHandler;
      if (CentralConfig.keepScreenOn) this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onResume() {
      super.onResume();
      // Repointed on every resume so that results reach the visible screen and not one left in the
      // back stack.
      mainHandler=screenHandler;
      AppSettings.initSettings(this);
      refreshWindowFlags();
    }

    @Override
    protected void onRestart() {
      super.onRestart();
      mainHandler=screenHandler;
      AppSettings.initSettings(this);
    }

    @Override
    protected void onPause() {
      // Bumping the counter first means a timer that is already posted sees a stale generation on
      // its next run and stops.
      generation++;
      super.onPause();
      if (dialog!=null) {
        try {
          dialog.dismiss();
          dialog=null;
        }
        catch (Exception ex) { }
      }
    }

    @Override
    protected void onDestroy() {
      generation++;
      super.onDestroy();
      if (dialog!=null) {
        try {
          dialog.dismiss();
          dialog=null;
        }
        catch (Exception ex) { }
      }
    }

    /**
     * Repeats every 60 s while self and mainHandler are set, CentralConfig.hasAccess is false and
     * gen still matches generation. Example: refreshAdverts sets generation to 4 and calls with
     * refresh false, so nothing refreshes now. 60 s later the gen-4 run refreshes and posts again,
     * unless onPause has moved generation to 5, which ends the chain.
     */
    private void scheduleRefresh(boolean refresh,int gen) {
      if (self==null) return;
      if (mainHandler==null) return;
      if (CentralConfig.hasAccess()) return; //advert access
      if (gen!=generation) return; //stale timer
      if (refresh) {
        AppLog.warn("home","refresh adverts (timed) "+gen);
        CloudHelper.refreshAdvertViews(this,false,false,null);
      }
      mainHandler.postDelayed(
         new Runnable() {
           @Override
           public void run() {
             scheduleRefresh(true,gen);
           }
         }
         ,60000);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
      switch (item.getItemId()) {
        case R.id.menu_help:
          dialog=TicketHelper.showHelpMenu(this,screenHandler);
          return true;
      }
      return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDrawerItemSelected(MenuItem item) {
      switch (item.getItemId()) {
        case R.id.menu_calendar:
          switchActivity(this,ScreenCalendar.class);
          break;
        case R.id.menu_results:
          switchActivity(this,ScreenResults.class);
          break;
        case R.id.menu_prices:
          switchActivity(this,ScreenPrices.class);
          break;
        case R.id.menu_settings:
          switchActivity(this,ScreenDates.class);
          break;
        case R.id.menu_options:
          TicketHelper.openPreferences(this);
          closeDrawer();
          break;
        case R.id.menu_help:
          dialog=TicketHelper.showHelpMenu(this,screenHandler);
          closeDrawer();
          break;
      }
    }

    @Override
    public void onActivityResult(int requestCode,int resultCode,Intent data) {
      // 11100 is the request code PreferencesLauncher uses for the preferences screen. If any
      // refresh step throws, the error is logged and the result falls through to the superclass.
      if (requestCode==11100) {
        try {
          refreshWindowFlags();
          refreshAdverts();
          recreateForTheme();
          return;
        } catch (Exception e) {
          AppLog.debug("base",TextBuilder.create("Activity result Error: ").append(e.getMessage()).toString());
        }
      } else if (requestCode==11128) {
        try {
          refreshAdverts();
          recreateForTheme();
          return;
        } catch (Exception e) {
          AppLog.debug("base",TextBuilder.create("Activity result Error: ").append(e.getMessage()).toString());
        }
      }
      super.onActivityResult(requestCode,resultCode,data);
    }

    protected void refreshWindowFlags() {
      if (CentralConfig.keepScreenOn) this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      else this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      refreshAdverts();
    }

    public void refreshAdverts() {
      // Passed to CloudHelper. When run, it opens the preferences screen for a result.
      PreferencesLauncher launcher=new PreferencesLauncher(this,this);
      CloudHelper.refreshAdvertViews(this,false,showAds,launcher);
      // The bump makes any earlier chain stale before the new one starts.
      generation++;
      scheduleRefresh(false,generation);
    }

    /**
     * Loads the days and moves to the calendar screen if needed. It posts a code-11110 message
     * labelled today after DelayedResult's 800 ms pause, and only when at least one day is loaded.
     */
    protected void goToToday() {
      Calendar date=Calendar.getInstance();
      AppSettings.cache.loadDays(this,false,false);
      if (selectedId!=R.id.menu_calendar) switchActivity(this,ScreenCalendar.class);
      if (AppSettings.cache.days.size()>0) {
        TaskMessage message=new TaskMessage(0L,11110,app.calendar.CalendarHelper.formatDate(date),null);
        message.label="today";
        new Thread(new DelayedResult(this,message)).start();
      }
    }

    protected void runCalculation() {
      Calendar date=Calendar.getInstance();
      AppSettings.cache.loadDays(this,false,false);
      if (selectedId!=R.id.menu_calendar) switchActivity(this,ScreenCalendar.class);
      TaskMessage message=new TaskMessage(0L,11110,app.calendar.CalendarHelper.formatDate(date),null);
      message.label="calculate";
      new Thread(new DelayedResult(this,message)).start();
    }

    /**
     * Hands each posted TaskMessage to handleResult on the UI thread. If scheduling that throws, a
     * set-value error message is shown instead.
     */
    @SuppressLint("HandlerLeak")
    protected Handler screenHandler=new Handler() {
      @Override
      public void handleMessage(Message msg) {
        final TaskMessage result=(TaskMessage)msg.obj;
        try {
          runOnUiThread(new Runnable() {
            public void run() {
              handleResult(result);
            }
          });
        }
        catch (Exception ex) {
          UiHelper.showMessage(self,R.string.error_dialog_setvalue);
        }
      }
    };

    //return true to indicate all handling done, false for further default handling
    protected boolean handleResult(TaskMessage result) {
      if (result==null) return true;
      switch (result.code) {
        // Position selects the help choice: 0 about, 1 privacy policy, 2 help for screenTag, 3
        // developer email. Only the about dialog is kept in dialog, where onPause and onDestroy
        // can dismiss it. Any other choice sets dialog to null.
        case 11130:
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              AlertDialog helpDialog=null;
              switch (result.position) {
                case 0:
                  helpDialog=TicketHelper.showAboutDialog(self);
                  break;
                case 1:
                  CloudHelper.showPrivacyPolicy(self);
                  break;
                case 2:
                  CloudHelper.showHelp(self,screenTag);
                  break;
                case 3:
                  CloudHelper.showDeveloperEmail(self);
                  break;
              }
              dialog=helpDialog;
            }
          });
          return true;
      }
      return false;
    }

}
