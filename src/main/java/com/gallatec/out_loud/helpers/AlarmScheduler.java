/*
 * Reads and writes the app's settings through Messages, turning each string resource id into its
 * preference key, and tells two separate observer groups about changes: general settings and the
 * selected profile. Most helpers that take a context first record its application context, which
 * refreshAlarms later uses to re-register each scheduled event's alarm. Until such a call has run,
 * refreshAlarms does nothing. Profile names fall back in a chain: selected, then current, then
 * default name, then the default_profile string. Turning the service on or off also shows or
 * removes the ongoing notification before the observers are told.
 */
package com.gallatec.out_loud.helpers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;

import com.android.vending.billing.BillingService;
import com.gallatec.out_loud.R;
import com.gallatec.out_loud.activity.MainActivity;
import com.gallatec.out_loud.database.tables.NotificationAppColumns;
import com.gallatec.out_loud.database.tables.ScheduledEventColumns;
import com.gallatec.out_loud.model.ScheduledEvent;
import com.gallatec.out_loud.provider.OutLoudProvider;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Observable;
import java.util.Set;

/**
 * Every setting and the profile state, kept in the default SharedPreferences under the keys that
 * res/xml/preferences.xml uses. Observers hear the key of a changed setting.
 */
public class AlarmScheduler {

    /**
     * Used both to create the channel and to build notifications on it from API 26 on, so the two
     * must stay equal.
     */
    private static final String CHANNEL_ID = "out_loud";
    /**
     * One fixed id for the service notification, so notify replaces any earlier one and cancel
     * removes it.
     */
    private static final int SERVICE_NOTIFICATION_ID = 1;

    /**
     * setSelectedProfile notifies only the second observable; notifySettingChanged, and so
     * setServiceEnabled, notifies only this one.
     */
    private static final SettingsObservable settingsObservable = new SettingsObservable();
    private static final SettingsObservable selectedProfileObservable = new SettingsObservable();

    // The application context last handed in, for refreshAlarms, which takes none.
    private static Context appContext;

    /**
     * Observable.notifyObservers reaches observers only while the changed flag is set, and then
     * clears it, so setChanged must come first on each call.
     */
    private static class SettingsObservable extends Observable {
        void notifyChanged(Object arg) {
            setChanged();
            notifyObservers(arg);
        }
    }

    // Records the application context that refreshAlarms uses.
    private static Context remember(Context context) {
        // The application context, not the caller's, goes into the static field so an activity is
        // not held by it. The caller's context is returned so helpers can wrap their argument in
        // place.
        appContext = context.getApplicationContext();
        return context;
    }

    private static SharedPreferences prefs(Context context) {
        return Messages.getPreferences(remember(context));
    }

    /**
     * Turns a resource id into the preference key, the same way Messages does, so both classes
     * read and write the same entries.
     */
    private static String key(Context context, int resId) {
        return context.getString(resId);
    }

    // The boolean and string settings go through Messages, which keys them the same way.

    private static boolean getBoolean(Context context, int key, boolean defaultValue) {
        return Messages.getBoolean(key, defaultValue, remember(context));
    }

    private static void putBoolean(Context context, int key, boolean value) {
        Messages.putBoolean(key, value, remember(context));
    }

    private static String getString(Context context, int key, String defaultValue) {
        return Messages.getString(key, defaultValue, remember(context));
    }

    /**
     * A null value removes the setting, so its default applies again.
     */
    private static void putString(Context context, int key, String value) {
        Messages.saveProfile(key, value, remember(context));
    }

    public static Observable getSettingsObservable() {
        return settingsObservable;
    }

    public static Observable getSelectedProfileObservable() {
        return selectedProfileObservable;
    }

    /**
     * Tells the settings observers that the setting with this key changed.
     */
    public static void notifySettingChanged(String key) {
        // Observers receive the key text, for example the text of R.string.service_enabled from
        // setServiceEnabled.
        settingsObservable.notifyChanged(key);
    }

    // Profiles

    public static String getCurrentProfile(Context context) {
        // With no current profile stored, the default profile name is returned.
        return getString(context, R.string.current_profile, getDefaultProfileName(context));
    }

    public static void setCurrentProfile(Context context, String profile) {
        putString(context, R.string.current_profile, profile);
    }

    public static String getSelectedProfileName(Context context) {
        // With nothing stored, this falls back to the current profile, which falls back to the
        // default name, which falls back to the text of R.string.default_profile.
        return getString(context, R.string.selected_profile, getCurrentProfile(context));
    }

    public static void setSelectedProfile(Context context, String profile) {
        putString(context, R.string.selected_profile, profile);
        // Runs after the value is stored, so observers reading it back see the new profile. They
        // receive the key text, not the profile name.
        selectedProfileObservable.notifyChanged(context.getString(R.string.selected_profile));
    }

    public static String getDefaultProfileName(Context context) {
        return getString(context, R.string.default_profile_name, context.getString(R.string.default_profile));
    }

    public static void setDefaultProfileName(Context context, String profile) {
        putString(context, R.string.default_profile_name, profile);
    }

    public static String getAlarmProfileName(Context context) {
        // Null means no alarm profile is set, so callers must handle null.
        return getString(context, R.string.alarm_profile_name, null);
    }

    public static void setAlarmProfileName(Context context, String profile) {
        putString(context, R.string.alarm_profile_name, profile);
    }

    public static String getWakeProfileName(Context context) {
        // Null means no wake profile is set.
        return getString(context, R.string.wake_profile_name, null);
    }

    public static void setWakeProfileName(String profile, Context context) {
        putString(context, R.string.wake_profile_name, profile);
    }

    public static boolean isProfilesEnabled(Context context) {
        return getBoolean(context, R.string.profiles_enabled, false);
    }

    public static void setProfilesEnabled(Context context, boolean enabled) {
        putBoolean(context, R.string.profiles_enabled, enabled);
    }

    public static boolean hasHeadphonesProfile(Context context) {
        return getBoolean(context, R.string.enable_with_headphones, false);
    }

    public static String getHeadphonesProfile(Context context) {
        // Reads without recording the context, so this call does not set the context that
        // refreshAlarms uses. Null when unset.
        return Messages.getSavedProfile(R.string.headphones_profile, null, context);
    }

    public static boolean hasBluetoothProfile(Context context) {
        return getBoolean(context, R.string.enable_with_bluetooth_headphones, false);
    }

    public static String getBluetoothProfile(Context context) {
        return Messages.getSavedProfile(R.string.bluetooth_profile, null, context);
    }

    /**
     * True when any app is enabled, in whatever profile.
     */
    public static boolean hasEnabledAppsInProfile(Context context) {
        // Counts rows in the whole apps table with enabled set to 1, without filtering by profile.
        Cursor cursor = context.getContentResolver().query(OutLoudProvider.APPS_URI, NotificationAppColumns.PROJECTION, "enabled=?", new String[]{"1"}, null);
        try {
            // A null cursor gives false. The finally block closes the cursor even if getCount
            // throws.
            return cursor != null && cursor.getCount() > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    // Purchase

    /**
     * Only the app store's answer unlocks; no setting does.
     */
    public static boolean isUnlocked(Context context) {
        // The context is not read; the result rests only on BillingService.
        return BillingService.isPurchased(BillingService.UNLOCKER);
    }

    public static boolean shouldShowUnlockPrompt(Context context) {
        // Defaults to true, so the prompt shows until it is turned off.
        return getBoolean(context, R.string.unlock_prompt, true);
    }

    public static void setUnlockPromptEnabled(Context context, boolean enabled) {
        putBoolean(context, R.string.unlock_prompt, enabled);
    }

    // Service and alarms

    public static boolean isServiceEnabled(Context context) {
        // Defaults to true, so the service counts as on until it is turned off.
        return getBoolean(context, R.string.service_enabled, true);
    }

    public static void setServiceEnabled(Context context, boolean enabled) {
        // Order matters: the value is stored first, then the notification is refreshed, then
        // observers are told.
        putBoolean(context, R.string.service_enabled, enabled);
        refreshService(context, enabled);
        notifySettingChanged(context.getString(R.string.service_enabled));
    }

    /**
     * Shows the ongoing notification while the service is on and show_notification is set, and
     * removes it otherwise.
     */
    public static void refreshService(Context context, boolean enabled) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The short-circuit skips reading show_notification when the service is off. That setting
        // defaults to true.
        if (!enabled || !getBoolean(context, R.string.show_notification, true)) {
            manager.cancel(SERVICE_NOTIFICATION_ID);
            return;
        }
        // Tapping the notification opens MainActivity. FLAG_IMMUTABLE gives the mutability flag
        // that recent Android versions require of every PendingIntent.
        manager.notify(SERVICE_NOTIFICATION_ID, buildNotification(context, R.string.service_on_notification,
                PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_IMMUTABLE)));
    }

    /**
     * An ongoing notification on the app's channel, created here when missing.
     */
    public static Notification buildNotification(Context context, int textId, PendingIntent contentIntent) {
        Notification.Builder builder;
        // Notification channels exist only from API 26, and only there does the builder take a
        // channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel whose id already exists adds no second channel, so this runs on
            // every build. Low importance means no sound.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        // setOngoing keeps the user from swiping the notification away.
        return builder.setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(textId))
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .build();
    }

    /**
     * Re-registers the alarm of every scheduled event.
     */
    public static void refreshAlarms() {
        // appContext is set only through remember, so before any helper has run with a context, no
        // alarm is refreshed.
        if (appContext == null) {
            return;
        }
        Cursor cursor = appContext.getContentResolver().query(OutLoudProvider.SCHEDULED_EVENTS_URI, ScheduledEventColumns.PROJECTION, null, null, null);
        try {
            // Each event re-registers its own alarm with the stored application context. The
            // finally block closes the cursor even if an update throws.
            for (ScheduledEvent event : ScheduledEvent.listFromCursor(cursor)) {
                event.updateAlarm(appContext);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static void setReturningFromActivity(Context context, boolean returning) {
        putBoolean(context, R.string.returning_from_activity, returning);
    }

    // Speech

    public static String getTtsEngine(Context context) {
        // Null means no engine has been chosen.
        return getString(context, R.string.tts_engine, null);
    }

    public static void saveTtsEngine(Context context, String engine) {
        putString(context, R.string.tts_engine, engine);
    }

    public static String getTtsLanguage(Context context) {
        return getString(context, R.string.tts_language, null);
    }

    public static void setTtsLanguage(Context context, String language) {
        putString(context, R.string.tts_language, language);
    }

    public static float getTtsSpeechRate(Context context) {
        // The rate is stored as text, for example "1.5" gives 1.5f, and a missing value gives
        // 1.0f. Stored text that is not a number throws NumberFormatException.
        return Float.parseFloat(getString(context, R.string.tts_speech_rate, "1.0"));
    }

    public static float getTtsPitch(Context context) {
        // Unlike the rate, pitch is stored as a float, so it needs the raw preferences instead of
        // the string helpers. The default is 1f.
        return prefs(context).getFloat(key(context, R.string.tts_pitch), 1f);
    }

    public static void setTtsPitch(Context context, float pitch) {
        prefs(context).edit().putFloat(key(context, R.string.tts_pitch), pitch).apply();
    }

    public static float getTtsVolume(Context context) {
        return prefs(context).getFloat(key(context, R.string.tts_volume), 1f);
    }

    public static void setTtsVolume(Context context, float volume) {
        prefs(context).edit().putFloat(key(context, R.string.tts_volume), volume).apply();
    }

    public static int getSpeechDelay(Context context) {
        // Defaults to 0 when never set.
        return prefs(context).getInt(key(context, R.string.tts_speech_delay), 0);
    }

    public static void setSpeechDelay(Context context, int delay) {
        prefs(context).edit().putInt(key(context, R.string.tts_speech_delay), delay).apply();
    }

    public static int getAudioStream(Context context) {
        // Stored as text and parsed to an int, with "3" when missing. Text that is not a number
        // throws NumberFormatException.
        return Integer.parseInt(getString(context, R.string.audio_stream, "3"));
    }

    public static int getBluetoothAudioStream(Context context) {
        // Same as getAudioStream, but defaults to 0.
        return Integer.parseInt(getString(context, R.string.bluetooth_audio_stream, "0"));
    }

    // What to read

    public static Set<String> getDefaultTextsToRead(Context context) {
        // With no stored set, every entry of ticker_array is returned. SharedPreferences forbids
        // changing the returned stored set, so store a new set through setTextsToRead.
        return prefs(context).getStringSet(key(context, R.string.texts_to_read),
                new HashSet<>(Arrays.asList(context.getResources().getStringArray(R.array.ticker_array))));
    }

    public static void setTextsToRead(Context context, Set<String> textsToRead) {
        prefs(context).edit().putStringSet(key(context, R.string.texts_to_read), textsToRead).apply();
    }

    /**
     * The single text_to_read setting of older versions.
     */
    public static String getTextToRead(Context context) {
        // When unset, this returns the text of text_to_read_default_value.
        return getString(context, R.string.text_to_read, context.getString(R.string.text_to_read_default_value));
    }

    public static boolean getDefaultDismissNotification(Context context) {
        return getBoolean(context, R.string.dismiss_read_notifications, false);
    }

    public static boolean getDefaultLaunchAfterRead(Context context) {
        return getBoolean(context, R.string.launch_after_read, false);
    }

    public static boolean isAppNamePrefixEnabled(Context context) {
        return getBoolean(context, R.string.app_name_prefix, false);
    }

    public static boolean isRingerSilentCheckEnabled(Context context) {
        return getBoolean(context, R.string.disabled_when_silent, false);
    }

    public static boolean isKeyguardCheckEnabled(Context context) {
        return getBoolean(context, R.string.disabled_when_screen_on, false);
    }

    public static boolean shouldShowReadActivity(Context context) {
        return getBoolean(context, R.string.show_read_dialog, false);
    }

    public static boolean shouldShowAppIcon(Context context) {
        return getBoolean(context, R.string.show_app_icon, true);
    }

    public static String getBluetoothDevices(Context context) {
        // When unset, this returns the text of R.string.all.
        return getString(context, R.string.bluetooth_devices, context.getString(R.string.all));
    }

    public static void setBluetoothDevices(Context context, String devices) {
        putString(context, R.string.bluetooth_devices, devices);
    }

    // Saved list positions; saving marks the position for one restore.

    public static void saveListIndex(Context context, int key, int index) {
        // Marking the key as pending lets the list restore this position once, until the mark is
        // cleared.
        prefs(context).edit().putInt(key(context, key), index).apply();
        Messages.markPendingRestore(key, context);
    }

    public static void saveListTop(Context context, int key, int top) {
        prefs(context).edit().putInt(key(context, key), top).apply();
        Messages.markPendingRestore(key, context);
    }

    public static int getSavedListIndex(Context context, int key) {
        // Returns 0, the top of the list, when nothing was saved.
        return prefs(context).getInt(key(context, key), 0);
    }

    public static int getSavedListTop(Context context, int key) {
        return prefs(context).getInt(key(context, key), 0);
    }
}
