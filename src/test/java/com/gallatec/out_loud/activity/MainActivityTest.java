/*
 * Drives MainActivity under Robolectric against a shadow package manager that has two extra
 * launchable apps installed before each test. Each test builds the activity through an
 * ActivityController and waits for the all-apps list to reach a given row count. It then works the
 * UI: row checkboxes, list item clicks, dialogs, the settings menu, the profile spinner and the
 * lifecycle. Results are checked through the app rows in OutLoudProvider, toasts and
 * AlarmScheduler state. The all-apps and enabled-apps lists are separate fragments found by
 * container id, and helpers such as tick() and row() always act on freshly built row views.
 */
package com.gallatec.out_loud.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.*;
import android.database.Cursor;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.View;
import android.widget.*;

import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceFragmentCompat;

import com.gallatec.out_loud.R;
import com.gallatec.out_loud.TestSupport;
import com.gallatec.out_loud.database.tables.NotificationAppColumns;
import com.gallatec.out_loud.fragment.NotificationAppsFragment;
import com.gallatec.out_loud.helpers.*;
import com.gallatec.out_loud.model.*;
import com.gallatec.out_loud.provider.OutLoudProvider;

import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Kept so a test can later drive pause/stop/start/resume on the same activity instead of
     * building a new one.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /** Installs a launchable app on the shadow device. */
    public static void addApp(String pkg, String label) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName c = new ComponentName(pkg, pkg + ".Main");
        // nonLocalizedLabel is the label that reaches the row's name view, so "mail" stays
        // lower-case and affects the sort order checked later.
        pm.addActivityIfNotPresent(c).nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // The MAIN/LAUNCHER filter is what makes the component count as launchable, so without it
        // the app would not be listed.
        pm.addIntentFilterForActivity(c, filter);
    }

    static NotificationAppsFragment list(MainActivity a, boolean enabledOnly) {
        // The two lists are separate fragments in two containers: true picks the enabled-apps
        // list, false the all-apps list.
        return (NotificationAppsFragment) a.getSupportFragmentManager().findFragmentById(enabledOnly ? R.id.enabled_apps_container : R.id.all_apps_container);
    }

    /** Waits for a list to show this many apps (and the other loaders). */
    public static void await(final MainActivity a, final boolean enabledOnly, final int count) throws Exception {
        // Polls until the chosen list has an adapter whose count is exactly the one asked for, so
        // a list that overshoots keeps the wait going.
        TestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return list(a, enabledOnly).getListAdapter() != null && list(a, enabledOnly).getListAdapter().getCount() == count;
            }
        });
        // Once the awaited list matches, this sleeps and drains the main looper again so results
        // posted by the other loader also land before assertions run.
        Thread.sleep(100);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void setUp() {
        addApp("x.mail", "mail");
        addApp("x.chat", "Chat");
    }

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    private void start(int apps) throws Exception {
        // setup() runs create, start and resume, and each call replaces both fields, so a second
        // start() gives a brand-new activity over the same database.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        await(activity, false, apps);
    }

    private View row(boolean enabledOnly, int position) {
        NotificationAppsFragment f = list(activity, enabledOnly);
        // A null convertView makes the adapter build a new row, so clicks on it go through the
        // adapter's listeners but never touch the row shown on screen.
        return f.getListAdapter().getView(position, null, f.getListView());
    }

    private void tick(int position) {
        // Positions follow the sorted all-apps list: 0 is Chat, 1 is mail, 2 is Out Loud, so
        // tick(1) toggles x.mail.
        row(false, position).findViewById(R.id.enabled).performClick();
    }

    private NotificationApp app(String pkg) {
        Cursor c = ctx.getContentResolver().query(OutLoudProvider.APPS_URI, NotificationAppColumns.PROJECTION, "package_name=?", new String[]{pkg}, null);
        // Takes the first row matching the package; the test expects the row to exist.
        NotificationApp app = NotificationApp.listFromCursor(c).get(0);
        c.close();
        return app;
    }

    private void set(String pkg, String... columnValues) {
        ContentValues values = new ContentValues();
        // Arguments come as column/value pairs, all stored as strings; an odd count throws
        // ArrayIndexOutOfBoundsException on the missing value.
        for (int i = 0; i < columnValues.length; i += 2) {
            values.put(columnValues[i], columnValues[i + 1]);
        }
        ctx.getContentResolver().update(OutLoudProvider.APPS_URI, values, "package_name=?", new String[]{pkg});
    }

    private PreferenceFragmentCompat openSettings() {
        // The menu click goes through the shadow, so no real menu has to be shown; idle() lets the
        // fragment transaction run before the lookup.
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        idle();
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.settings_container);
    }

    private void clickOk(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void launchShowsSwitchListsAndSettings() throws Exception {
        start(3);
        assertTrue(((CompoundButton) activity.findViewById(R.id.service_switch)).isChecked());
        // The enabled list starts empty, so its empty view shows the no-enabled-apps text.
        assertEquals(ctx.getString(R.string.no_enabled_apps), ((TextView) activity.findViewById(android.R.id.empty)).getText().toString());
        String names = "";
        for (int i = 0; i < 3; i++) {
            names += ((TextView) row(false, i).findViewById(R.id.name)).getText() + ",";
        }
        // The sort ignores case: plain string order would put "Out Loud" before "mail", but the
        // expected order is Chat, mail, Out Loud.
        assertEquals("Chat,mail,Out Loud,", names);
        assertNotNull(openSettings());
        // Opening settings hides the main view rather than layering over it.
        assertEquals(View.GONE, activity.findViewById(R.id.main_view).getVisibility());
        // A second start adds no app twice
        start(3);
    }

    @Test
    public void tickEnablesInSelectedProfileUntickDropsCustomSettings() throws Exception {
        start(3);
        tick(1);
        await(activity, true, 1);
        // Ticking enables the app in the selected profile, stored as the name in parentheses, here
        // "(Default)".
        assertEquals("(Default)", app("x.mail").getProfiles());
        set("x.mail", "use_custom_settings", "1", "language", "fr_FR");
        // Unticking must both disable the app and reset its custom settings, so language goes back
        // to null.
        tick(1);
        await(activity, true, 0);
        NotificationApp mail = app("x.mail");
        assertFalse(mail.getEnabled() || mail.getUseCustomSettings());
        assertNull(mail.getLanguage());
    }

    @Test
    public void lockedPromptThenOthersDisabledAndPurchaseStaysLocked() throws Exception {
        start(3);
        // Chat, at position 0, becomes the only enabled app.
        tick(0);
        await(activity, true, 1);
        tick(1);
        // While locked, ticking a second app raises a prompt instead of enabling it.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) prompt.findViewById(R.id.not_again)).setChecked(true);
        clickOk(prompt);
        // The OK button leads to a purchase attempt that fails here with the store-not-available
        // toast.
        assertEquals(ctx.getString(R.string.main_store_not_available), ShadowToast.getTextOfLatestToast());
        await(activity, true, 1);
        // After the prompt, mail is the one enabled app and Chat has been turned off, so a locked
        // install keeps one app enabled.
        assertFalse(app("x.chat").getEnabled());
        assertTrue(app("x.mail").getEnabled());
        // Ticking "not again" turns the prompt off while the install stays locked.
        assertFalse(AlarmScheduler.isUnlocked(ctx) || AlarmScheduler.shouldShowUnlockPrompt(ctx));
    }

    @Test
    public void unlockedKeepsSeveralEnabled() throws Exception {
        // Unlocking before start lets both ticks succeed with no prompt.
        TestSupport.setUnlocked(true);
        start(3);
        tick(0);
        await(activity, true, 1);
        tick(1);
        await(activity, true, 2);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void tapEnabledOpensAppSettingsTapDisabledShowsToast() throws Exception {
        // A French voice gives the language spinner a fr_FR entry to select.
        ShadowTextToSpeech.addVoice(new Voice("fr", Locale.FRANCE, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, null));
        start(3);
        set("x.mail", "enabled", "1", "profiles", "(Default)");
        await(activity, true, 1);
        // Row 0 of the all-apps list is Chat, which is not enabled, so a tap only shows a hint
        // toast.
        list(activity, false).getListView().performItemClick(row(false, 0), 0, 0);
        assertEquals(ctx.getString(R.string.enable_this_app), ShadowToast.getTextOfLatestToast());
        list(activity, true).getListView().performItemClick(row(true, 0), 0, 0);
        idle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        // Firing onInit with SUCCESS stands in for the engine finishing setup, after which the
        // dialog can fill its voice-dependent views.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        ((CheckBox) dialog.findViewById(R.id.use_custom_settings)).setChecked(true);
        ((CheckBox) ((LinearLayout) dialog.findViewById(R.id.texts_to_read)).getChildAt(3)).setChecked(true);
        ((Spinner) dialog.findViewById(R.id.language_spinner)).setSelection(1);
        ((CheckBox) dialog.findViewById(R.id.launch_after_read)).setChecked(true);
        clickOk(dialog);
        NotificationApp mail = app("x.mail");
        // Only the boxes ticked here change; dismiss-read stays false.
        assertTrue(mail.getUseCustomSettings() && mail.getLaunchAfterRead() && !mail.getDismissReadNotifications());
        // Ticking the fourth child of texts_to_read adds "big" beside the "ticker" entry.
        assertEquals("[ticker, big]", mail.getTextsToRead().toString());
        assertEquals("fr_FR", mail.getLanguage());
    }

    @Test
    public void profileChooserSelectsAndReloads() throws Exception {
        AlarmScheduler.setProfilesEnabled(ctx, true);
        for (String name : new String[]{"Work", "Home"}) {
            Profile p = new Profile();
            p.setName(name);
            ctx.getContentResolver().insert(OutLoudProvider.PROFILES_URI, p.getContentValues());
        }
        start(3);
        set("x.chat", "enabled", "1", "profiles", "(Work)");
        Spinner spinner = activity.findViewById(R.id.profile_spinner);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        // Index 2 of the spinner must be Work; the choice triggers a reload in which Chat, enabled
        // under "(Work)", is the one enabled row.
        spinner.setSelection(2);
        await(activity, true, 1);
        // Picking a profile sets both the current profile and the selected profile name.
        assertEquals("Work", AlarmScheduler.getCurrentProfile(ctx));
        assertEquals("Work", AlarmScheduler.getSelectedProfileName(ctx));
    }

    @Test
    public void settingsDropsUnlockerWhenPaid() throws Exception {
        start(3);
        PreferenceFragmentCompat settings = openSettings();
        settings.findPreference(ctx.getString(R.string.unlocker_key)).performClick();
        // Clicking the unlocker while locked fails with the same store toast and leaves the
        // install locked.
        assertEquals(ctx.getString(R.string.main_store_not_available), ShadowToast.getTextOfLatestToast());
        assertFalse(AlarmScheduler.isUnlocked(ctx));
        TestSupport.setUnlocked(true);
        idle();
        // The open settings screen reacts to the unlock and removes the unlocker preference
        // without reopening.
        assertNull(settings.findPreference(ctx.getString(R.string.unlocker_key)));
    }

    @Test
    public void aboutNoticeAfterUpgradeUntilAccepted() throws Exception {
        // With this flag set, the first launch shows the "about" dialog.
        Messages.putBoolean(R.string.text_to_read_updated_again, true, ctx);
        start(3);
        clickOk((AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("about")).getDialog());
        start(3);
        // Accepting once clears the notice, so the next launch shows no "about" fragment.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("about"));
    }

    @Test
    public void listPositionSavedOnPauseAndRestoredOnce() throws Exception {
        for (int i = 0; i < 20; i++) {
            // Labels "App a" to "App t" plus the three base rows give 23 rows, enough to scroll.
            addApp("x.app" + i, "App " + (char) ('a' + i));
        }
        start(23);
        ListView apps = list(activity, false).getListView();
        apps.setSelection(5);
        idle();
        // Pausing stores the first visible position under the all-apps index key.
        controller.pause().stop();
        assertEquals(5, AlarmScheduler.getSavedListIndex(ctx, R.string.all_apps_list_index));
        apps.setSelection(0);
        controller.start().resume();
        idle();
        // Resuming scrolls back to the saved position even though the list was moved to 0 while
        // stopped.
        assertEquals(5, apps.getFirstVisiblePosition());
        // A later reload keeps the position the user scrolled to
        apps.setSelection(2);
        set("x.mail", "enabled", "1");
        // Changing mail's row reloads the all-apps list.
        await(activity, false, 23);
        // The saved index is used only once, so the reload keeps the position the user scrolled
        // to.
        assertEquals(2, apps.getFirstVisiblePosition());
    }
}
