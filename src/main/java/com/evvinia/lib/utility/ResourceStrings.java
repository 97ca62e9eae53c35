/*
 * Resolves string and string-array resources, letting entries in a static cache keyed by lowercase
 * resource name replace the packaged text, then substitutes the item noun placeholders. Both
 * getString overloads and getStringArray end in replaceItemPlaceholders, which reads the nouns
 * through the same cache lookup.
 */
package com.evvinia.lib.utility;

import android.content.Context;
import android.content.res.Resources;

import com.belberia.traveltickets.R;

import java.util.HashMap;

public class ResourceStrings {

    private static HashMap<String,String> cache = new HashMap<String,String>();

    private static String replaceItemPlaceholders(Resources r, String label) {
        // The check is case-insensitive, but only the four spellings below are replaced; with
        // nameof_item "Ticket", "Add {item}" becomes "Add ticket".
        if(label.toLowerCase().contains("{item")){
            label =
                    label.replace("{Items}",lookupString(r,R.string.nameof_items))
                            .replace("{Item}",lookupString(r,R.string.nameof_item))
                            .replace("{items}",lookupString(r,R.string.nameof_items).toLowerCase())
                            .replace("{item}",lookupString(r,R.string.nameof_item).toLowerCase());
        }
        return label;
    }

    private static String lookupString(Resources r, int stringId) {
        String name = r.getResourceEntryName(stringId).toLowerCase();
        String value = (!cache.containsKey(name)) ? null : cache.get(name);
        if(value!=null) return value;
        else return r.getString(stringId);
    }

    public static String[] getStringArray(Context ctx, int stringId) {
        // A null context yields a one-element placeholder array rather than throwing.
        if(ctx==null)return new String[]{"????"};
        //go through resource names, find re-mappings, do replacements
        Resources r = ctx.getResources();
        String[] labels = r.getStringArray(stringId);
        String name = r.getResourceEntryName(stringId).toLowerCase();
        for(int i=0;i<labels.length;i++){
            // Array items are overridden one by one under keys such as "routes[2]" for index 2 of
            // an array named routes.
            String key = name + "[" + i + "]";
            if(cache.containsKey(key)){
               labels[i] = cache.get(key);
            }
            labels[i] = replaceItemPlaceholders(r,labels[i]);
        }
        return labels;
    }

    public static String getString(Context ctx, int stringId) {
        if(ctx==null)return "????";
        return getString(ctx.getResources(), stringId);
    }

    public static String getString(Resources r, int stringId) {
        String label = lookupString(r,stringId);
        return replaceItemPlaceholders(r,label);
    }

}
