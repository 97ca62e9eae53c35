/*
 * Constant URL templates and patterns for parsing replies. Tokens in braces, such as {u:connect},
 * are placeholders that other code fills in.
 */
package com.evvinia.lib.centraldata;

import java.util.regex.Pattern;

public class ServerUrls {
    public static final String[] SCRIPT_EXTENSIONS = { "php" };

    public static final String[] MAIN_URLS = {
            "https://www.shelfsite.example/",
    };
    public static final String[] CONNECT_URLS = {
            "https://connect.shelfsite.example/",
    };

    public static final String[] CONTROL_PANEL_URLS = {
            "{u:connect}shelfhelp/controlpanel/",
    };

    public static final String[] HELP_URLS = {
            "{u:root}{u:folder}/",
    };

    /**
     * The replace runs at class load, so the constant already holds "menu" where {page} was.
     */
    public static final String MENU_HELP_URL = "{u:help}{page}.{u:type}?app={app}&mobile=1&ver={ver}".replace("{page}", "menu");

    /**
     * Both patterns capture the single-quoted value in group 1, non-greedily. For example, "<error
     * msg='Bad key'>" yields "Bad key".
     */
    public static final Pattern ERROR_PATTERN = Pattern.compile("[<]error\\s*msg[=]['](.*?)[']", Pattern.CASE_INSENSITIVE);
    public static final Pattern RESULT_COUNT_PATTERN = Pattern.compile("[<]result\\s*cnt[=]['](.*?)[']\\s*[>]", Pattern.CASE_INSENSITIVE);
}
