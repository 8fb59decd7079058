/*
 * Runs the reading path end to end under Robolectric. A posted notification goes through
 * NotificationListener, is filtered and rewritten into the queued-notifications table, and
 * ReadService, started by intent, speaks it with the stored speech settings. setUp seeds one
 * enabled app, com.mail in the Default profile, and creates the listener; tearDown destroys it and
 * calls TestSupport's reset. Tests set preferences through Messages and AlarmScheduler, post, then
 * inspect the queue, the shadow engine, started intents and notifications. read has to follow a
 * post that started the service, because it consumes the next recorded service start.
 */
package com.gallatec.out_loud.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.gallatec.out_loud.R;
import com.gallatec.out_loud.TestSupport;
import com.gallatec.out_loud.activity.ReadActivity;
import com.gallatec.out_loud.database.tables.QueuedNotificationColumns;
import com.gallatec.out_loud.helpers.AlarmScheduler;
import com.gallatec.out_loud.helpers.Messages;
import com.gallatec.out_loud.model.QueuedNotification;
import com.gallatec.out_loud.provider.OutLoudProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Each test gets a fresh listener and the com.mail app row, and every notification comes from that
 * package with id 7.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created but not started; tests call onNotificationPosted on its service directly.
     */
    private ServiceController<NotificationListener> listener;

    @Before
    public void setUp() {
        // Values are strings; profiles holds profile names in parentheses, here only Default.
        insert(OutLoudProvider.APPS_URI, "package_name", "com.mail", "name", "Mail", "enabled", "1", "profiles", "(Default)");
        listener = Robolectric.buildService(NotificationListener.class).create();
    }

    @After
    public void tearDown() {
        listener.destroy();
        TestSupport.reset();
    }

    /**
     * Arguments alternate column and value, so an odd count throws ArrayIndexOutOfBoundsException.
     */
    private void insert(Uri uri, String... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put(pairs[i], pairs[i + 1]);
        }
        app.getContentResolver().insert(uri, values);
    }

    /** Posts a com.mail notification through the listener. */
    private StatusBarNotification post(String ticker, PendingIntent contentIntent) {
        // A bare notification with only ticker, title and content intent; the ticker doubles as
        // the tag.
        Notification notification = new Notification();
        notification.tickerText = ticker;
        notification.extras.putCharSequence(Notification.EXTRA_TITLE, "Title");
        notification.contentIntent = contentIntent;
        // Package, id 7 and the current user are fixed, and the tag is the ticker, so different
        // texts are separate notifications.
        StatusBarNotification sbn = new StatusBarNotification("com.mail", "com.mail", 7, ticker, 0, 0, notification, Process.myUserHandle(), null, 0);
        listener.get().onNotificationPosted(sbn);
        return sbn;
    }

    private List<QueuedNotification> queued() {
        // Sorted by _id so the oldest queued row comes first.
        Cursor cursor = app.getContentResolver().query(OutLoudProvider.QUEUED_NOTIFICATIONS_URI, QueuedNotificationColumns.PROJECTION, null, null, "_id");
        List<QueuedNotification> list = QueuedNotification.listFromCursor(cursor);
        cursor.close();
        return list;
    }

    /** Runs ReadService with the intent NotificationHandler started and lets its engine start. */
    private ServiceController<ReadService> read() {
        // Takes the newest service start the app recorded and checks that it targets ReadService
        // before running it.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(ReadService.class.getName(), intent.getComponent().getClassName());
        // Hands the intent over with start id 1, then fires the new engine's init with SUCCESS so
        // reading can begin.
        ServiceController<ReadService> service = Robolectric.buildService(ReadService.class, intent).create().startCommand(0, 1);
        shadowOf(tts()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return service;
    }

    private TextToSpeech tts() {
        return ShadowTextToSpeech.getLastTextToSpeechInstance();
    }

    private PendingIntent open() {
        // An immutable activity intent with a custom action, so a launch can be recognised by that
        // action.
        return PendingIntent.getActivity(app, 0, new Intent("com.mail.OPEN"), PendingIntent.FLAG_IMMUTABLE);
    }

    /** The shadow engine ends utterances on the main looper. */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void readsWithTheSettingsThenStops() {
        // Global settings: app-name prefix on, ticker and title read, French, rate 1.5, pitch 1.2,
        // half volume, a one-second delay and stream 5.
        Messages.putBoolean(R.string.app_name_prefix, true, app);
        AlarmScheduler.setTextsToRead(app, new HashSet<>(Arrays.asList("ticker", "title")));
        AlarmScheduler.saveTtsEngine(app, "com.engine");
        AlarmScheduler.setTtsLanguage(app, "fr_FR");
        Messages.putString(R.string.tts_speech_rate, "1.5", app);
        AlarmScheduler.setTtsPitch(app, 1.2f);
        AlarmScheduler.setTtsVolume(app, 0.5f);
        AlarmScheduler.setSpeechDelay(app, 1000);
        Messages.putString(R.string.audio_stream, "5", app);
        // This post is queued under the global settings alone.
        post("Hi", null);
        // the app's own language and texts under its custom settings
        ContentValues custom = new ContentValues();
        custom.put("use_custom_settings", 1);
        custom.put("language", "de_DE");
        custom.put("texts_to_read", "[\"title\"]");
        // Custom settings switch com.mail to German and title only, so the next post is read
        // differently from the first.
        app.getContentResolver().update(OutLoudProvider.APPS_URI, custom, "package_name=?", new String[]{"com.mail"});
        post("Yo", null);

        ServiceController<ReadService> service = read();
        // The prefix is the app name and a colon, then ticker and title joined by a spaced dash.
        assertEquals("Mail: Hi - Title", shadowOf(tts()).getLastSpokenText());
        assertEquals("com.engine", ReflectionHelpers.getField(tts(), "mRequestedEngine"));
        assertEquals(Locale.FRANCE, shadowOf(tts()).getCurrentLanguage());
        Bundle params = ReflectionHelpers.getField(tts(), "mParams");
        // Rate 1.5 and pitch 1.2 reach the engine multiplied by 100, read from the engine's
        // private parameter bundle.
        assertEquals(150, params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
        assertEquals(120, params.getInt(TextToSpeech.Engine.KEY_PARAM_PITCH));
        params = ShadowTextToSpeech.getLastParams();
        assertEquals(0.5f, params.getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME), 0);
        // Stream 5 is AudioManager.STREAM_NOTIFICATION; volume and stream arrive in the parameters
        // of the last speak call.
        assertEquals(AudioManager.STREAM_NOTIFICATION, params.getInt(TextToSpeech.Engine.KEY_PARAM_STREAM));

        idle();
        assertEquals(1, queued().size()); // "Yo" waits for the delay
        // After one second, the second item is spoken with the app's custom language and texts,
        // and the queue empties.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("Mail: Title", shadowOf(tts()).getLastSpokenText());
        assertEquals(Locale.GERMANY, shadowOf(tts()).getCurrentLanguage());
        assertTrue(queued().isEmpty());
        // With nothing left, the service stops itself a second later.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void skipsWhatTheFiltersExclude() {
        // Each case name sets one condition, rebuilds the state and posts the same text, and its
        // first character gives the expected outcome.
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // "+" cases are read
        for (String c : new String[]{"+", "off", "disabled", "profile", "plain", "whole", "+part", "regex", "whitelist", "silent", "unlocked", "call", "+bad"}) {
            for (Uri uri : new Uri[]{OutLoudProvider.QUEUED_NOTIFICATIONS_URI, OutLoudProvider.BLACKLIST_WORDS_URI, OutLoudProvider.WHITELIST_WORDS_URI}) {
                // Empties the queue and both word lists so each case sees only its own rows; the
                // app row is updated in place, not replaced.
                app.getContentResolver().delete(uri, null, null);
            }
            ContentValues appRow = new ContentValues();
            appRow.put("enabled", c.equals("disabled") ? 0 : 1);
            appRow.put("profiles", c.equals("profile") ? "(Work)" : "(Default)");
            app.getContentResolver().update(OutLoudProvider.APPS_URI, appRow, null, null);
            Messages.putBoolean(R.string.service_enabled, !c.equals("off"), app);
            // Silent blocking stays on in every case, so only the silent case, which sets the
            // ringer to silent, is blocked by it.
            Messages.putBoolean(R.string.disabled_when_silent, true, app);
            audio.setRingerMode(c.equals("silent") ? AudioManager.RINGER_MODE_SILENT : AudioManager.RINGER_MODE_NORMAL);
            Messages.putBoolean(R.string.disabled_when_screen_on, c.equals("unlocked"), app);
            shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(c.equals("call") ? TelephonyManager.CALL_STATE_OFFHOOK : TelephonyManager.CALL_STATE_IDLE);
            // Groups of four: case, word, whole_word_only, regex. plain blocks on code although
            // the text has CODE, whole blocks on 1234 as a whole word, and +part is still read
            // because cod as a whole word does not match CODE. regex blocks on four digits, and
            // +bad's unparsable pattern ( does not block.
            String[] words = {"plain", "code", "0", "0", "whole", "1234", "1", "0", "+part", "cod", "1", "0", "regex", "\\d{4}", "0", "1", "+bad", "(", "0", "1"};
            for (int i = 0; i < words.length; i += 4) {
                if (c.equals(words[i])) {
                    insert(OutLoudProvider.BLACKLIST_WORDS_URI, "word", words[i + 1], "whole_word_only", words[i + 2], "regex", words[i + 3], "all_profiles", "1");
                }
            }
            // A whitelist word absent from the text blocks the post.
            if (c.equals("whitelist")) {
                insert(OutLoudProvider.WHITELIST_WORDS_URI, "word", "other", "all_profiles", "1");
            }
            // +bad also whitelists an unparsable pattern and the word code, and the text is still
            // read.
            if (c.equals("+bad")) {
                insert(OutLoudProvider.WHITELIST_WORDS_URI, "word", "(", "regex", "1", "all_profiles", "1");
                insert(OutLoudProvider.WHITELIST_WORDS_URI, "word", "code", "all_profiles", "1");
            }
            post("Your CODE 1234", null);
            // The case name is the message, so a failure shows which case broke.
            assertEquals(c, c.startsWith("+"), !queued().isEmpty());
        }
    }

    @Test
    public void wordsOfTheCurrentProfileOnly() {
        // The current profile and the app use Mom's_car, but the blacklist word sits under
        // Mom's-car; the post is still queued, so a word's profile must match exactly.
        AlarmScheduler.setCurrentProfile(app, "Mom's_car");
        ContentValues appRow = new ContentValues();
        appRow.put("profiles", "(Mom's_car)");
        app.getContentResolver().update(OutLoudProvider.APPS_URI, appRow, null, null);
        insert(OutLoudProvider.BLACKLIST_WORDS_URI, "word", "Hi", "profiles", "(Mom's-car)");
        post("Hi", null);
        assertEquals(1, queued().size());
    }

    @Test
    public void substitutionsRewriteTheText() {
        insert(OutLoudProvider.SUBSTITUTIONS_URI, "text", "btw", "substitution", "by the way", "whole_word_only", "1", "all_profiles", "1");
        post("btw see https://example.com/a?b=1 now", null);
        // The whole-word substitution is applied, and the URL is replaced by the word link.
        assertEquals("by the way see link now", queued().get(0).getText());
    }

    @Test
    public void dismissesAndLaunchesAfterReading() {
        Messages.putBoolean(R.string.dismiss_read_notifications, true, app);
        Messages.putBoolean(R.string.launch_after_read, true, app);
        StatusBarNotification sbn = post("Hi", open());
        // Registered as active so that its dismissal after reading can be seen.
        shadowOf(listener.get()).addActiveNotification(sbn);
        read();
        idle();
        // After reading, the notification is cancelled and its content intent is launched.
        assertEquals(0, listener.get().getActiveNotifications().length);
        assertEquals("com.mail.OPEN", shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void readDialogShowsTextUntilClosed() {
        Messages.putBoolean(R.string.show_read_dialog, true, app);
        post("Hi", open());
        // ReadActivity is built from the intent the post started, and shows the text, the app icon
        // and a Launch button.
        ReadActivity activity = Robolectric.buildActivity(ReadActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Hi", ((TextView) dialog.findViewById(R.id.text)).getText().toString());
        assertNotNull(dialog.findViewById(R.id.icon));
        assertEquals("Launch Mail", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        read();
        assertEquals("Hi", shadowOf(tts()).getLastSpokenText());
        dialog.dismiss();
        idle();
        // Dismissing the dialog finishes the activity once the looper runs.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void ongoingNotificationFollowsSettings() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        AlarmScheduler.setServiceEnabled(app, true);
        // Enabling the service posts one ongoing notification and disabling removes it; with
        // show_notification off, enabling posts none.
        assertEquals(1, shadowOf(manager).size());
        AlarmScheduler.setServiceEnabled(app, false);
        assertEquals(0, shadowOf(manager).size());
        Messages.putBoolean(R.string.show_notification, false, app);
        AlarmScheduler.setServiceEnabled(app, true);
        assertEquals(0, shadowOf(manager).size());
    }

    /**
     * Broadcasts are delivered on the main looper, so it is drained before the receiver's effect
     * is checked.
     */
    private void send(Intent intent) {
        app.sendBroadcast(intent);
        idle();
    }

    @Test
    public void headphonesAndListedBluetoothSwitchProfile() {
        AlarmScheduler.setProfilesEnabled(app, true);
        Messages.putBoolean(R.string.enable_with_headphones, true, app);
        Messages.saveProfile(R.string.headphones_profile, "Car", app);
        // Plug state 1 switches to the headphones profile, and state 0 returns to Default.
        send(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1));
        assertEquals("Car", AlarmScheduler.getCurrentProfile(app));
        send(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 0));
        assertEquals("Default", AlarmScheduler.getCurrentProfile(app));

        // The Bluetooth permission is granted before any Bluetooth broadcast is sent.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        Messages.putBoolean(R.string.enable_with_bluetooth_headphones, true, app);
        Messages.saveProfile(R.string.bluetooth_profile, "Bike", app);
        BluetoothDevice helmet = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(helmet).setName("Helmet");
        // Helmet connects while only Watch is listed, so the profile stays Default; once Helmet is
        // in the comma-separated list, the same connection switches to Bike.
        AlarmScheduler.setBluetoothDevices(app, "Watch");
        send(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, helmet));
        assertEquals("Default", AlarmScheduler.getCurrentProfile(app));
        AlarmScheduler.setBluetoothDevices(app, "Watch, Helmet");
        send(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, helmet));
        assertEquals("Bike", AlarmScheduler.getCurrentProfile(app));
    }
}
