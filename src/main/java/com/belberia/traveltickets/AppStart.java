/*
 * Launch activity that prepares the app and then opens ScreenCalendar. On a fresh start, onCreate
 * starts one background thread for TicketHelper, advert and website checks. It then asks for four
 * permissions one at a time, each result leading on to the next. When the permission chain ends,
 * finishInit runs directly if showConsentDialog returns null, or later through handler code 11129.
 * finishInit creates or upgrades the database, loads the day cache and starts the calendar, either
 * at once or when a new-version dialog is dismissed. The static initialised flag keeps the startup
 * work and the calendar launch from repeating.
 */
package com.belberia.traveltickets;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Window;
import android.view.WindowManager;


import app.file.FileState;
import app.ui.ThemeHelper;
import app.ui.ThemeState;
import app.util.AppUtils;
import com.evvinia.lib.centraldata.CloudHelper;
import com.evvinia.lib.utility.AppInfo;
import com.evvinia.lib.utility.AppLog;
import com.evvinia.lib.utility.ResourceStrings;
import com.evvinia.lib.utility.TaskMessage;
import com.evvinia.lib.utility.UiHelper;

public class AppStart extends Activity {

    
    /**
     * Shared by every instance. It is set true when the calendar is launched and cleared in
     * onDestroy only when the activity is really finishing, so a recreation after a configuration
     * change keeps it.
     */
    protected static boolean initialised = false ;
    protected AlertDialog dialog = null ;
    /**
     * True only for an instance not recreated from retained state; finishInit clears it after its
     * one-time steps have run.
     */
    protected boolean firstLaunch = false ;
    protected ThemeState themeState =  new ThemeState()  ;

    @Override
    public void onCreate(Bundle savedInstanceState)  {
        // enable new storage
        FileState.resolver.safOverride = true;

        // generic calls for app context state
        AppUtils.initialise(this);
        AppInfo.initialize(this);

        // apply theme
        ThemeHelper.applyTheme(this,themeState);

        super.onCreate(savedInstanceState);

        AppLog.info("INIT APP", "start create");

        // progress indicator
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setProgressBarIndeterminate(true);		
        
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        setTitle(ResourceStrings.getString(this, R.string.app_name));

        // firstLaunch is false when recreated after a configuration change
        firstLaunch = (getLastNonConfigurationInstance() == null);
        // Background work runs only on a fresh launch that has not already completed, so rotating
        // the screen does not start it again.
        if (firstLaunch && !initialised) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    AppLog.warn("start","initialise common - iap");

                    TicketHelper.runInBackground(AppStart.this,null);
                    AppLog.warn("start","initialise common - ads");
                    CloudHelper.updateAdvertState(AppStart.this);
                    (new Thread(new WebsiteCheckTask(AppStart.this))).start();
                    AppLog.warn("start","initialise common finished");

                }
            });
            thread.start();
        }

        // The permission chain starts at index 0; the consent dialog and finishInit come only
        // after the chain runs past its last entry.
        requestPermission(0);


    }

    
    @Override
    protected void onDestroy() {
        // A configuration change also destroys the activity, but isFinishing is false then, so
        // initialised survives into the new instance.
        if (isFinishing()) initialised = false ;
        super.onDestroy();
    }


    // permission request results handling
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The request code is the index of the next permission, so the chain moves on whether the
        // user granted or denied. For example, a result with code 2 goes on to WRITE_CALENDAR.
        requestPermission(requestCode);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
        // 11128 is the calendar's request code, so when ScreenCalendar returns, this start screen
        // closes as well.
        case 11128:
            finish();
            break;

        }

    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Any non-null object will do: the recreated instance sees a non-null
        // getLastNonConfigurationInstance and sets firstLaunch to false.
        return new MapHolder();
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(final Message msg) {
            // finishInit and the calendar launch both touch the UI, so the work is run through
            // runOnUiThread.
            AppStart.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TaskMessage taskMessage = (TaskMessage) msg.obj;
                    try {
                        switch (taskMessage.code) {
                            // 11129 completes startup, as the non-null consent dialog path does.
                            case 11129:
                                finishInit();
                                break;
                            // initialised is set before the launch, so a later finishInit, for
                            // example after recreation, finishes this screen instead of opening a
                            // second calendar.
                            case 11127:
                                initialised = true ;
                                final Intent intent = new Intent(AppStart.this, ScreenCalendar.class);
                                AppStart.this.startActivityForResult(intent, 11128);
                                break;
                        }
                    }
                    catch (Exception e) {
                        // A failure while handling any message shows a generic error instead of
                        // crashing the start screen.
                        UiHelper.showMessage(AppStart.this,R.string.error_dialog_setvalue);
                    }
                }
            });
        }
    };


    // asks for each permission in turn, the request code is the index of the next one
    private void requestPermission(int index){
        final String[] permissions = new String[] {
                Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.WRITE_CALENDAR,
                Manifest.permission.READ_CALENDAR
        };

        // Past the last permission: with all four granted, the calls run through indexes 0 to 4 in
        // one pass and reach this point at once.
        if (index >= permissions.length) {
            if (TicketHelper.showConsentDialog(this,handler,false,false) == null) finishInit();
            return;
        }

        final int nextIndex = index + 1;

        final String permission = permissions[index];

        int actionResult = PackageManager.PERMISSION_GRANTED;
        if (ContextCompat.checkSelfPermission(this,permission) != PackageManager.PERMISSION_GRANTED) {
            actionResult = PackageManager.PERMISSION_DENIED;
            ActivityCompat.requestPermissions(this,new String[]{permission},nextIndex);
        }

        if (actionResult == PackageManager.PERMISSION_GRANTED) {
            // permission granted so onRequestPermissionsResult is not called
            requestPermission(nextIndex) ;
        }
    }

    private void finishInit() {
        AppLog.info("INIT APP", "finish init");
        AppInfo.ensureInitialized(this);

        // The upgrade result is only read after createDatabase, since that call produces it.
        TicketsDbHelper.createDatabase(this);
        if (DbUpgrader.upgradeResult.error != null) {
            // report upgrade failure
            AppLog.info("Upgrade","upgrade error:" + DbUpgrader.upgradeResult.error.getMessage() + " from version " + DbUpgrader.upgradeResult.version);
            UiHelper.showMessage(this, R.string.msg_upgrade_failed);
        }

        AppSettings.cache.loadDays(this, false, true);
        AppSettings.applyGdprConsent(AppSettings.getAppPreferences(this));

        CloudHelper.updateAdvertState(this);
        (new Thread(new WebsiteCheckTask(this))).start();


        // finish if this is re-run
        if (initialised) {
            finish();
            return;
        }

        dialog = null ;

        // only on first launch
        if (firstLaunch) {
            firstLaunch = false ;



            Message msg = new Message();
            msg.obj = new TaskMessage(0,11134,"",handler);

            handler.sendMessageDelayed(msg, 1500);

            // If the dialog is shown, it is kept in dialog so that the calendar start below waits
            // for its dismissal.
            if (AppSettings.shouldShowNewVersionMessage(this, false)) {
                final String message = TicketHelper.getNewVersionMessage(this);
                dialog = TicketHelper.showMessageDialog(this
                        , ResourceStrings.getString(this, R.string.dlg_new_version_title)
                        , message
                        , null
                        , null
                        , null
                        , null, false);
            }

        }
        TaskMessage taskMessage = new TaskMessage(0, 11127, "",handler);
        // start the calendar now, or once the dialog is dismissed
        if (dialog == null) { taskMessage.dispatch(); return; }
        dialog.setOnDismissListener(new DismissListener(this, taskMessage));
    }

}
