/*
 * Decides whether an incoming notification should be spoken and, if so, stores it and starts the
 * reading. queueNotification runs its gates in a fixed order: call state, ringer mode, lock state,
 * app lookup and profile, text extraction, whitelist, blacklist, then substitutions. Any gate that
 * fails returns false before anything is written. buildNotificationText assembles the spoken text
 * from the ticker, title, content and expanded text that the app's or the default settings allow.
 * A passing notification is inserted through OutLoudProvider, and the new row's URI is handed to
 * ReadActivity or ReadService.
 */
package com.gallatec.out_loud.service;

import android.Manifest;
import android.app.KeyguardManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.core.content.PermissionChecker;

import com.gallatec.out_loud.R;
import com.gallatec.out_loud.activity.ReadActivity;
import com.gallatec.out_loud.database.tables.BlacklistWordColumns;
import com.gallatec.out_loud.database.tables.NotificationAppColumns;
import com.gallatec.out_loud.database.tables.SubstitutionColumns;
import com.gallatec.out_loud.database.tables.WhitelistWordColumns;
import com.gallatec.out_loud.helpers.AlarmScheduler;
import com.gallatec.out_loud.helpers.Messages;
import com.gallatec.out_loud.model.BlacklistWord;
import com.gallatec.out_loud.model.NotificationApp;
import com.gallatec.out_loud.model.QueuedNotification;
import com.gallatec.out_loud.model.Substitution;
import com.gallatec.out_loud.model.WhitelistWord;
import com.gallatec.out_loud.provider.OutLoudProvider;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.regex.Pattern;

/**
 * Holds only static methods and no fields, so every setting is read fresh from AlarmScheduler and
 * the provider on each call.
 */
public class NotificationHandler {

    /**
     * Returns false when any gate rejects the notification, and true once the queued row has been
     * built and an insert attempted. skipChecks bypasses the ringer, lock, enabled and profile
     * checks, but not the call-state check or the word lists.
     */
    public static boolean queueNotification(Context context, String packageName, String tag, int id, String key, Notification notification, boolean skipChecks) {

        // The call check runs only when READ_PHONE_STATE is granted; without it, calls never block
        // reading. It applies even when skipChecks is true.
        if (PermissionChecker.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) ==
                PermissionChecker.PERMISSION_GRANTED) {
            TelephonyManager telephonyManager =
                    (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK ||
                    telephonyManager.getCallState() == TelephonyManager.CALL_STATE_RINGING) {
                return false;
            }
        }

        //Ignore notifications depending on silent mode-related settings
        if (!skipChecks && AlarmScheduler.isRingerSilentCheckEnabled(context)) {
            AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            // Vibrate and silent modes both count as not normal, so either one drops the
            // notification.
            if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
                return false;
            }
        }

        //Ignore notifications depending on screen-locked-related settings
        if (!skipChecks && AlarmScheduler.isKeyguardCheckEnabled(context)) {
            KeyguardManager keyguardManager =
                    (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
            // The test is inverted on purpose. With this setting on, the method returns false
            // while the device is unlocked, so notifications are read only on a locked screen.
            if (!keyguardManager.inKeyguardRestrictedInputMode()) {
                return false;
            }
        }

        //Extract NotificationApp from notification package name
        NotificationApp app = null;
        // Clearing the calling identity makes the provider query run as this process instead of
        // any binder caller. The finally block restores it even if the query throws.
        long token = Binder.clearCallingIdentity();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    OutLoudProvider.APPS_URI,
                    NotificationAppColumns.PROJECTION,
                    "package_name=?",
                    new String[]{
                            packageName},
                    null
            );
            // Only the first matching row is used. If no row is found or the query fails, app
            // stays null and the method falls through to the final return false.
            if (cursor != null && cursor.moveToFirst()) {
                app = new NotificationApp(cursor);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
            Binder.restoreCallingIdentity(token);
        }

        //If we're skipping checks or the app is in the current profile and enabled continue
        if (app != null && (skipChecks || (app.getEnabled() && app.inProfile(AlarmScheduler.getCurrentProfile(context))))) {

            //Try to get the notification text, skip if there is none
            String notificationText =
                    buildNotificationText(context, notification, app);
            // buildNotificationText never returns null, so an empty string is the real reject
            // case, for example when every text kind is disabled or none is present.
            if (notificationText == null || TextUtils.isEmpty(notificationText)) {
                return false;
            }

            //Prepend app name to text if user has preference enabled
            String appName = AlarmScheduler.isAppNamePrefixEnabled(context) ? String.format("%s: ", app.getName()) : "";
            // With the prefix on, app "Chat" and text "Bob - Hi" become "Chat: Bob - Hi". The word
            // lists and substitutions below therefore also see the app name.
            notificationText = appName + notificationText;

            //Check whitelist words (include word if one matches)
            boolean skip = true;
            token = Binder.clearCallingIdentity();
            cursor = null;
            try {
                // A row applies when it is marked for all profiles or its profiles text contains
                // the current profile in parentheses. For profile 3 the search string is "(3)",
                // which occurs in "(1)(3)" but not in "(13)".
                cursor = context.getContentResolver().query(
                        OutLoudProvider.WHITELIST_WORDS_URI,
                        WhitelistWordColumns.PROJECTION,
                        "all_profiles=? OR instr(profiles, ?) > 0",
                        new String[]{
                                "1", "(" + AlarmScheduler.getCurrentProfile(context) + ")"},
                        null
                );
                // When no whitelist rows apply, the else branch clears skip, so an empty whitelist
                // lets every notification through.
                if (cursor != null && cursor.moveToFirst()) {
                    for (WhitelistWord w : WhitelistWord.listFromCursor(cursor)) {
                        // A plain word is quoted literally, then made case-insensitive, then
                        // optionally bounded. "a.b" with whole-word-only becomes \b(?i)\Qa.b\E\b
                        // and matches "A.B" in "see A.B now" but not "aXb".
                        String maybeRegex = w.getRegex() ? w.getWord() : Pattern.quote(w.getWord());
                        maybeRegex = "(?i)" + maybeRegex;
                        maybeRegex = w.getWholeWordOnly() ? "\\b" + maybeRegex + "\\b" : maybeRegex;
                        // A pattern that fails to compile is treated as no match, and the loop
                        // moves on to the next word.
                        try {
                            Pattern pattern = Pattern.compile(maybeRegex);
                            if (pattern.matcher(notificationText).find()) {
                                skip = false;
                                break;
                            }
                        } catch (Exception ex) {
                            //Ignore regex errors
                        }
                    }
                } else {
                    skip = false;
                }
            } finally {
                if (cursor != null)
                    cursor.close();
                Binder.restoreCallingIdentity(token);
            }
            // Whitelist rows exist but none matched, so the notification is not read.
            if (skip) {
                return false;
            }

            //Check blacklist words (exclude word if one matches)
            token = Binder.clearCallingIdentity();
            cursor = null;
            try {
                cursor = context.getContentResolver().query(
                        OutLoudProvider.BLACKLIST_WORDS_URI,
                        BlacklistWordColumns.PROJECTION,
                        "all_profiles=? OR instr(profiles, ?) > 0",
                        new String[]{
                                "1", "(" + AlarmScheduler.getCurrentProfile(context) + ")"},
                        null
                );
                // The first matching blacklist word returns false at once. The finally block still
                // closes the cursor and restores the identity.
                if (cursor != null && cursor.moveToFirst()) {
                    for (BlacklistWord w : BlacklistWord.listFromCursor(cursor)) {
                        String maybeRegex = w.getRegex() ? w.getWord() : Pattern.quote(w.getWord());
                        maybeRegex = "(?i)" + maybeRegex;
                        maybeRegex = w.getWholeWordOnly() ? "\\b" + maybeRegex + "\\b" : maybeRegex;
                        try {
                            Pattern pattern = Pattern.compile(maybeRegex);
                            if (pattern.matcher(notificationText).find()) {
                                return false;
                            }
                        } catch (Exception ex) {
                            //Ignore regex errors
                        }
                    }
                }
            } finally {
                if (cursor != null)
                    cursor.close();
                Binder.restoreCallingIdentity(token);
            }

            //Check substitutions, make replacements
            token = Binder.clearCallingIdentity();
            cursor = null;
            try {
                cursor = context.getContentResolver().query(
                        OutLoudProvider.SUBSTITUTIONS_URI,
                        SubstitutionColumns.PROJECTION,
                        "all_profiles=? OR instr(profiles, ?) > 0",
                        new String[]{
                                "1", "(" + AlarmScheduler.getCurrentProfile(context) + ")"},
                        null
                );
                if (cursor != null && cursor.moveToFirst()) {
                    // Substitutions apply in cursor order, each on the output of the one before,
                    // so an earlier replacement can create or remove text that a later one
                    // matches.
                    for (Substitution s : Substitution.listFromCursor(cursor)) {
                        String maybeRegex = s.getRegex() ? s.getText() : Pattern.quote(s.getText());
                        maybeRegex = "(?i)" + maybeRegex;
                        maybeRegex = s.getWholeWordOnly() ? "\\b" + maybeRegex + "\\b" : maybeRegex;
                        try {
                            // replaceAll treats $ and \ in the substitution as group references
                            // and escapes. A substitution that makes the call throw is skipped,
                            // and the text stays as it was.
                            notificationText = notificationText.replaceAll(maybeRegex, s.getSubstitution());
                        } catch (Exception ex) {
                            //Ignore regex errors
                        }
                    }
                }
            } finally {
                if (cursor != null)
                    cursor.close();
                Binder.restoreCallingIdentity(token);
            }

            token = Binder.clearCallingIdentity();
            try {
                //Create queued notification, write to db
                QueuedNotification n = new QueuedNotification();
                // The queued time is the notification's own when timestamp, not the time it was
                // queued.
                n.setTime(notification.when);
                n.setPackageName(app.getPackageName());
                n.setAppName(app.getName());
                n.setText(notificationText);
                n.setTag(tag);
                n.setId(id);
                n.setKey(key);

                // The language is set only from custom app settings. On the default path the row
                // gets no language at all.
                if (app.getUseCustomSettings()) {
                    n.setLanguage(app.getLanguage());
                    n.setDismissNotification(app.getDismissReadNotifications());
                    n.setLaunchAfterRead(app.getLaunchAfterRead());
                } else {
                    n.setDismissNotification(AlarmScheduler.getDefaultDismissNotification(context));
                    n.setLaunchAfterRead(AlarmScheduler.getDefaultLaunchAfterRead(context));
                }

                Uri noteUri = null;
                try {
                    // Insert errors are swallowed. A null URI then skips starting the reader, but
                    // the method still returns true below.
                    noteUri = context.getContentResolver().insert(
                            OutLoudProvider.QUEUED_NOTIFICATIONS_URI,
                            n.getContentValues()
                    );
                } catch (Exception ex) {
                    //Ignore insert errors
                }

                if (noteUri != null) {
                    //Notification has been written to database successfully at this point

                    //Create intents to launch the ReadActivity, ReadService
                    PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
                    KeyguardManager keyguardManager = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
                    boolean deviceIsOn = false;
                    // isInteractive exists from API 20. Older releases fall back to the deprecated
                    // isScreenOn.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                        deviceIsOn = powerManager.isInteractive();
                    } else {
                        //noinspection deprecation
                        deviceIsOn = powerManager.isScreenOn();
                    }
                    Intent intent = null;
                    // The on-screen ReadActivity is used only when the setting asks for it, the
                    // device is interactive and it is not locked. Every other case reads through
                    // ReadService.
                    if (AlarmScheduler.shouldShowReadActivity(context) && deviceIsOn && !keyguardManager.inKeyguardRestrictedInputMode()) {
                        intent = new Intent(context, ReadActivity.class);
                        // The row URI and content intent are attached only when the notification
                        // has a content intent. Both branches use ReadService's extra keys.
                        if (notification.contentIntent != null) {
                            intent.putExtra(ReadService.EXTRA_NOTIFICATION_URI, noteUri);
                            intent.putExtra(ReadService.EXTRA_NOTIFICATION_INTENT, notification.contentIntent);
                        }
                        // Starting an activity from a context that is not an activity requires
                        // FLAG_ACTIVITY_NEW_TASK. The other two flags open it as its own document
                        // that stays out of the recents list.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        context.startActivity(intent);

                    } else {
                        // The message is shown only for the test path, that is, when checks are
                        // skipped.
                        if (skipChecks) {
                            Messages.showMessage(R.string.reading_test_notification, false,  context);
                        }
                        intent = new Intent(context, ReadService.class);
                        if (notification.contentIntent != null) {
                            intent.putExtra(ReadService.EXTRA_NOTIFICATION_URI, noteUri);
                            intent.putExtra(ReadService.EXTRA_NOTIFICATION_INTENT, notification.contentIntent);
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // From Android O, a background start has to go through
                            // startForegroundService.
                            context.startForegroundService(intent);
                        } else {
                            context.startService(intent);
                        }
                    }

                }

                // True here means the notification passed every gate. It does not confirm that the
                // insert or the start of the reader succeeded.
                return true;
            } finally {
                Binder.restoreCallingIdentity(token);
            }

        } else {
            return false;
        }

    }

    /**
     * Picks the text kinds to read, extracts each one that is allowed and present, and joins them
     * in the order ticker, title, content, big text.
     */
    private static String buildNotificationText(Context context, Notification notification, NotificationApp app) {
        String notificationText = null;

        Collection textsToRead = AlarmScheduler.getDefaultTextsToRead(context);
        // Custom app settings replace the default text list only when the app has its own list; a
        // null list keeps the defaults.
        if (app.getUseCustomSettings() && app.getTextsToRead() != null) {
            textsToRead = app.getTextsToRead();
        }

        // The selection is matched by the exact strings "ticker", "title", "content" and "big".
        // Any other entry has no effect.
        boolean shouldReadTicker = textsToRead.contains("ticker");
        boolean shouldReadTitle = textsToRead.contains("title");
        boolean shouldReadContent = textsToRead.contains("content");
        boolean shouldReadBig = textsToRead.contains("big");

        //Extract ticker text if allowed
        String tickerText = null;
        if (shouldReadTicker && notification.tickerText != null) {
            tickerText = notification.tickerText.toString();
        }

        //Extract notification title if allowed
        String title = null;
        // Title, content and big text are read from the extras bundle, which this code consults
        // only from KitKat onward (Lollipop onward for big text).
        if (shouldReadTitle && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            CharSequence titleSequence = notification.extras.getCharSequence(Notification.EXTRA_TITLE);
            if (titleSequence != null) {
                title = titleSequence.toString();
            }
        }

        //Extract notification content if allowed
        String content = null;
        if (shouldReadContent) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                CharSequence contentSequence = notification.extras.getCharSequence(Notification.EXTRA_TEXT);
                if (contentSequence != null) {
                    content = contentSequence.toString();
                }
                if (content == null) {
                    // When EXTRA_TEXT is absent, inbox-style lines are joined with single spaces,
                    // so ["a", "b"] becomes "a b".
                    CharSequence[] lines = notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
                    if (lines != null) {
                        content = TextUtils.join(" ", lines);
                    }
                }
            }

            // This fallback also runs on pre-KitKat releases. A null contentView throws inside the
            // try and leaves content null.
            if (content == null) {
                //If EXTRA_TEXT is null, try to find it somehow using RemoteViews
                final String FIELD_NAME = "mActions";
                final String TYPE_TEXT_MARKER_METHOD_NAME = "setText";

                RemoteViews remoteViews = notification.contentView;
                try {
                    // Reads the private mActions list of RemoteViews by reflection. A missing
                    // field or a failed cast lands in the catch, and content stays null.
                    Field mActionsField = remoteViews.getClass().getDeclaredField(FIELD_NAME);
                    mActionsField.setAccessible(true);
                    ArrayList<Parcelable> actions = (ArrayList<Parcelable>) mActionsField.get(remoteViews);
                    for (Parcelable action : actions) {
                        // Each action is written to a fresh parcel and read back from position
                        // zero, so its fields can be read in order.
                        Parcel parcel = Parcel.obtain();
                        action.writeToParcel(parcel, 0);
                        parcel.setDataPosition(0);
                        int typeTag = parcel.readInt();
                        // Fields are read in the order they sit in the parcel: tag, view id,
                        // method name, one skipped int, then the CharSequence. Only the first
                        // setText action on the notification template's text view is used,
                        // trimmed.
                        if (typeTag == 2) {
                            int viewId = parcel.readInt();
                            // Only actions that target the framework's "text" view id are
                            // considered; the id is resolved from the system resources.
                            if (viewId == Resources.getSystem().getIdentifier("text", "id", "android")) {
                                String methodName = parcel.readString();
                                if (methodName != null && methodName.equals(TYPE_TEXT_MARKER_METHOD_NAME)) {
                                    parcel.readInt();
                                    CharSequence value = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(parcel);
                                    content = value.toString().trim();
                                    // The parcel is recycled here because break skips the recycle
                                    // at the end of the loop.
                                    parcel.recycle();
                                    break;
                                }
                            }
                        }
                        parcel.recycle();
                    }
                } catch (Exception ex) {
                    // do nothing
                }
            }
        }

        //Extract expanded notification text if allowed
        String bigText = null;
        // The expanded text comes from EXTRA_BIG_TEXT, which this code reads only from Lollipop
        // onward.
        if (shouldReadBig && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CharSequence bigTextSequence = notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
            if (bigTextSequence != null) {
                bigText = bigTextSequence.toString();
            }
        }

        //Merge all the notification text we've collected
        notificationText = tickerText != null ? tickerText : "";
        // Parts are joined with " - " only after some text exists. A missing ticker with title
        // "Bob" and content "Hi" gives "Bob - Hi", with no leading separator.
        notificationText =
                title != null ? notificationText + (notificationText.length() > 0 ? " - " : "") + title : notificationText;
        notificationText =
                content != null ? notificationText + (notificationText.length() > 0 ? " - " : "") + content : notificationText;
        notificationText =
                bigText != null ? notificationText + (notificationText.length() > 0 ? " - " : "") + bigText : notificationText;

        // The result is never null. It is an empty string when no allowed part was found.
        return notificationText;

    }

}
