/*
 * Robolectric tests that drive the list screens through their add, edit and delete dialogs, then
 * check the provider's tables, AlarmScheduler's settings, scheduled alarms and
 * NotificationHandler's filtering. The helpers share one flow: start builds a screen, add, edit
 * and delete click its controls and fetch the dialog fragment tagged "dialog", ok presses the
 * positive button and idles, and rows and last read tables back through the provider. Every test
 * runs unlocked, and tearDown resets the process-wide state afterwards.
 */
package com.gallatec.out_loud.activity;

import static com.gallatec.out_loud.provider.OutLoudProvider.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.gallatec.out_loud.R;
import com.gallatec.out_loud.TestSupport;
import com.gallatec.out_loud.helpers.AlarmScheduler;
import com.gallatec.out_loud.helpers.Messages;
import com.gallatec.out_loud.model.ScheduledEvent;
import com.gallatec.out_loud.service.NotificationHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ListScreensTest {
    /**
     * The application context, whose resolver reaches the same provider the screens use.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();
    private AbstractListActivity activity;

    @Before
    public void setUp() {
        TestSupport.setUnlocked(true);
    }

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    private void start(Class<? extends AbstractListActivity> screen) {
        activity = Robolectric.buildActivity(screen).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The dialog's list or spinner, once its loader has filled it.
    private static AdapterView<?> filled(AlertDialog dialog, int id) throws Exception {
        final AdapterView<?> view = (AdapterView<?>) dialog.findViewById(id);
        // Loaders query on a background thread, so this polls until the adapter has rows; when
        // idleUntil gives up, it returns anyway and the test's assertions fail.
        TestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return view.getCount() > 0;
            }
        });
        return view;
    }

    // The screen's list, once it shows every row of its table.
    private ListView list() throws Exception {
        final ListView list = (ListView) activity.findViewById(R.id.list_view);
        TestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Matches the list count with the table on every poll, so rows inserted before
                // start are showing before a position is clicked.
                return list.getCount() == rows(activity.getUri()).size();
            }
        });
        return list;
    }

    private AlertDialog dialog() {
        // Idling first lets the fragment transaction that shows the dialog commit before the
        // lookup.
        idle();
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
    }

    private AlertDialog add() {
        activity.findViewById(R.id.list_add_button).performClick();
        return dialog();
    }

    private AlertDialog edit(int position) throws Exception {
        ListView list = list();
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
        return dialog();
    }

    private void delete(int position) throws Exception {
        ListView list = list();
        // The long-click listener is called directly, then the confirmation it opened is accepted.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, list.getItemIdAtPosition(position));
        ok(ShadowAlertDialog.getLatestAlertDialog());
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void type(AlertDialog dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }

    private static void tick(AlertDialog dialog, int id) {
        ((CheckBox) dialog.findViewById(id)).toggle();
    }

    private static void tickFirstProfile(AlertDialog dialog) throws Exception {
        AdapterView<?> profiles = filled(dialog, R.id.profiles_list);
        // Clicks a freshly built view of row 0, which ticks the first profile in the dialog's
        // list.
        profiles.getAdapter().getView(0, null, profiles).performClick();
    }

    private Uri insert(Uri uri, String... pairs) {
        ContentValues values = new ContentValues();
        // Arguments alternate column and value; every value is stored as a string, such as
        // "enabled" with "1".
        for (int i = 0; i < pairs.length; i += 2) {
            values.put(pairs[i], pairs[i + 1]);
        }
        return resolver.insert(uri, values);
    }

    private List<ContentValues> rows(Uri uri) {
        List<ContentValues> rows = new ArrayList<ContentValues>();
        Cursor cursor = resolver.query(uri, null, null, null, null);
        while (cursor.moveToNext()) {
            ContentValues row = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(cursor, row);
            rows.add(row);
        }
        cursor.close();
        return rows;
    }

    private String last(Uri uri, String column) {
        List<ContentValues> rows = rows(uri);
        // The last row in the provider's unsorted query order; an empty table makes get(-1) throw.
        return rows.get(rows.size() - 1).getAsString(column);
    }

    private boolean queue(String ticker) {
        Notification n = new Notification.Builder(context, "c").setTicker(ticker).build();
        // The ticker doubles as the key; tests read true as queued for reading and false as
        // filtered out.
        return NotificationHandler.queueNotification(context, "com.example.chat", null, 1, ticker, n, false);
    }

    private void addApp(String profile) {
        // Profiles are stored in parentheses, so "Default" is saved as "(Default)".
        insert(APPS_URI, "package_name", "com.example.chat", "name", "Chat", "enabled", "1", "profiles", "(" + profile + ")");
    }

    private int alarms() {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size();
    }

    // Saves a Monday event, sets its alarm and fires it.
    private void fire(String type, String profile) throws Exception {
        // Only Monday is set so updateAlarm schedules a single alarm; sending it and idling runs
        // ScheduledEventReceiver, and cancelling afterwards lets the next call peek its own alarm.
        ScheduledEvent event = new ScheduledEvent();
        event.setMonday(true);
        event.setRowId(ContentUris.parseId(insert(SCHEDULED_EVENTS_URI, "type", type, "profile", profile, "monday", "1")));
        event.updateAlarm(context);
        shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm().operation.send();
        idle();
        event.cancelAlarm(context);
    }

    @Test
    public void profileAddRefusesEmptyAndExistingNames() throws Exception {
        start(ProfilesActivity.class);
        // The empty name is refused; "wORK" is refused as a case-insensitive copy of "Work",
        // leaving one row.
        ok(add());
        AlertDialog dialog = add();
        type(dialog, R.id.name, "Work");
        ok(dialog);
        dialog = add();
        type(dialog, R.id.name, "wORK");
        ok(dialog);
        assertEquals(context.getString(R.string.unique_profile_name_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(1, rows(PROFILES_URI).size());
        assertEquals("Work", last(PROFILES_URI, "name"));
    }

    @Test
    public void profileRenameCarriesToRowsAndSettings() throws Exception {
        // Puts "Work" in every stored place a profile name appears, so the rename must reach all
        // of them.
        insert(PROFILES_URI, "name", "Work");
        addApp("Work");
        insert(SUBSTITUTIONS_URI, "text", "a", "profiles", "(Work)");
        insert(BLACKLIST_WORDS_URI, "word", "w", "profiles", "(Work)");
        insert(WHITELIST_WORDS_URI, "word", "w", "profiles", "(Work)");
        insert(SCHEDULED_EVENTS_URI, "type", "select_profile", "profile", "Work", "monday", "1");
        AlarmScheduler.setDefaultProfileName(context, "Work");
        AlarmScheduler.setAlarmProfileName(context, "Work");
        AlarmScheduler.setWakeProfileName("Work", context);
        AlarmScheduler.setCurrentProfile(context, "Work");
        AlarmScheduler.setSelectedProfile(context, "Work");
        Messages.saveProfile(R.string.headphones_profile, "Work", context);
        Messages.saveProfile(R.string.bluetooth_profile, "Work", context);
        start(ProfilesActivity.class);
        AlertDialog dialog = edit(0);
        type(dialog, R.id.name, "Home");
        ok(dialog);
        assertEquals("Home", last(PROFILES_URI, "name"));
        assertEquals("(Home)", last(APPS_URI, "profiles"));
        assertEquals("(Home)", last(SUBSTITUTIONS_URI, "profiles"));
        assertEquals("(Home)", last(BLACKLIST_WORDS_URI, "profiles"));
        assertEquals("(Home)", last(WHITELIST_WORDS_URI, "profiles"));
        assertEquals("Home", last(SCHEDULED_EVENTS_URI, "profile"));
        assertEquals(context.getString(R.string.select_profile_, "Home"), last(SCHEDULED_EVENTS_URI, "description"));
        // One alarm, the renamed Monday event's.
        assertEquals(1, alarms());
        assertEquals("Home", AlarmScheduler.getDefaultProfileName(context));
        assertEquals("Home", AlarmScheduler.getAlarmProfileName(context));
        assertEquals("Home", AlarmScheduler.getWakeProfileName(context));
        assertEquals("Home", AlarmScheduler.getCurrentProfile(context));
        assertEquals("Home", AlarmScheduler.getSelectedProfileName(context));
        assertEquals("Home", AlarmScheduler.getHeadphonesProfile(context));
        assertEquals("Home", AlarmScheduler.getBluetoothProfile(context));
    }

    @Test
    public void blacklistWordsAddEditDeleteAndFilterNotifications() throws Exception {
        addApp("Default");
        start(BlacklistActivity.class);
        AlertDialog dialog = add();
        // Regex is ticked before typing, so "sp(m" is checked as a pattern and its unbalanced
        // parenthesis shows the error and disables OK.
        tick(dialog, R.id.regex_checkbox);
        type(dialog, R.id.word, "sp(m");
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.regex_error).getVisibility());
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        type(dialog, R.id.word, "sp.m");
        // With whole word on, "sp.m" blocks "SPAM" regardless of case but lets "spammy" through.
        tick(dialog, R.id.whole_word_checkbox);
        ok(dialog);
        assertFalse(queue("Some SPAM here"));
        assertTrue(queue("Some spammy here"));
        // After the edit "spam" is read again and "ham" is blocked; after the delete nothing is
        // blocked.
        dialog = edit(0);
        type(dialog, R.id.word, "ham");
        ok(dialog);
        assertTrue(queue("Some spam"));
        assertFalse(queue("Some ham"));
        delete(0);
        assertEquals(0, rows(BLACKLIST_WORDS_URI).size());
        assertTrue(queue("More ham"));
    }

    @Test
    public void whitelistWordOfChosenProfileGatesReading() throws Exception {
        addApp("Default");
        insert(PROFILES_URI, "name", "Default");
        start(WhitelistActivity.class);
        AlertDialog dialog = add();
        type(dialog, R.id.word, "urgent");
        // Toggling the all-profiles box clears it, as the substitutions test shows, so only the
        // ticked profile is saved.
        tick(dialog, R.id.all_profiles_checkbox);
        tickFirstProfile(dialog);
        ok(dialog);
        assertEquals("(Default)", last(WHITELIST_WORDS_URI, "profiles"));
        // Without the whitelist word nothing is queued; "Urgent" matches "urgent" despite its
        // capital letter.
        assertFalse(queue("Lunch?"));
        assertTrue(queue("Urgent: call"));
    }

    @Test
    public void substitutionsAddEditDeleteWithProfileTicks() throws Exception {
        insert(PROFILES_URI, "name", "Work");
        start(SubstitutionsActivity.class);
        AlertDialog dialog = add();
        View profiles = dialog.findViewById(R.id.profiles_list);
        // The profile list stays hidden while all profiles is on and appears once the box is
        // toggled.
        assertEquals(View.GONE, profiles.getVisibility());
        type(dialog, R.id.text, "brb");
        tick(dialog, R.id.all_profiles_checkbox);
        assertEquals(View.VISIBLE, profiles.getVisibility());
        tickFirstProfile(dialog);
        ok(dialog);
        assertEquals("(Work)", last(SUBSTITUTIONS_URI, "profiles"));
        // The table holds one row besides this test's own, since one remains after the delete, and
        // the new row sits at position 1.
        dialog = edit(1);
        type(dialog, R.id.substitution, "later");
        ok(dialog);
        assertEquals("later", last(SUBSTITUTIONS_URI, "substitution"));
        assertEquals("(Work)", last(SUBSTITUTIONS_URI, "profiles"));
        delete(1);
        assertEquals(1, rows(SUBSTITUTIONS_URI).size());
    }

    @Test
    public void newEventIsTurnOnWeekdaysWithAlarmsThatDeleteCancels() throws Exception {
        insert(PROFILES_URI, "name", "Work");
        start(ScheduledEventsActivity.class);
        AlertDialog dialog = add();
        filled(dialog, R.id.profile_spinner);
        ok(dialog);
        ContentValues event = rows(SCHEDULED_EVENTS_URI).get(0);
        // A new event defaults to turn_on on weekdays only, at a multiple of 15 minutes, with five
        // alarms, one per weekday.
        assertEquals("turn_on", event.getAsString("type"));
        assertEquals(0, event.getAsInteger("saturday") + event.getAsInteger("sunday"));
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(event.getAsLong("time"));
        assertEquals(0, time.get(Calendar.MINUTE) % 15);
        assertEquals(5, alarms());
        delete(0);
        // Deleting the event from the list cancels all five alarms and removes its row.
        assertEquals(0, alarms());
        assertEquals(0, rows(SCHEDULED_EVENTS_URI).size());
    }

    @Test
    public void selectProfileEventSavesTheChosenProfile() throws Exception {
        insert(PROFILES_URI, "name", "Home");
        insert(PROFILES_URI, "name", "Work");
        start(ScheduledEventsActivity.class);
        AlertDialog dialog = add();
        filled(dialog, R.id.profile_spinner);
        ((Spinner) dialog.findViewById(R.id.event_type_spinner)).setSelection(2);
        idle();
        ((Spinner) dialog.findViewById(R.id.profile_spinner)).setSelection(1);
        idle();
        ok(dialog);
        // edited before the profiles load: their loader waits on the provider's database
        synchronized (ReflectionHelpers.getField(resolver.acquireContentProviderClient(PROFILES_URI).getLocalContentProvider(), "database")) {
            ok(edit(0));
        }
        // The edit accepted before profiles loaded must keep "Work" instead of losing the saved
        // choice.
        assertEquals("select_profile", last(SCHEDULED_EVENTS_URI, "type"));
        assertEquals("Work", last(SCHEDULED_EVENTS_URI, "profile"));
        assertEquals(context.getString(R.string.select_profile_, "Work"), last(SCHEDULED_EVENTS_URI, "description"));
    }

    @Test
    public void firedAlarmAppliesItsEvent() throws Exception {
        // Each fired event is checked right away: off, then on, then a profile switch; the toggle
        // types carry no profile.
        fire("turn_off", null);
        assertFalse(AlarmScheduler.isServiceEnabled(context));
        fire("turn_on", null);
        assertTrue(AlarmScheduler.isServiceEnabled(context));
        fire("select_profile", "Work");
        assertEquals("Work", AlarmScheduler.getCurrentProfile(context));
    }
}
