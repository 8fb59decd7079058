/*
 * Drives the settings screen of MainActivity under Robolectric and checks each preference's
 * listener against stored settings, provider rows, dialogs, toasts and started intents. setUp
 * registers two speech engines, builds the activity, waits for the app's own package row in the
 * apps table, then opens the settings menu, so every test starts with the fragment already shown.
 * Helpers find a preference by string resource and simulate a user's choice by running the change
 * listener before writing the value. They also press a dialog's positive button and drain the main
 * looper. Engine readiness is signalled by hand with initTts, which fires the init listener of the
 * engine created last.
 */
package com.gallatec.out_loud.fragment;

import static com.gallatec.out_loud.R.string.*;
import static com.gallatec.out_loud.TestSupport.*;
import static com.gallatec.out_loud.helpers.AlarmScheduler.*;
import static com.gallatec.out_loud.provider.OutLoudProvider.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.bluetooth.*;
import android.content.*;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.widget.*;

import androidx.preference.*;

import com.gallatec.out_loud.R;
import com.gallatec.out_loud.activity.MainActivity;
import com.gallatec.out_loud.service.ReadService;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import java.time.Duration;
import java.util.*;
import java.util.concurrent.Callable;

/**
 * Installs EngineShadow for every TextToSpeech these tests create, so the fragment's language list
 * is built from German and French.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SettingsFragmentTest.EngineShadow.class)
public class SettingsFragmentTest {

    /** The device's engine reports two languages (the stock shadow answers null). */
    @Implements(TextToSpeech.class)
    public static class EngineShadow extends ShadowTextToSpeech {
        /**
         * Replaces the language query that the fragment reads. languageListDefaultFirst expects
         * these two locales after the default entry, with French listed first.
         */
        @Implementation
        protected Set<Locale> getAvailableLanguages() {
            // Builds a fresh set on each call, so a caller that changes the returned set cannot
            // affect later queries.
            return new HashSet<>(Arrays.asList(Locale.GERMANY, Locale.FRANCE));
        }
    }

    /**
     * Robolectric's application, through which every provider query and setting read in these
     * tests goes.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    /**
     * Assigned in setUp from the settings container after the menu click; it stays null if no
     * fragment sits in that container.
     */
    private SettingsFragment fragment;

    @Before
    public void setUp() throws Exception {
        // Both engines are registered before the activity is built, so the engine preference lists
        // exactly these two, in this order.
        registerTtsEngine("com.a.tts");
        registerTtsEngine("com.b.tts");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tests start only once this row exists, so the activity's startup writes to the apps
        // table are done before any setting is touched.
        idleUntil(new Callable<Boolean>() {
            public Boolean call() { return rows(APPS_URI, "package_name").contains(app.getPackageName()); }
        });
        // Settings opens through a menu action; the idle that follows lets the fragment
        // transaction commit before findFragmentById looks for it.
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        idle();
        fragment = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.settings_container);
    }

    @After
    public void tearDown() {
        // Calls TestSupport's reset after each test, since tests change stored settings through
        // setUnlocked and the AlarmScheduler setters.
        reset();
    }

    /**
     * Runs only the tasks that are due now on the main looper; delayed tasks stay queued, which is
     * why silentAndScreenOnRefreshService advances time itself.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Keys are string resources. The type parameter lets callers assign to any Preference subtype
     * without a cast, so a wrong type fails at the caller. The result is null if the key is not on
     * the screen.
     */
    private <T extends Preference> T pref(int key) {
        return fragment.findPreference(app.getString(key));
    }

    private String summary(int key) {
        // Concatenating with an empty string turns a null summary into the text null instead of
        // throwing, so a comparison fails with a readable message.
        return "" + pref(key).getSummary();
    }

    @SuppressWarnings("unchecked")
    private boolean change(int key, Object value) {
        Preference p = pref(key);
        if (!p.callChangeListener(value)) return false;
        if (p instanceof TwoStatePreference) ((TwoStatePreference) p).setChecked((Boolean) value);
        else if (p instanceof ListPreference) ((ListPreference) p).setValue((String) value);
        else ((MultiSelectListPreference) p).setValues((Set<String>) value);
        return true;
    }

    /**
     * Reads one column of every row at uri, in the provider's default order; a null cursor would
     * throw here.
     */
    private List<String> rows(Uri uri, String column) {
        List<String> list = new ArrayList<>();
        Cursor c = app.getContentResolver().query(uri, new String[]{column}, null, null, null);
        while (c.moveToNext()) list.add(c.getString(0));
        c.close();
        return list;
    }

    /**
     * Arguments alternate column and value, so an odd count throws ArrayIndexOutOfBoundsException;
     * every value is stored as a string, as in is_default, 1.
     */
    private void insert(Uri uri, String... pairs) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) v.put(pairs[i], pairs[i + 1]);
        app.getContentResolver().insert(uri, v);
    }

    /**
     * Only the first profile is flagged default; the second row leaves is_default to the provider.
     */
    private void addProfiles(String defaultName, String other) {
        insert(PROFILES_URI, "name", defaultName, "is_default", "1");
        insert(PROFILES_URI, "name", other);
    }

    /**
     * Each call reaches only the newest engine, so tests that need a second engine ready call it
     * again.
     */
    private static void initTts() {
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    /**
     * The dialog shown most recently, as recorded by Robolectric.
     */
    private static AlertDialog latest() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Drains the looper after the click, so the dialog's handler and any work it posts finish
     * before the caller checks results.
     */
    private static void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Locked features show a dialog with this message; only the most recent dialog is compared.
     */
    private void assertUnlockerDialog() {
        assertEquals(app.getString(advanced_features_message), shadowOf(latest()).getMessage());
    }

    @Test
    public void engineListAndConfirmedChange() {
        // A German app row, later used to show that a confirmed engine change resets every app's
        // language.
        insert(APPS_URI, "package_name", "com.x", "name", "X", "language", "de");
        initTts();
        assertEquals(Arrays.asList("com.a.tts", "com.b.tts"), Arrays.asList(((ListPreference) pref(tts_engine)).getEntryValues()));
        initTts();
        // Stores French as the speech language, so the engine switch can be seen to clear it.
        change(tts_language, "fr_FR");
        // The listener refuses the engine change and asks for confirmation instead, so the old
        // engine stays stored until OK is pressed.
        assertFalse(change(tts_engine, "com.b.tts"));
        assertEquals("com.a.tts", getTtsEngine(app));
        ok(latest());
        assertEquals("com.b.tts", getTtsEngine(app));
        // After confirmation, the only distinct language left in the apps table is en.
        assertEquals(Collections.singleton("en"), new HashSet<>(rows(APPS_URI, "language")));
        initTts();
        // Once the new engine is ready, the stored language is empty, which is the default entry's
        // value.
        assertEquals("", getTtsLanguage(app));
    }

    @Test
    public void languageListDefaultFirst() {
        initTts();
        initTts();
        ListPreference languages = pref(tts_language);
        // The default entry has the empty value and comes first, followed by the shadow's two
        // locales.
        assertEquals(Arrays.asList("", "fr_FR", "de_DE"), Arrays.asList(languages.getEntryValues()));
        // The default label names the engine's default locale in display form, en_US being
        // Robolectric's default locale.
        assertEquals("Default (English (United States))", languages.getEntries()[0]);
        assertTrue(change(tts_language, "de_DE"));
        assertEquals("German (Germany)", summary(tts_language));
    }

    /**
     * Opens a slider preference's dialog, moves its seek bar and returns the dialog so the caller
     * can confirm it with ok.
     */
    private AlertDialog slide(int key, int seekBar, int progress) {
        pref(key).performClick();
        ((SeekBar) latest().findViewById(seekBar)).setProgress(progress);
        return latest();
    }

    @Test
    public void pitchVolumeAndDelayDialogs() {
        // Progress 150 becomes pitch 1.5, that is progress divided by 100, and the summary reads
        // High.
        ok(slide(tts_pitch, R.id.pitch_seek_bar, 150));
        assertEquals(1.5f, getTtsPitch(app), 0);
        assertEquals("High", summary(tts_pitch));
        // Progress 37 is stored as 0.35, not 0.37, and shown as 35%, so the dialog does not save
        // raw progress.
        ok(slide(tts_volume, R.id.volume_seek_bar, 37));
        assertEquals(0.35f, getTtsVolume(app), 0.001);
        assertEquals("35%", summary(tts_volume));
        // Progress 37 on the delay bar becomes 1500 ms, and the summary shows it as 1½.
        ok(slide(tts_speech_delay, R.id.delay_seek_bar, 37));
        assertEquals(1500, getSpeechDelay(app));
        assertTrue(summary(tts_speech_delay).contains("1½"));
    }

    @Test
    public void textsToReadRefusesEmptyChoice() {
        // An empty selection is refused with a toast, and the summary still shows the stored
        // choice, ticker text.
        assertFalse(change(texts_to_read, new HashSet<String>()));
        assertEquals(app.getString(at_least_one_text_to_read), ShadowToast.getTextOfLatestToast());
        assertEquals("Read ticker text", summary(texts_to_read));
        // Two choices are joined with and in the summary, title before content, whatever the set
        // order.
        assertTrue(change(texts_to_read, new HashSet<>(Arrays.asList("content", "title"))));
        assertEquals("Read title and content text", summary(texts_to_read));
    }

    @Test
    public void rateAndStreamSummaries() {
        // List values are stored as strings: stream 4 is AudioManager.STREAM_ALARM, 3 is
        // STREAM_MUSIC, and rate 1.5 reads Fast.
        change(audio_stream, "4");
        change(bluetooth_audio_stream, "3");
        change(tts_speech_rate, "1.5");
        assertEquals("Alarm", summary(audio_stream));
        assertEquals("Music", summary(bluetooth_audio_stream));
        assertEquals("Fast", summary(tts_speech_rate));
    }

    @Test
    public void bluetoothChecklist() {
        Set<BluetoothDevice> devices = new LinkedHashSet<>();
        for (String name : new String[]{"Car.", "Phones"}) {
            // Each device gets a distinct address by ending it with the current set size, 0 and
            // then 1.
            BluetoothDevice d = ShadowBluetoothDevice.newInstance("00:00:00:00:00:0" + devices.size());
            shadowOf(d).setName(name);
            devices.add(d);
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(devices);
        pref(bluetooth_devices).performClick();
        idle();
        // Looks up the position of Phones by its label instead of assuming its place in the
        // checklist.
        int phones = Arrays.asList(shadowOf(latest()).getItems()).indexOf("Phones");
        // The summary ends as Car. alone, so this click removed Phones from a selection that also
        // held Car.
        latest().getListView().performItemClick(null, phones, phones);
        ok(latest());
        // Reopening and confirming without changes must keep the saved choice.
        pref(bluetooth_devices).performClick();
        idle();
        ok(latest());
        assertEquals("Car.", summary(bluetooth_devices));
    }

    /**
     * Reaches the picker through the dialog tag the fragment uses and sets its checkbox;
     * profilePickers shows that an unchecked box saves no profile.
     */
    private AlertDialog picker(int key, boolean checked) {
        pref(key).performClick();
        idle();
        AlertDialog d = (AlertDialog) ((SelectProfileDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        ((CheckBox) d.findViewById(R.id.select_profile_checkbox)).setChecked(checked);
        return d;
    }

    private void pickProfile(int key, boolean checked) throws Exception {
        AlertDialog d = picker(key, checked);
        final Spinner spinner = (Spinner) d.findViewById(R.id.profile_spinner);
        // The spinner fills after the dialog opens, so the test waits for both profiles from
        // addProfiles before choosing one.
        idleUntil(new Callable<Boolean>() {
            public Boolean call() { return spinner.getCount() == 2; }
        });
        // Selects the second entry, which profilePickers expects to be Default.
        spinner.setSelection(1);
        ok(d);
    }

    @Test
    public void profilePickers() throws Exception {
        change(enable_with_headphones, true);
        // Headphone switching alone leaves its picker disabled; the picker also needs profiles
        // turned on, which requires the unlock.
        assertFalse(pref(headphones_profile).isEnabled());
        setUnlocked(true);
        change(use_profiles_preference, true);
        assertTrue(pref(headphones_profile).isEnabled());
        // Confirming while no profiles exist saves nothing.
        ok(picker(headphones_profile, true));
        assertEquals("No profile selected", summary(headphones_profile));
        addProfiles("Default", "Car");
        // The Bluetooth picker follows its own switch, not the headphones one.
        assertFalse(pref(bluetooth_profile).isEnabled());
        change(enable_with_bluetooth_headphones, true);
        assertTrue(pref(bluetooth_profile).isEnabled());
        pickProfile(headphones_profile, true);
        assertEquals("Switch to profile Default", summary(headphones_profile));
        pickProfile(bluetooth_profile, true);
        assertEquals("Switch to profile Default", summary(bluetooth_profile));
        // Clearing the checkbox and confirming removes the saved profile.
        pickProfile(headphones_profile, false);
        assertEquals("No profile selected", summary(headphones_profile));
    }

    @Test
    public void useProfilesLockedOrTurnedOff() {
        // Without the unlock, turning profiles on is refused and the unlock dialog appears.
        assertFalse(change(use_profiles_preference, true));
        assertUnlockerDialog();
        assertFalse(isProfilesEnabled(app));
        addProfiles("Home", "Car");
        setUnlocked(true);
        assertTrue(change(use_profiles_preference, true));
        // Car is made both current and selected, so turning profiles off can be seen to restore
        // the default profile, Home.
        setCurrentProfile(app, "Car");
        setSelectedProfile(app, "Car");
        assertTrue(change(use_profiles_preference, false));
        assertFalse(isProfilesEnabled(app));
        assertEquals("Home", getCurrentProfile(app));
        assertEquals("Home", getSelectedProfileName(app));
    }

    @Test
    public void manageScreensNeedUnlocker() {
        // Parallel arrays: keys[i] opens screens[i].
        int[] keys = {manage_profiles, manage_blacklist, manage_whitelist, manage_substitutions, manage_scheduled_events};
        String[] screens = {"Profiles", "Blacklist", "Whitelist", "Substitutions", "ScheduledEvents"};
        for (int key : keys) {
            // Clears the recorded dialogs so each check sees the dialog from this click, not an
            // earlier one.
            ShadowAlertDialog.reset();
            pref(key).performClick();
            assertUnlockerDialog();
        }
        // None of the locked clicks started an activity.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        setUnlocked(true);
        for (int i = 0; i < keys.length; i++) {
            pref(keys[i]).performClick();
            // Each screen is started for a result; only the class name relative to the package is
            // compared.
            assertEquals(".activity." + screens[i] + "Activity", shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getShortClassName());
        }
    }

    @Test
    public void showReadDialogNeedsOverlay() {
        // Without overlay permission, enabling the read dialog is refused and the system
        // overlay-permission screen is requested for a result.
        ShadowSettings.setCanDrawOverlays(false);
        assertFalse(change(show_read_dialog, true));
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
        ShadowSettings.setCanDrawOverlays(true);
        // The result is canceled, yet the switch ends checked, so the fragment rechecks the
        // permission on return instead of relying on the result code.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertTrue(((TwoStatePreference) pref(show_read_dialog)).isChecked());
    }

    @Test
    public void silentAndScreenOnRefreshService() {
        // The ongoing-notification preference is absent from this screen.
        assertNull(pref(show_notification));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Each switch refreshes the service's ongoing notification after a delay: none is posted
        // at 400 ms and one is posted by 500 ms.
        for (int key : new int[]{disabled_when_silent, disabled_when_screen_on}) {
            // Clears the notification from the previous pass so each count starts at zero.
            nm.cancelAll();
            change(key, true);
            looper.idleFor(Duration.ofMillis(400));
            assertEquals(0, shadowOf(nm).size());
            looper.idleFor(Duration.ofMillis(100));
            assertEquals(1, shadowOf(nm).size());
        }
    }

    @Test
    public void privacyFeedbackUnlocker() {
        pref(privacy_policy).performClick();
        // The privacy policy opens as a view intent; feedback starts an intent wrapping another
        // whose subject is the app name.
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        pref(send_feedback).performClick();
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(app.getString(app_name), send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The unlocker click shows the store-unavailable toast; once the app is unlocked, the
        // preference is removed from the screen.
        pref(unlocker_key).performClick();
        assertEquals(app.getString(main_store_not_available), ShadowToast.getTextOfLatestToast());
        setUnlocked(true);
        assertNull(pref(unlocker_key));
    }

    @Test
    public void readTestNotification() {
        initTts();
        initTts();
        // With title and big text chosen, the test notification is queued as the two texts joined
        // by a spaced dash, and ReadService is started to read it.
        change(texts_to_read, new HashSet<>(Arrays.asList("title", "big")));
        pref(read_test_notification).performClick();
        assertEquals(Arrays.asList(app.getString(test_notification_title) + " - " + app.getString(test_notification_big)),
                rows(QUEUED_NOTIFICATIONS_URI, "text"));
        assertEquals(ReadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
