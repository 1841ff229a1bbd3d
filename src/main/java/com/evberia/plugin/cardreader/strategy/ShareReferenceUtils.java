package com.evberia.plugin.cardreader.strategy;

import android.content.Context;

public class ShareReferenceUtils {
    private static final String PREFERENCES = "CardReader";

    /** The stored setting under key, or defaultValue when none is stored. */
    public static String getData(Context context, String key, String defaultValue) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(key, defaultValue);
    }
}
