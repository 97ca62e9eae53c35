/*
 * Holds the app's settings as static fields that mirror SharedPreferences, and keeps the two in
 * step. initSettings runs once per process: it creates the database, initializes shared config,
 * seeds defaults through initPreferences when the stored version is 0, then loadSettings copies
 * every preference into the fields through loadPreferences. Setters such as setStartEndDates,
 * setCurrentDates and setAccuracy commit the preference and update the field together, so reads
 * from either agree. Other helpers apply ad consent, start a database vacuum at most every three
 * days, choose how many days to display, and pace a new-version prompt.
 */
package com.belberia.traveltickets;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import java.util.Calendar;

import app.ads.AdManager;
import app.ads.IapManager;
import app.calendar.CalendarHelper;
import app.ui.ThemeHelper;
import com.evvinia.lib.centraldata.CentralConfig;
import com.evvinia.lib.utility.AppInfo;
import com.evvinia.lib.utility.AppLog;
import com.evvinia.lib.utility.DateFormats;
import com.evvinia.lib.utility.ResourceStrings;
import com.evvinia.lib.utility.StringUtils;
import com.evvinia.lib.utility.UiHelper;

public class AppSettings
{
    /**
     * Set before loading begins and cleared only when initSettings fails, so once a run succeeds
     * every later call returns early.
     */
    private static boolean initStarted = false; //keep track so this is called only once
    /**
     * Lets loadSettings skip repeat loads unless forced; it is false while a load runs, so a load
     * that throws leaves it false and the next call tries again.
     */
    private static boolean settingsLoaded = false;

    /**
     * These defaults hold only until loadPreferences runs, which overwrites them from preferences
     * and uses empty strings for missing keys; dates use the yyyy-MM-dd form that CalendarHelper
     * parses and formats.
     */
    public static String startDate = "2013-06-01";
    public static String endDate = "2014-06-01";
    public static String monthStart = "2013-06-01";
    public static String monthEnd = "2014-06-30";
    /**
     * The default current range starts one day after it ends, the same pair initPreferences seeds.
     */
    public static String currentStartDate = "2000-01-02";
    public static String currentEndDate = "2000-01-01";
    public static boolean exactEnd = false;
    /**
     * setAccuracy keeps this within 0..4; loadPreferences takes the stored value as it is.
     */
    public static int accuracy = 2;
    public static int forceNewTicketDays = 4;
    /**
     * Shared day cache; resetPreferences empties its collections after a reset.
     */
    public static DayCalculator cache = new DayCalculator();
    public static boolean startMonday = false;
    /**
     * Zero or less makes getDisplayDays fall back to the display_days integer resource.
     */
    public static int displayWeeks = 0;
    public static int displayWeeksLand = 0;
    /**
     * Colours are ARGB ints, alpha in the top byte.
     */
    public static int grayColor = 0xffcccccc;
    public static int darkGrayColor = 0xff888888;
    public static int transparentColor = 0x00000000;
    public static int yellowColor = 0xffffff00;
    public static int limeColor = 0xff00ff00;
    public static int aquaColor = 0xff00ffff;
    public static boolean allDayEvents = true;
    public static int eventStartHour = 8;
    public static int eventStartMinute = 0;
    public static int eventDurationMins = 30;
    public static boolean autoSync = false;

    /**
     * Copies every stored preference into the static fields. It must run after initPreferences has
     * seeded defaults, because most keys here read empty strings or fixed defaults when absent.
     */
    public static void loadPreferences(Context context, SharedPreferences prefs)
    {
        AppLog.debug("INIT PREF", "sync with prefs");
        CentralConfig.loadPrefs(prefs);
        //theme
        String theme = prefs.getString("pref_main_theme", ThemeHelper.themeNames[0]);
        // An unknown or missing theme name matches no entry, so the index stays 0, the first
        // theme; the match ignores case.
        int theme_position = 0;
        for (int i = 0; i < ThemeHelper.themeNames.length; i++)
        {
            if (ThemeHelper.themeNames[i].equalsIgnoreCase(theme))
            {
                theme_position = i;
                break;
            }
        }
        ThemeHelper.setThemeIndex(theme_position);

        startMonday = prefs.getBoolean("pref_start_monday", false);
        displayWeeks = prefs.getInt("pref_display_weeks", 0);
        displayWeeksLand = prefs.getInt("pref_display_weeks_land", 0);
        allDayEvents = prefs.getBoolean("pref_event_all_day", true);
        eventStartHour = prefs.getInt("pref_event_start_hour", 8);
        eventStartMinute = prefs.getInt("pref_event_start_min", 0);
        eventDurationMins = prefs.getInt("pref_event_duration_mins", 30);
        autoSync = prefs.getBoolean("pref_auto_sync", false);

        exactEnd = prefs.getBoolean("pref_exact_end", false);
        startDate = prefs.getString("pref_start_date", "");
        endDate = prefs.getString("pref_end_date", "");
        // The month bounds read here are replaced a few lines below, when setStartEndDates derives
        // them from startDate and endDate and writes all four values back.
        monthStart = prefs.getString("pref_month_start", "");
        monthEnd = prefs.getString("pref_month_end", "");
        accuracy = prefs.getInt("pref_accuracy", 2);
        forceNewTicketDays = prefs.getInt("pref_force_new_ticket_days", 4);
        currentStartDate = prefs.getString("pref_current_start_date", "");
        currentEndDate = prefs.getString("pref_current_end_date", "");

        //calc start/end
        setStartEndDates(context, startDate, endDate);

        // Runs before AdManager.updateConfig, so the consent flag and tag are already set when the
        // ads are reconfigured.
        applyGdprConsent(prefs);

        //update ads
        AdManager.updateConfig(context, CentralConfig.getAdIds(context));
        // AppInfo.deviceId is filled by AppInfo.initialize, which initSettings calls before it
        // loads the settings.
        IapManager.registerDevice(AppInfo.deviceId);

        // CentralConfig.init runs again here, after loadPrefs has applied the stored values.
        CentralConfig.init(context);
    }

    /**
     * Derives month bounds from a date range. The start snaps to the first day of its month and
     * the end to the last day of its month. It commits all four preferences and then updates the
     * matching fields.
     */
    public static void setStartEndDates(Context context, String startDate, String endDate)
    {
        // A blank start or end date leaves its month bound empty instead of failing to parse.
        String month_start = "";
        String month_end = "";

        if (!StringUtils.isBlank(startDate))
        {
            Calendar start = CalendarHelper.parseDate(startDate);
            // Moves back to day 1 of the month: for 2013-06-15, getDate is 15, so it adds 1-15 =
            // -14 days and gets 2013-06-01.
            start.add(Calendar.DATE, 1 - start.getTime().getDate());
            month_start = CalendarHelper.formatDate(start);
        }
        if (!StringUtils.isBlank(endDate))
        {
            Calendar end = CalendarHelper.parseDate(endDate);
            end.add(Calendar.MONTH, 1);
            // Adding one month and then going back by the day of the month lands on the last day
            // of the original month: 2014-06-10 becomes 2014-07-10, minus 10 days gives
            // 2014-06-30.
            end.add(Calendar.DATE, 0 - end.getTime().getDate());
            month_end = CalendarHelper.formatDate(end);
        }

        SharedPreferences.Editor prefsEditor = getPreferences(context).edit();
        prefsEditor.putString("pref_start_date", startDate);
        prefsEditor.putString("pref_end_date", endDate);
        prefsEditor.putString("pref_month_start", month_start);
        prefsEditor.putString("pref_month_end", month_end);
        // commit writes synchronously, so the values are stored before the fields change.
        prefsEditor.commit();
        AppSettings.startDate = startDate;
        AppSettings.endDate = endDate;
        AppSettings.monthStart = month_start;
        AppSettings.monthEnd = month_end;
    }

    /**
     * Every preference read and write in this class goes through here. With readAgain false, the
     * XML defaults are applied only if they were never applied before. A failure there is logged,
     * and the default preferences are still returned.
     */
    public static SharedPreferences getPreferences(Context context)
    {
        try
        {
            PreferenceManager.setDefaultValues(context, R.xml.preferences, false);
        }
        catch (Exception ex) { AppLog.warn("Pref", "Failed to set pref defaults: " + ex.getMessage()); }
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Load all settings such as preferences, themes, etc from local storage
     * @param context app context
     */
    public static void initSettings(Context context)
    {
        try
        {
            // A null context, or a start already made, makes this a no-op.
            if (context == null || initStarted) return;

            CentralConfig.shelfType = 6;

            //init database
            TicketsDbHelper.createDatabase(context);

            AppLog.debug("INIT SETTINGS", "init start");
            // Marked as started before the remaining steps, so calls made during loading return
            // early.
            initStarted = true;
            settingsLoaded = false;

            AppInfo.initialize(context);
            CentralConfig.init(context);

            //preload message strings
            ResourceStrings.getString(context, R.string.msg_no_connection);
            ResourceStrings.getString(context, R.string.msg_search_cancelled);

            //init preferences to create in case not yet present
            initPreferences(context);
            // Runs after initPreferences so the version-0 defaults exist before they are read;
            // settingsLoaded was just cleared, so the load happens even without forcing.
            loadSettings(context, false);
        }
        catch (Exception ex)
        {
            AppLog.info("INIT SETTINGS", "Error: " + ex.getMessage());
            UiHelper.showMessage(context, ex.getMessage());
            // Clearing the flag lets a later call retry the whole initialization.
            initStarted = false;
        }

        AppLog.debug("INIT SETTINGS", "complete");
    }

    /**
     * Applies versioned updates to the stored preferences. The only step is version 0 to 1, which
     * resets the central config preferences and seeds every default this class reads. It returns
     * quietly if the preferences cannot be obtained.
     */
    public static void initPreferences(Context context)
    {
        SharedPreferences prefs = null;
        try
        {
            prefs = getPreferences(context);
        }
        catch (Exception ex) { return; }

        AppLog.debug("INIT PREF", "initialize prefs");
        SharedPreferences.Editor editor = prefs.edit();
        // A missing version reads as 0, both on a fresh install and after resetPreferences stores
        // 0.
        int currentVersion = prefs.getInt("pref_version", 0);
        boolean prefsUpdated = false;
        //update logic
        if (currentVersion == 0)
        {
            currentVersion++;
            AppLog.debug("INIT PREF", "version 0->1");
            prefsUpdated = true;

            CentralConfig.resetPrefs(editor);

            // The seeded range covers the current calendar year: for year Y, the start is Y-01-01
            // and the end is Y-12-31.
            String this_year = "" + Calendar.getInstance().get(Calendar.YEAR);
            editor.putString("pref_current_start_date", "2000-01-02");
            editor.putString("pref_current_end_date", "2000-01-01");
            editor.putString("pref_start_date", this_year + "-01-01");
            editor.putString("pref_end_date", this_year + "-12-31");
            editor.putString("pref_month_start", this_year + "-01-01");
            editor.putString("pref_month_end", this_year + "-12-31");
            editor.putBoolean("pref_exact_end", false);
            editor.putInt("pref_accuracy", 2);
            editor.putInt("pref_force_new_ticket_days", 4);
            editor.putString("pref_days_wrap", "7");
            editor.putBoolean("pref_start_monday", false);
            editor.putInt("pref_display_weeks", 0);
            editor.putInt("pref_display_weeks_land", 0);
            editor.putBoolean("pref_event_all_day", true);
            editor.putInt("pref_event_start_hour", 8);
            editor.putInt("pref_event_start_min", 0);
            editor.putInt("pref_event_duration_mins", 30);
            editor.putBoolean("pref_auto_sync", false);
        }
        // Commits only when an update step ran, so preferences that are already up to date are
        // left untouched.
        if (prefsUpdated)
        {
            AppLog.debug("INIT PREF", "prefs updated");
            editor.putInt("pref_version", currentVersion);
            editor.commit();
        }
    }

    /**
     * Stores the consent choice and today's date as the consent date, then pushes both into
     * AdManager straight away. Unlike most setters here, it writes through getAppPreferences.
     */
    public static void setGdprConsent(Context context, boolean isConsented)
    {
        String date = DateFormats.formatDate(Calendar.getInstance());
        SharedPreferences prefs = getAppPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("pref_gdpr_consent_given", isConsented);
        editor.putString("gdpr_consent_date", date);
        editor.commit();
        //apply
        applyGdprConsent(prefs);
    }

    protected static void applyGdprConsent(SharedPreferences prefs)
    {
        //apply
        AdManager.gdprConsent = prefs.getBoolean("pref_gdpr_consent_given", false);
        // The ad tag carries the stored consent date, or an empty string when consent was never
        // recorded.
        AdManager.adTag = prefs.getString("gdpr_consent_date", "");
    }

    public static SharedPreferences getAppPreferences(Context context)
    {
        return AppInfo.getPrefs(context, R.xml.preferences);
    }

    /**
     * Loads the preferences into the fields unless they are already loaded and forceLoad is false.
     * Errors are logged and shown to the user instead of being thrown.
     */
    public static void loadSettings(Context context, boolean forceLoad)
    {
        try
        {
            if (settingsLoaded && !forceLoad) return;
            // Cleared before loading so an exception leaves it false and a later call retries.
            settingsLoaded = false;
            loadPreferences(context, getPreferences(context));
            settingsLoaded = true;
        }
        catch (Exception ex)
        {
            AppLog.info("LOAD SETTINGS", ex.getMessage());
            UiHelper.showMessage(context, ex.getMessage());
        }
    }

    /**
     * Starts a background database vacuum when the last one was more than three days ago, or
     * whenever force is true.
     */
    public static void vacuumDatabaseIfDue(SharedPreferences prefs, Context context, boolean force)
    {
        String date = null;
        try
        {
            if (prefs == null) prefs = getPreferences(context);
            date = prefs.getString("pref_vacuum_date", "");
        } catch (Exception e) { }
        // Defaults to one second before now, so a missing or unparseable stored date counts as
        // due.
        Calendar last = Calendar.getInstance();
        last.add(Calendar.SECOND, -1); //subtract a second
        Calendar now = Calendar.getInstance();
        try
        {
            if (!(date == null || date.length() == 0))
            {
                try
                {
                    last.setTime(DateFormats.ISO_DATE_TIME.parse(date));
                    // Adds 72 hours to the stored time: a vacuum stamped Monday 10:00 becomes due
                    // again after Thursday 10:00.
                    last.add(Calendar.HOUR, 3*24); //add 3 days
                }
                catch (Exception e) {}
            }
            if (last.before(now) || force)
            {
                //set current time
                date = DateFormats.ISO_DATE_TIME.format(now.getTime());
                // The stamp is saved before the vacuum starts, so a vacuum that fails still waits
                // three days before the next attempt.
                if (prefs != null)
                {
                    try
                    {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("pref_vacuum_date", date);
                        editor.commit();
                    }
                    catch (Exception e) { }
                }
                //vacuum in background
                final DatabaseManager manager = new DatabaseManager(context);
                (new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            try
                            {
                                manager.vacuum();
                            }
                            catch (Exception ex) { AppLog.info("DB VACUUM", "Error: " + ex.getMessage()); }
                            finally
                            {
                                if (manager != null)
                                    manager.close();
                            }
                        }
                        catch (Exception e) {}
                    }
                })).start();
            }
        }
        catch (Exception exCallCheck)
        {
            AppLog.info("DB VACUUM CHECK", "error: " + exCallCheck.getMessage());
        }
    }

    /**
     * Storing version 0 makes initPreferences seed every default again. A forced load then copies
     * the defaults into the fields, and the day cache is emptied so no days computed under the old
     * settings remain.
     */
    public static void resetPreferences(Activity activity)
    {
        SharedPreferences.Editor prefsEditor = getPreferences(activity).edit();
        prefsEditor.putInt("pref_version", 0);
        prefsEditor.commit();

        //reset
        initPreferences(activity);
        loadSettings(activity, true);
        cache.days.clear();
        cache.daysByDate.clear();
        cache.fixedDays.clear();
        cache.nonTicketDays.clear();
        cache.ticketDays.clear();
    }

    /**
     * Stores the current date range and mirrors it into the fields; the dates are stored as given,
     * with no parsing or checks.
     */
    public static void setCurrentDates(Context context, String startDate, String endDate)
    {
        SharedPreferences.Editor prefsEditor = getPreferences(context).edit();
        prefsEditor.putString("pref_current_start_date", startDate);
        prefsEditor.putString("pref_current_end_date", endDate);
        prefsEditor.commit();
        currentStartDate = startDate;
        currentEndDate = endDate;
    }

    public static void setAccuracy(Context context, int accuracy)
    {
        // Keeps accuracy within 0..4: 7 becomes 4 and -1 becomes 0.
        if (accuracy < 0) accuracy = 0;
        if (accuracy > 4) accuracy = 4;
        SharedPreferences.Editor prefsEditor = getPreferences(context).edit();
        prefsEditor.putInt("pref_accuracy", accuracy);
        prefsEditor.commit();
        AppSettings.accuracy = accuracy;
    }

    /**
     * Returns the number of days to show: seven times the week count for the current orientation,
     * or the display_days resource when that is zero or less, capped at 31 either way. Two
     * portrait weeks give 14, and five give 35, which is capped to 31.
     */
    public static int getDisplayDays(Context context)
    {
        Configuration config = context.getResources().getConfiguration();
        boolean isLandscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;
        int val = 7 * (isLandscape ? displayWeeksLand : displayWeeks);
        if (val <= 0) val = context.getResources().getInteger(R.integer.display_days);
        if (val > 31) val = 31;
        return val;
    }

    /**
     * Decides whether to show the new-version prompt. The first version message is a version
     * number and the optional second one is the text. A missing or unparseable number never shows
     * the prompt. When force is true and a version is set, it returns true without touching the
     * counter.
     */
    public static boolean shouldShowNewVersionMessage(Context context, boolean force)
    {
        String[] values = CentralConfig.getVersionMessages();
        int version = 0;
        if (values != null && values.length > 0)
            try { version = Integer.parseInt(values[0]); } catch (Exception ex) { version = 0; }

        AppLog.warn("settings", "new version check " + version + "/" + AppInfo.versionCode);
        if (version == 0) return false; //not specified
        if (version <= AppInfo.versionCode && !force) return false; //no need for new version
        //new version or forced, show message if needed
        else if (!force)
        {
            String message;
            if (values.length >= 2)
                message = values[1];
            else
                message = "" + version;
            SharedPreferences prefs = getAppPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            //count down the checks left before the message is shown
            int displayed = prefs.getInt("pref_new_version_msg_displayed", 0);
            // A counter paces the prompt. A message not seen before stores 4 and returns false,
            // later checks count down, and the check that reaches 0 returns true. The next check
            // finds the same message and stores 20. So the prompt first shows on the fifth check
            // and then on every twenty-first.
            if (displayed > 0)
                displayed--;
            else if (prefs.getString("pref_new_version_msg_displayed_REPEAT", "").equalsIgnoreCase(message))
                displayed = 5 + 15;
            else
            {
                editor.putString("pref_new_version_msg_displayed_REPEAT", message);
                displayed = 5 - 1;
            }
            AppLog.warn("settings", "decreased pref_new_version_msg_displayed to " + displayed);
            editor.putInt("pref_new_version_msg_displayed", displayed);
            editor.commit();
            if (displayed > 0)
                return false;
        }
        //so will show version prompt
        return true;
    }

}
