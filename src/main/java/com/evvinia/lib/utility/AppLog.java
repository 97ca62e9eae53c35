/*
 * Sends tagged messages at fixed numeric levels to logcat and, when verbose is set, also appends
 * them to a per-day text file. Each public method only picks a level (trace 0, info 1, debug 5,
 * warn and logLocal 10) and calls log. log lowercases the tag, drops or silences some tags, and
 * writes to logcat if the level is at or below logLevel. It then appends a tab-separated line
 * under FileHelper.logsPath. The static verbose and logLevel fields are shared by every caller.
 */
package com.evvinia.lib.utility;

import android.util.Log;

import java.util.Calendar;

public class AppLog {

    /**
     * When true, the sync, file and move tags keep their level, and each message that passes the
     * filters is also written to the day's log file.
     */
    public static boolean verbose = false;
    /**
     * Logcat receives only levels at or below this; the default 99 lets every level used here
     * through.
     */
    public static int logLevel = 99;

    //info
    public static void info(String primary, String message) {
        log(primary, message, 1, false);
    }

    //warning
    public static void warn(String primary, String message) {
        log(primary, message, 10, false);
    }

    //warning, never written to the log file
    public static void logLocal(String primary, String message) {
        // FileHelper.appendTextFile reports its own errors through this, so a failing log-file
        // write cannot start another file write.
        log(primary, message, 10, true);
    }

    //debug of flow
    public static void trace(String primary, String message) {
        log(primary, message, 0, false);
    }

    //debug
    public static void debug(String primary, String message) {
        log(primary, message, 5, false);
    }

    private static void logToLogcat(String type, String message) {
        try {
            String logMessage = type.toLowerCase() + " - " + message;
            Log.d(AppInfo.appTag, logMessage);
        } catch (Exception e) {
        }
    }

    //util to log messages for debug and user purposes
    private static void log(String primary, String message, int level, boolean isLocalOnly) {
        primary = primary.toLowerCase();
        //exclusions
        if (level > 0) {
            if (primary.startsWith("resolve")) return;
            if (primary.startsWith("sync")) level = verbose ? level : 0;
            if (primary.startsWith("cloud")) level = 0;
            if (primary.startsWith("network")) level = 0;
            if (primary.startsWith("image")) level = 0;
            if (primary.startsWith("file")) level = verbose ? level : 0;
            if (primary.startsWith("move")) level = verbose ? level : 0;

            if (primary.contains("parser")) level = 0;

            if (level <= 0) return;
        }
        if (level <= logLevel)
            logToLogcat(primary, message);
        if (verbose) {
            //file if not local
            if (!isLocalOnly) {
                try {
                    String appTag = AppInfo.appTag;
                    if (appTag != null) {
                        Calendar cal = Calendar.getInstance();
                        String nowDate = "" + DateFormats.formatDate(cal);
                        String nowTime = "" + DateFormats.formatTime(cal);
                        //value not used
                        appTag.toLowerCase().replace(" ", "");
                        primary = primary.toLowerCase();
                        // The file is named from the current date, so each day gets its own file,
                        // and lines hold time, tag and message separated by tabs.
                        String file = FileHelper.logsPath + nowDate + ".txt";
                        FileHelper.appendTextFile(file, nowTime + "\t" + primary + "\t" + message + "\n");
                    }
                } catch (Exception e) {
                }
            }
        }
    }


}
