/*
 * Static string helpers: percent decoding, blank checks, splitting, suffix trimming, escape
 * unescaping, padding and compact date-time text. There are also small helpers for SDK checks and
 * deferred handler dispatch. Each works only on its arguments; the sole static state is one
 * compiled pattern.
 */
package com.evvinia.lib.utility;

import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils  {

    private static Pattern unicodeEscape = Pattern.compile("[\\\\][u][0-9A-F][0-9A-F][0-9A-F][0-9A-F]");


public static boolean isSdkAtLeast(int version) {
    return Build.VERSION.SDK_INT >= version;
}

/**
 * Each %XX becomes one char with that byte value and the rest is copied unchanged. Example:
 * "a%20b" gives "a b".
 */
public static String decodePercent(String value) {
    String ret = "";
    String HEX = "0123456789abcdef";

    Pattern pattern = Pattern.compile("[%]([0-9a-fA-F]{2})", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    Matcher matcher = pattern.matcher(value);
    int pos = 0;

    while (matcher.find()) {
        int start = matcher.start();
        if (start>pos) ret += value.substring(pos,start);

        String code = matcher.group(0).toLowerCase();
        // The match is lowercased first, so "%2F" and "%2f" both index the lowercase table and
        // give 47.
        int cvalue = ((HEX.indexOf(code.charAt(1))*16) + 0) + HEX.indexOf(code.charAt(2));
        ret += (char)cvalue;

        pos = matcher.end();
    }
    if (pos< value.length()) {
        ret += value.substring(pos);
    }

    return ret;
}

/**
 * Null, empty and whitespace-only strings all count as blank.
 */
public static boolean isBlank(String txt) {

    if (txt == null) return true;
    if (txt.isEmpty()) return true;
    if (txt.trim().isEmpty()) return true;

    return false;
}

/**
 * Each code has 1023 subtracted, is cut to a byte, and is then widened to a char.
 */
private static String fromCodes(long... codes) {
    String ret = "";
    for (int c = 0; c<codes.length; c++) {
        byte cvalue = (byte)(codes[c]-1023);
        ret += (char)cvalue;
    }
    return ret;
}

/**
 * Returns the input unchanged unless it contains {aa} or {gg}; otherwise each token is replaced
 * with a string built by fromCodes.
 */
public static String expandPlaceholders(String txt) {
    if (!txt.contains("{aa}") && !txt.contains("{gg}")) return txt;

    String aa = fromCodes(1088, 1132,1120,1145,1134,1133); // + 1023
    String gg = fromCodes(1094, 1134,1134,1126,1131,1124); // + 1023

    return txt.replace("{aa}", aa).replace("{gg}",gg);
}

/**
 * Prepends chr until the length is reached; text already that long is returned as it is, and null
 * stays null. chr must be non-empty, or the loop never ends.
 */
public static String padLeft(String txt, String chr, int length) {

    String ret = txt;

    while (ret!=null && ret.length()<length) {
        ret = chr + ret;
    }

    return ret;
}

/**
 * The runnable holds the handler strongly. When run, it dispatches a TaskMessage with id 0 and the
 * given code; a null handler makes it do nothing.
 */
public static Runnable dispatchLater(Handler handler, int code) {
    return new Runnable() {
        @Override
        public void run() {
            if (handler!=null) {
                new TaskMessage(0, code, "", handler).dispatch();
            }
        }
    };
}

/**
 * Pieces are trimmed and empty pieces are kept. Example: "a ^ b^^c" split on "^" gives ["a", "b",
 * "", "c"]. A null input or a null or empty separator gives a single empty string, so the result
 * never has zero elements.
 */
public static String[] split(String input, String separator) {

    ArrayList<String> work = new ArrayList<>();

    if (separator == null || input == null || separator.length() == 0) {
        work.add("");
    }
    else {
        int pos = input.indexOf(separator);
        while (pos >= 0) {
            work.add(input.substring(0, pos).trim());
            input = input.substring(pos + separator.length());
            pos = input.indexOf(separator);
        }
        work.add(input.trim());
    }

    String[] ret = new String[work.size()];
    work.toArray(ret);

    return ret;
}

/**
 * Strips repeated suffixes, e.g. "file.bak.bak" with ".bak" gives "file". Any null or empty
 * argument returns "" rather than the input.
 */
public static String trimSuffix(String input, String suffix) {
    if (input == null || suffix == null || suffix.isEmpty() || input.isEmpty()) return "";

    while (input.endsWith(suffix)) {
        input = input.substring(0, input.length() - suffix.length());
    }

    return input;
}

public static String unescape(String input) {
    ArrayList<String> work = new ArrayList<>();

    Matcher matcher = unicodeEscape.matcher(input);
    int pos = 0;
    while (matcher.find(pos)) {
        String code = matcher.group();

        if (!work.contains(code)) work.add(code);

        pos = matcher.end();
    }

    for (int c=0; c<work.size(); c++) {
        String code = work.get(c);
        String value = code.substring(2);
        int cvalue = Integer.parseInt(value,16);
        input = input.replace(code, ""+((char) cvalue));
    }

    // an escaped backslash is split off first, so the letter after it stays a letter
    String[] parts = input.split(Pattern.quote("\\\\"), -1);
    for (int p=0; p<parts.length; p++) {
        parts[p] = parts[p].replace("\\\"", "\"")
            .replace("\\t", "\t")
            .replace("\\r", "\r")
            .replace("\\n", "\n");
    }
    // Rejoining with a single backslash turns each escaped pair into one. Example: the characters
    // a\\nb become a\nb, with a literal backslash and no newline.
    return TextUtils.join("\\", parts);
}

/**
 * Builds yy, MM, dd, HH and mm, each 2 digits, joined by the separator. Example: 5 March 2024
 * 09:07 with "-" gives "24-03-05-09-07".
 */
public static String formatDateTime(Calendar cal, String separator) {
    String ret = "";
    int value = 0;
    int shortYear = cal.get(Calendar.YEAR)%100;
    ret += (shortYear<10?"0":"")+shortYear;
    ret += separator;
    value = cal.get(Calendar.MONTH)+1;
    ret += (value<10?"0":"")+value;
    ret += separator;
    value = cal.get(Calendar.DAY_OF_MONTH);
    ret += (value<10?"0":"")+value;
    ret += separator;
    value = cal.get(Calendar.HOUR_OF_DAY);
    ret += (value<10?"0":"")+value;
    ret += separator;
    value = cal.get(Calendar.MINUTE);
    ret += (value<10?"0":"")+value;

    return ret;
}

}
