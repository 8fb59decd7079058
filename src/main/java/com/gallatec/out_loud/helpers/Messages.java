/*
 * Wraps the default SharedPreferences so callers pass string resource ids, each turned into its
 * key with context.getString, and shows toasts. Every write uses apply, which changes the
 * in-memory values at once and writes to disk later. The pending-restore mark is a separate
 * boolean stored under the list's key plus a fixed suffix. markPendingRestore sets it,
 * hasPendingRestore reads it and clearPendingRestore removes it.
 */
package com.gallatec.out_loud.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import androidx.preference.PreferenceManager;
import android.widget.Toast;

/**
 * Preference access keyed by string resource ids, and toasts. A saved list position is marked as
 * pending until the list restores it.
 */
public class Messages {

    /**
     * For example, a key whose text is "word_list" gets the mark "word_list_pending_restore".
     */
    private static final String PENDING_RESTORE_SUFFIX = "_pending_restore";

    /**
     * Package-private so that AlarmScheduler can read and write float, int and set values
     * directly.
     */
    static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean getBoolean(int key, boolean defaultValue, Context context) {
        return getPreferences(context).getBoolean(context.getString(key), defaultValue);
    }

    public static void putBoolean(int key, boolean value, Context context) {
        getPreferences(context).edit().putBoolean(context.getString(key), value).apply();
    }

    public static String getString(int key, String defaultValue, Context context) {
        return getPreferences(context).getString(context.getString(key), defaultValue);
    }

    public static void putString(int key, String value, Context context) {
        getPreferences(context).edit().putString(context.getString(key), value).apply();
    }

    public static String getSavedProfile(int key, String defaultValue, Context context) {
        // Same as getString. With a null default, a missing profile returns null.
        return getString(key, defaultValue, context);
    }

    /**
     * A null profile removes the saved one.
     */
    public static void saveProfile(int key, String profile, Context context) {
        if (profile == null) {
            // Removing the entry, instead of storing a value, makes later reads return their
            // default again.
            getPreferences(context).edit().remove(context.getString(key)).apply();
        } else {
            putString(key, profile, context);
        }
    }

    static void markPendingRestore(int key, Context context) {
        getPreferences(context).edit().putBoolean(context.getString(key) + PENDING_RESTORE_SUFFIX, true).apply();
    }

    public static boolean hasPendingRestore(int key, Context context) {
        // False when the key was never marked or the mark was cleared.
        return getPreferences(context).getBoolean(context.getString(key) + PENDING_RESTORE_SUFFIX, false);
    }

    public static void clearPendingRestore(int key, Context context) {
        getPreferences(context).edit().remove(context.getString(key) + PENDING_RESTORE_SUFFIX).apply();
    }

    public static void showMessage(int resId, boolean longDuration, Context context) {
        Toast.makeText(context, resId, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }
}
