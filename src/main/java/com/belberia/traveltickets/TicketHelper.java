/*
 * Static helpers for the ticket planner, built around a DayCalculator and the app's caches. The
 * calculation helpers find tickets by formatted date, mark the days a fixed ticket covers, link
 * each day to the next flagged uncovered day, and follow those links to the next date a ticket is
 * needed. The import helpers reset days and prices, then read a tab-separated file into settings,
 * prices and day types, holding start and end dates until both have arrived. The rest build the
 * consent, help, about and message dialogs and handle the export folder and consent state.
 */
package com.belberia.traveltickets;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import com.evvinia.lib.centraldata.CentralConfig;
import com.evvinia.lib.utility.AppInfo;
import com.evvinia.lib.utility.AppLog;
import com.evvinia.lib.utility.FileHelper;
import com.evvinia.lib.utility.ResourceStrings;
import com.evvinia.lib.utility.StringUtils;
import com.evvinia.lib.utility.TaskMessage;
import com.evvinia.lib.utility.UiHelper;

import app.calendar.CalendarHelper;
import app.ads.AdManager;
import app.file.StorageFile;
import app.file.Storage;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class TicketHelper {

    static private String sPendingStartDate;
    static private String sPendingEndDate;


    /**
     * The key comes from CalendarHelper.formatDate, so it must match the format daysByDate is
     * filled with; a day with no entry gives null.
     */
    static public Ticket findTicketOn(Calendar in_date, DayCalculator calculator) {
        return findTicket(CalendarHelper.formatDate(in_date), calculator);
    }

    static public Ticket findTicket(String in_date, DayCalculator calculator) {
        return calculator.daysByDate.containsKey(in_date) ? calculator.daysByDate.get(in_date) : null;
    }



    /**
     * Makes two passes. First, each fixed day whose ticket name has a rule covers every stored day
     * from its date to the rule's end date; those days go into end_days and nonTicketDays. Second,
     * walking the days from last to first, each day's nextDate becomes the nearest later day that
     * is flagged and not covered, or a far-future sentinel when there is none. "Nearest later"
     * holds only if days is in date order.
     */
    static public void computeTicketDates(Calendar in_date, DayCalculator calculator) {
        AppLog.debug("Calculate", "set fixed ticket dates");
        ArrayList<Ticket> end_days = new ArrayList<Ticket>();

        // go through all fixed ticket
        // apply a ticket if there, and also apply the days up to the end of cycle
        for (int i = 0; i < calculator.fixedDays.size(); i++) {
            Ticket cur_ticket = calculator.fixedDays.get(i);

            PriceRecord rule = findFixedRule(cur_ticket.ticketName, calculator);

            if (rule == null)
                continue;

            Calendar end_date = computeRuleEndDate(cur_ticket.date, rule);

            Calendar the_date = (Calendar) cur_ticket.date.clone();
            // The loop stops only once the date passes end_date, so the end day itself is covered.
            while (! the_date.after(end_date)) {
                Ticket found_ticket = findTicketOn(the_date, calculator);
                if (found_ticket != null) {
                    end_days.add(found_ticket);
                    calculator.nonTicketDays.add(found_ticket);
                }
                the_date.add(Calendar.DATE, 1);
            }
            the_date.add(Calendar.DATE, -1);
            AppLog.warn("Calculate", "fixed ticket " + cur_ticket.dateLabel + " - " + CalendarHelper.formatDate(the_date));
        }

        // set each ticket to end now
        AppLog.debug("Calculate", "set next ticket dates");
        Calendar next_date = CalendarHelper.parseDate("9999-12-31");
        String next_label = CalendarHelper.formatDate(next_date);

        // work backwards
        for (int i = calculator.days.size() - 1; i >= 0; i--) {
            Ticket cur_ticket = calculator.days.get(i);
            // The next date is set before the check below, so a flagged uncovered day points past
            // itself, never at itself. Example: of five days with only day 4 flagged and
            // uncovered, days 4 and 5 get the sentinel and days 1 to 3 get day 4.
            cur_ticket.nextDate = next_date;
            cur_ticket.nextDateLabel = next_label;
            // Uses contains, so a day counts as covered when it equals any day collected in the
            // first pass.
            cur_ticket.isCovered = end_days.contains(cur_ticket);
            AppLog.warn("Calculate", "next date " + cur_ticket.dateLabel + " - " + next_label);

            // compute when the next ticket should end
            // a flagged day that is not covered becomes the end date for the earlier days
            if (cur_ticket.flagged && !cur_ticket.isCovered) {
                next_date = (Calendar) cur_ticket.date.clone();
                next_label = cur_ticket.dateLabel;
            }
        }

        AppLog.debug("Calculate", "set next ticket dates finished");
    }


    static public PriceRecord findFixedRule(String in_name, DayCalculator calculator) {
        if (calculator.ticketsByCode.containsKey(in_name)) {
            return calculator.ticketsByCode.get(in_name);
        }
        return null;
    }

    static public void openPreferences(Activity parent_activity) {
        // A failure to open the preferences screen is shown to the user with the exception text
        // instead of being thrown.
        try {
            Intent settingsActivity = new Intent(parent_activity, ScreenPreferences.class);
            parent_activity.startActivityForResult(settingsActivity, 11100);
        } catch (Exception ex) {
            UiHelper.showMessage(parent_activity, ResourceStrings.getString(parent_activity, R.string.error_no_options) + ": " + ex.getMessage());
        }
    }

    /**
     * Returns null without a dialog in two cases. The first is a valid key while
     * allowWhenPurchased is false. The second, checked after the stored consent is applied, is a
     * known consent status while showBackground is false and an ad tag is set. Otherwise it builds
     * and shows a dialog that back presses and outside touches cannot close. Both consent buttons
     * share one callback message.
     */
    static public AlertDialog showConsentDialog(Activity hostActivity, Handler hostHandler, boolean showBackground, boolean allowWhenPurchased) {
        if (CentralConfig.isKeyValid() && !allowWhenPurchased) {
            AppLog.warn("", "not asking for consent: advanced mode = no ads");
            return null;
        }
        AppSettings.applyGdprConsent(AppSettings.getAppPreferences(hostActivity));

        if (ConsentInformation.getInstance(hostActivity).getConsentStatus() != ConsentStatus.UNKNOWN && !showBackground && !StringUtils.isBlank(AdManager.adTag)) {
            AppLog.warn("", "not asking for consent: " + ConsentInformation.getInstance(hostActivity).getConsentStatus().toString() + " " + AdManager.adTag + " " + AdManager.gdprConsent);
            return null;
        }
        TaskMessage callback = new TaskMessage(1, 11129, "1", hostHandler);

        LayoutInflater inflater = hostActivity.getLayoutInflater();
        View view = inflater.inflate(R.layout.gdpr_consent, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
        builder.setTitle(ResourceStrings.getString(hostActivity, R.string.dlg_gdpr_consent_title));
        builder.setView(view);
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();

        Button btnYes = (Button) view.findViewById(R.id.btn_gdpr_yes);
        btnYes.setOnClickListener(new PersonalizedConsentListener(callback, hostActivity, dialog));

        Button btnNo = (Button) view.findViewById(R.id.btn_gdpr_no);
        btnNo.setOnClickListener(new NonPersonalizedConsentListener(callback, hostActivity, dialog));

        TextView support = (TextView) view.findViewById(R.id.btn_gdpr_policy);
        support.setClickable(true);
        support.setOnClickListener(new SupportClickListener(hostActivity));

        TextView message = (TextView) view.findViewById(R.id.dlg_gdpr_main);
        message.setText(StringUtils.expandPlaceholders(ResourceStrings.getString(hostActivity, R.string.dlg_gdpr_consent_main)));

        dialog.show();

        return dialog;
    }

    /**
     * Version details are appended only when at least three messages exist: entry 1, a slash,
     * entry 0, a blank line, then entry 2. The text is trimmed either way.
     */
    static public String getNewVersionMessage(Context ctx) {
        String[] ll_messages = CentralConfig.getVersionMessages();
        String ll_output = ResourceStrings.getString(ctx, R.string.dlg_new_version_msg);

        if (ll_messages != null && ll_messages.length >= 3) {
            ll_output = ll_output + ""
                    + ll_messages[1] + " / " + ll_messages[0]
                    + "\n\n"
                    + ll_messages[2];
        }

        return ll_output.trim();
    }

    /**
     * Follows each day's nextDate link from in_date until it reaches a date with no stored ticket,
     * or a flagged day with no ticket name. It returns a copy of that date. Example: if day 1
     * points to day 4 and day 4 is flagged without a name, day 4 is returned.
     */
    static public Calendar resolveNextTicketDate(Calendar in_date, DayCalculator calculator) {
        Calendar cur_date = in_date;

        while (true) {
            Ticket cur_ticket = findTicketOn(cur_date, calculator);
            if (cur_ticket == null)
                return (Calendar) cur_date.clone();

            if (cur_ticket.flagged && !cur_ticket.hasTicketName())
                return (Calendar) cur_date.clone();

            // else pull next date
            cur_date = cur_ticket.nextDate;
        }
    }


    /**
     * Offers four help choices. The exit message carries the same items array as its payload, so
     * the texts travel with the message to the handler.
     */
    static public AlertDialog showHelpMenu(Context ctx, Handler hostHandler) {
        CharSequence[] items = {
                ResourceStrings.getString(ctx, R.string.menu_help_main)
                ,ResourceStrings.getString(ctx, R.string.privacy_policy)
                ,ResourceStrings.getString(ctx, R.string.menu_help_web)
                ,ResourceStrings.getString(ctx, R.string.menu_help_email)
        };

        TaskMessage exitMessage = new TaskMessage(0, 11130, "", hostHandler);
        exitMessage.payload = items;

        return UiHelper.showChoiceDialog(ctx, ResourceStrings.getString(ctx, R.string.menu_help), items,
                exitMessage);
    }

    /**
     * Counts whole calendar days from fromDate to toDate, negative when toDate is earlier. It
     * divides the millisecond gap by a 24-hour day, moves a copy of the earlier date by that many
     * calendar days, then steps one day at a time until the copy is within half a day of the later
     * time. Example: across a daylight-saving change a 71-hour gap gives 2, the copy lands a day
     * short, and one step makes it 3.
     */
    static public int daysBetween(Calendar fromDate, Calendar toDate) {
        long fd = fromDate.getTimeInMillis();
        long td = toDate.getTimeInMillis();
        long multi_day = 24 * 60 * 60 * 1000; // milli sec to a day
        int result = 0;
        int delta = 1;
        boolean negate = false;
        Calendar interim = (Calendar) fromDate.clone();

        if (td < fd) {
            fd = toDate.getTimeInMillis();
            td = fromDate.getTimeInMillis();
            interim = (Calendar) toDate.clone();
            negate = true;
        }

        result = (int) ((td - fd) / multi_day);
        interim.add(Calendar.DAY_OF_MONTH, result);
        fd = interim.getTimeInMillis();
        delta = (fd < td) ? 1 : -1;

        while (Math.abs(td - fd) > multi_day / 2) { // a day may start at 01:00 where daylight saving skips midnight
            result += delta;
            interim.add(Calendar.DAY_OF_MONTH, delta);
            fd = interim.getTimeInMillis();
        }

        return (negate ? -result : result);
    }


    /**
     * Returns an empty string unless the picker came back with RESULT_OK and data. On success the
     * picked tree's path becomes the folder, with a trailing separator and no file scheme, and the
     * tree URI is recorded in the shared Storage under that path.
     */
    static public String getExportFolder(int resultCode, Intent resultData) {
        String folder = "";
        if (resultCode == Activity.RESULT_OK && resultData != null) {
            // The document selected by the user won't be returned in the intent.
            // Instead, a URI to that document will be contained in the return intent
            // provided to this method as a parameter.
            // Pull that URI using resultData.getData().


            folder = FileHelper.stripFileScheme(FileHelper.withTrailingSeparator(FileHelper.uriToPath(resultData.getData())));
            Storage.instance.addTreeUri(folder, resultData.getData().toString());
            AppLog.warn("", "selected export folder: " + folder);
        }
        return folder;
    }

    /**
     * Each call starts a new thread that runs the method wrapped in an IapLoadTask for the given
     * context.
     */
    static public void runInBackground(Context ctx, Runnable method) {
        (new Thread(new IapLoadTask(ctx, method))).start();
    }

    /**
     * Fills the app name, version name, version code and ad variant into the version text. It then
     * adds a build time, and the new-version message when one is due or in a debug build, and
     * shows the text with no buttons or actions passed.
     */
    static public AlertDialog showAboutDialog(Activity hostActivity) {
        CentralConfig.getVersionMessages();
        String ll_output = ResourceStrings.getString(hostActivity, R.string.dlg_version_info_msg);

        // PROCESS INPUT
        ll_output = ll_output
                .replace("{app}", ResourceStrings.getString(hostActivity, R.string.app_name))
                .replace("{version}", AppInfo.versionName)
                .replace("{versionseq}", "" + AppInfo.versionCode)
                .replace("{versionads}", "" + AdManager.variant)
        ;

        // add created date to the message
        String createdDate = "";
        ZipFile zFile = null;
        try {
            ApplicationInfo appInfo = hostActivity.getPackageManager().getApplicationInfo(hostActivity.getPackageName(), 0);

            StorageFile app_file = FileHelper.getFile(appInfo.sourceDir);
            // The build time is the latest of the APK file's modified time and the stored times of
            // its manifest and classes.dex entries. A missing entry keeps the previous value,
            // which cannot raise the maximum. Any exception leaves the created text empty.
            long buildTime = (app_file == null || !app_file.exists()) ? 0 : app_file.lastModified();
            long apkBuild = 0;

            zFile  = new ZipFile(appInfo.sourceDir);
            ZipEntry ze = zFile.getEntry("META-INF/MANIFEST.MF");
            if (ze != null) apkBuild = ze.getTime();
            if (apkBuild > buildTime) buildTime = apkBuild;
            ze  = zFile.getEntry("classes.dex");
            if (ze != null) apkBuild = ze.getTime();
            if (apkBuild > buildTime) buildTime = apkBuild;

            if (buildTime > 0) {
                Calendar built = Calendar.getInstance();
                built.setTime(new Date(buildTime));

                createdDate = StringUtils.formatDateTime(built, ".");
            }
        } catch (Exception err) {
        } finally {
            try { if (zFile != null) zFile.close(); } catch (IOException e) { }
        }
        ll_output = ll_output.replace("{created}", createdDate);

        ll_output = ll_output
                + (AppSettings.shouldShowNewVersionMessage(hostActivity, true) || AppInfo.debug ? getNewVersionMessage(hostActivity) : "");

        return showMessageDialog(hostActivity, ResourceStrings.getString(hostActivity, R.string.dlg_first_info_title), ll_output + "\n "
                , null, null, null, null, false);
    }

    /**
     * Stores the status in the consent SDK and logs it. Only a known status is saved as the app's
     * consent: true for personalized, false otherwise.
     */
    static void applyConsentStatus(Context context, ConsentStatus status) {
        ConsentInformation.getInstance(context).setConsentStatus(status);
        AdManager.log("Consent: " + status.toString());
        if (status != ConsentStatus.UNKNOWN) {
            AppSettings.setGdprConsent(context, status == ConsentStatus.PERSONALIZED);
        }
    }

    /**
     * Applies the stored consent, then runs the callback on the calling thread if one is given.
     */
    static public void initConsent(Context context, Runnable callback) {
        AppSettings.applyGdprConsent(AppSettings.getAppPreferences(context));
        if (callback != null) callback.run();
    }

    /**
     * Adds the rule's months, then its days, then takes one day off so the last day is inclusive.
     * Example: one month and no days from the 15th ends on the 14th of the next month. Months go
     * first, so a start on the 31st clamps to the 30th of a 30-day month.
     */
    static public Calendar computeRuleEndDate(Calendar in_date, PriceRecord rule) {
        Calendar new_calendar = (Calendar) in_date.clone();
        new_calendar.add(Calendar.MONTH, rule.months);
        new_calendar.add(Calendar.DATE, rule.days);
        new_calendar.add(Calendar.DATE, -1);

        return new_calendar;
    }


    /**
     * Every {app} in the message becomes the full app name. The message is then trimmed and given
     * a trailing newline and space before UiHelper builds the dialog that is returned.
     */
    static public AlertDialog showMessageDialog(Activity activity, String title, String message,
                                                String label_ok, String label_cancel, DialogInterface.OnClickListener action_ok, DialogInterface.OnClickListener action_cancel, boolean silent_background) {
        return UiHelper.createAlertDialog(activity, title
                , message
                        .replace("{app}", AppInfo.appNameFull)
                        .trim() + "\n "
                , 0, label_ok, label_cancel, ResourceStrings.getString(activity, R.string.ok), action_ok, action_cancel, null, silent_background);
    }


    /**
     * Replaces all ticket data from a file. It resets the days, deletes all prices through the
     * provider's RESET-ALL URI, reloads the tickets, then parses the file line by line. Returns
     * false when opening or reading fails and true otherwise. Either way the finally block closes
     * the reader, reloads the ticket and day caches and restores the task code.
     */
    static public boolean importFromUri(Activity activity, Uri uri, TaskMessage task) {
        // clear all existing tickets
        AppLog.warn("Import", "reset data");
        CalendarHelper.updateDays(activity, true, true, true);

        ContentResolver dbResolver = activity.getContentResolver();
        int ll_code_prior = 0;
        int totalCount;
        int importedCount = 0;
        int totalLines = 0;
        BufferedReader br = null;

        // clear prices
        Uri preserveRows = Uri.withAppendedPath(ContentUris.withAppendedId(TicketProvider.priceUri, 0), "/RESET-ALL");
        try {
            dbResolver.delete(preserveRows,
                    "RESET-ALL", null);
        } catch (Exception ex) {
            AppLog.warn("RESET PRICES", "sql error: " + ex.getMessage());
        }

        AppSettings.cache.loadTickets(true, dbResolver);

        String dataFileName = FileHelper.stripFileScheme(FileHelper.uriToPath(uri));
        AppLog.warn("Import", "from " + dataFileName);

        // Pending dates are cleared so a start or end date left over from an earlier import cannot
        // pair with this file's.
        sPendingStartDate = "";
        sPendingEndDate = "";

        totalCount = AppSettings.cache.tickets.size() + 5;
        if (task != null) {
            task.count = totalCount;
            task.label = "";
            // The task's code is saved and swapped for the import code while reading; the finally
            // block puts it back.
            ll_code_prior = task.code;
            task.code = 11121;
            task.payload = dataFileName;
        }

        try {
            // content: URIs are read through the resolver as UTF-8. Anything else is read as a
            // file path with the platform's default charset.
            if (uri.toString().startsWith("content:")) {
                br = new BufferedReader(new InputStreamReader(activity.getContentResolver().openInputStream(uri), StandardCharsets.UTF_8));
            } else {
                StorageFile dataFile = FileHelper.getFile(dataFileName);

                // read file content
                if (dataFile.exists()) {
                    br = new BufferedReader(new InputStreamReader(new FileInputStream(dataFileName)));

                    // update line count estimate
                    totalCount += (dataFile.length() / 22);

                    if (task != null) {
                        task.count = totalCount;
                    }
                } else {
                    throw new Exception("file not found");
                }
            }

            String line = null;
            while (true) {
                if ((line = br.readLine()) == null)
                    break;
                // counted after each line read
                totalLines ++;
                if (task != null) {
                    if (totalLines > totalCount) {
                        totalCount = totalLines;
                        task.count = totalCount;
                    }
                    task.position = totalLines;
                    task.dispatch();
                }
                try {
                    // A line that throws is skipped like one that did not parse, so one bad line
                    // does not stop the import.
                    if (parseImportLine(activity, line)) importedCount++;
                } catch (Exception ex1) {
                }
            }

        } catch (Exception ex) {
            if (task != null) {
                task.position = 0;
                task.extra = ex.getMessage();
                task.subtitle = ex.getMessage();
            }

            return false;

        } finally {
            if (br != null) try {
                br.close();
            } catch (IOException ex) {
            }

            AppLog.warn("Import", "Imported " + importedCount + "/" + totalLines + " " + dataFileName);

            AppSettings.cache.loadTickets(true, activity.getContentResolver());
            AppSettings.cache.loadDays(activity, true, false);

            if (task != null) {
                task.code = ll_code_prior;
            }
        }

        if (task != null) {
            // Only a completed import sets position to 1; after a failure the catch left it at 0.
            task.position = 1;
        }

        return true;
    }

    /**
     * Parses one tab-separated line and returns whether it set something. The first field picks
     * the record: s is a setting with three fields, p a price with four, and d a day with four or
     * five. Blank lines, unknown record types and wrong field counts return false.
     */
    static private boolean parseImportLine(Context activity, String csvLine) {
        if (csvLine == null || csvLine.length() == 0)
            return false;

        // get content in line
        String[] items = csvLine.split(Pattern.quote("\t"));
        if (items.length < 0 || items[0].length() == 0)
            return false;
        else if (items[0].equalsIgnoreCase("s")) {
            if (items.length != 3 || items[1].length() == 0 || items[2].length() == 0)
                return false;
            else {
                // st and eo take a date only if CalendarHelper.parseDate accepts it. Each is held
                // until the other arrives, and the line counts as set even while it waits.
                if (items[1].equalsIgnoreCase("st") && CalendarHelper.parseDate(items[2]) != null) {
                    sPendingStartDate = items[2];
                    applyPendingImport(activity);
                } else if (items[1].equalsIgnoreCase("eo") && CalendarHelper.parseDate(items[2]) != null) {
                    sPendingEndDate = items[2];
                    applyPendingImport(activity);
                } else if (items[1].equalsIgnoreCase("ex")) {
                    boolean value = items[2].toLowerCase().startsWith("t");
                    SharedPreferences.Editor editor = AppSettings.getPreferences(activity).edit();
                    editor.putBoolean("pref_exact_end", value);
                    editor.commit();
                    AppSettings.exactEnd = value;
                } else {
                    // An ac value that is not a number ends in the final else and returns false,
                    // because its key is not nt.
                    if (items[1].equalsIgnoreCase("ac")) {
                        // an unparsable value falls through to the next check
                        try {
                            int value = Integer.parseInt(items[2]);
                            AppSettings.setAccuracy(activity, value);
                            return true;
                        } catch (Exception ex) {
                        }
                    }
                    if (items[1].equalsIgnoreCase("nt")) {
                        try {
                            int value = Integer.parseInt(items[2]);
                            SharedPreferences.Editor editor = AppSettings.getPreferences(activity).edit();
                            editor.putInt("pref_force_new_ticket_days", value);
                            editor.commit();
                            AppSettings.forceNewTicketDays = value;
                        } catch (Exception ex) {
                            return false;
                        }
                    } else {
                        return false;
                    }
                }

                return true;
            }
        } else if (items[0].equalsIgnoreCase("p")) {
            if (items.length != 4 || items[1].length() == 0 || items[2].length() == 0)
                return false;
            else {
                // The price code is upper-cased, and the flag is true when it starts with t in any
                // case, as for the ex setting and the day flags.
                return CalendarHelper.setPrice(activity, items[1].toUpperCase(), items[2], items[3].toLowerCase().startsWith("t"));
            }
        } else if (items[0].equalsIgnoreCase("d")) {
            if ((items.length != 4 && items.length != 5) || items[1].length() == 0)
                return false;
            else {
                boolean ll_locked = items[2].toLowerCase().startsWith("t");
                boolean ll_preserved = items[3].toLowerCase().startsWith("t");
                // The optional fifth field is the ticket name, trimmed and upper-cased; with four
                // fields the name is empty.
                String ll_ticket = items.length != 5 ? "" : items[4].trim().toUpperCase();

                return CalendarHelper.setDayType(activity, items[1], ll_locked, ll_preserved, ll_ticket);
            }
        }
        return false;
    }

    /**
     * Saves the dates and syncs the cache only once both are set, then clears both, so the next
     * pair must arrive in full again. Example: an st line then an eo line call this twice, and
     * only the second call saves.
     */
    static private void applyPendingImport(Context activity) {
        if (sPendingStartDate.length() > 0 && sPendingEndDate.length() > 0) {
            AppSettings.setStartEndDates(activity, sPendingStartDate, sPendingEndDate);
            sPendingStartDate = "";
            sPendingEndDate = "";
            AppSettings.cache.syncDates(activity, false, false);
        }

    }


}
