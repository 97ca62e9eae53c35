/*
 * Plain holder for a server reply: success flag, message, optional split values and the unparsed
 * text.
 */
package com.evvinia.lib.centraldata;

public class ServerResponse {
    public String message = "";
    public boolean success = false;
    public String[] values = null;

    public String rawText = "";
}
