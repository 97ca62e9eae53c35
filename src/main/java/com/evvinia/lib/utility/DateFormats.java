/*
 * Shared date formats, a list of fallback date patterns, and two helpers that build zero-padded
 * ISO-style date and time text from a Calendar. The helpers use StringUtils.padLeft and do not use
 * the SimpleDateFormat fields.
 */
package com.evvinia.lib.utility;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.regex.Pattern;

public class DateFormats {
    public static final SimpleDateFormat ISO_DATE = new SimpleDateFormat("yyyy-MM-dd");
    public static final SimpleDateFormat ISO_DATE_TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public static final SimpleDateFormat DAY_MONTH;

    public static final String[] DATE_PATTERNS;

    static {
        new SimpleDateFormat("yyyyMMdd_HHmmss");
        DAY_MONTH = new SimpleDateFormat("dd MMM");
        Pattern.compile("([0-9]{4})[\\s,.\\-/\\\\]+([a-zA-Z]{3,})[\\s,.\\-/\\\\]+([0-9]{1,2})", Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
        Pattern.compile("([0-9]{1,2})[\\s,.\\-/\\\\]+([a-zA-Z]{3,})[\\s,.\\-/\\\\]+([0-9]{4})", Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
        Pattern.compile("([a-zA-Z]{3,})[\\s,.\\-/\\\\]+([0-9]{1,2})[\\s,.\\-/\\\\]+([0-9]{4})", Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
        Pattern.compile("([0-9]{1,2})[\\s,.\\-/\\\\]+([0-9]{1,2})[\\s,.\\-/\\\\]+([0-9]{4})", Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
        Pattern.compile("([a-zA-Z]{3,})[\\s,.\\-/\\\\]+([0-9]{4})", Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
        Pattern.compile("([0-9]{4})[\\s,.\\-/\\\\]+([a-zA-Z]{3,})", Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
        // Day-first patterns come before month-first ones. A caller that tries them in array order
        // and keeps the first that parses reads 03/04/2024 as 3 April.
        DATE_PATTERNS = new String[] {
                "yyyy-MM-dd",
                "dd-MM-yyyy",
                "dd/MM/yyyy",
                "MM/dd/yyyy",
                "dd.MM.yyyy",
                "dd MMM yyyy",
        };
    }

    /**
     * Calendar months are zero-based, hence the +1. Example: 5 March 2024 gives "2024-03-05". The
     * year is not padded, so year 987 gives "987-…".
     */
    public static String formatDate(Calendar cal) {
        String ret = "";
        ret += cal.get(Calendar.YEAR);
        ret += "-";
        ret += StringUtils.padLeft(""+(cal.get(Calendar.MONTH)+1),"0",2);
        ret += "-";
        ret += StringUtils.padLeft(""+cal.get(Calendar.DAY_OF_MONTH),"0",2);

        return ret;
    }

    /**
     * Uses the 24-hour clock with 3-digit milliseconds. Example: "14:07:09.042".
     */
    public static String formatTime(Calendar cal) {
        String ret = StringUtils.padLeft(""+cal.get(Calendar.HOUR_OF_DAY),"0",2);

        ret += ":";
        ret += StringUtils.padLeft(""+cal.get(Calendar.MINUTE),"0",2);
        ret += ":";
        ret += StringUtils.padLeft(""+cal.get(Calendar.SECOND),"0",2);
        ret += ".";
        ret += StringUtils.padLeft(""+cal.get(Calendar.MILLISECOND),"0",3);

        return ret;
    }

}
