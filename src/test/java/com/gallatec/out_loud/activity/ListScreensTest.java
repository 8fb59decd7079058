package com.gallatec.out_loud.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.ContentResolver;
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
import com.gallatec.out_loud.model.BlacklistWord;
import com.gallatec.out_loud.model.NotificationApp;
import com.gallatec.out_loud.model.Profile;
import com.gallatec.out_loud.model.ScheduledEvent;
import com.gallatec.out_loud.model.Substitution;
import com.gallatec.out_loud.provider.OutLoudProvider;
import com.gallatec.out_loud.service.NotificationHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ListScreensTest {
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

    // Waits until the list shows every row of its table.
    private ListView loadedList() throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list().getCount() == rows(activity.getUri()).size();
            }
        });
        return list();
    }

    private ListView list() {
        return (ListView) activity.findViewById(R.id.list_view);
    }

    private void waitFor(Callable<Boolean> condition) throws Exception {
        TestSupport.idleUntil(condition);
    }

    private AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
    }

    private AlertDialog add() {
        activity.findViewById(R.id.list_add_button).performClick();
        return dialog();
    }

    private AlertDialog edit(int position) throws Exception {
        ListView list = loadedList();
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
        return dialog();
    }

    private void delete(int position) throws Exception {
        ListView list = loadedList();
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, list.getItemIdAtPosition(position));
        ok(ShadowAlertDialog.getLatestAlertDialog());
    }

    private void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void type(AlertDialog dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }

    private void tick(AlertDialog dialog, int id) {
        ((CheckBox) dialog.findViewById(id)).toggle();
    }

    // Ticks the first profile of the dialog's checklist once the loader has filled it.
    private void tickFirstProfile(AlertDialog dialog) throws Exception {
        final ListView profiles = (ListView) dialog.findViewById(R.id.profiles_list);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return profiles.getCount() > 0;
            }
        });
        ((CheckBox) profiles.getAdapter().getView(0, null, profiles)).performClick();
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

    private ContentValues last(Uri uri) {
        List<ContentValues> rows = rows(uri);
        return rows.get(rows.size() - 1);
    }

    private boolean queue(String ticker) {
        Notification n = new Notification.Builder(context, "c").setTicker(ticker).build();
        return NotificationHandler.queueNotification(context, "com.example.chat", null, 1, ticker, n, false);
    }

    private void addApp(String profile) {
        NotificationApp app = new NotificationApp();
        app.setPackageName("com.example.chat");
        app.setName("Chat");
        app.setEnabled(true);
        app.addProfile(profile);
        resolver.insert(OutLoudProvider.APPS_URI, app.getContentValues());
    }

    private void addProfile(String name) {
        Profile profile = new Profile();
        profile.setName(name);
        resolver.insert(OutLoudProvider.PROFILES_URI, profile.getContentValues());
    }

    // Waits for the event dialog's profile spinner to be filled by its loader.
    private AlertDialog addEvent() throws Exception {
        final AlertDialog dialog = add();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((Spinner) dialog.findViewById(R.id.profile_spinner)).getCount() > 0;
            }
        });
        return dialog;
    }

    // Saves an event, sets its alarm and fires it.
    private void fire(String type, String profile) throws Exception {
        ScheduledEvent event = new ScheduledEvent();
        event.setType(type);
        event.setProfile(profile);
        event.setMonday(true);
        event.setRowId(Long.parseLong(resolver.insert(OutLoudProvider.SCHEDULED_EVENTS_URI, event.getContentValues()).getLastPathSegment()));
        event.updateAlarm(context);
        shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        event.cancelAlarm(context);
    }

    private int alarms() {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size();
    }

    @Test
    public void profileAddRefusesEmptyAndExistingNames() throws Exception {
        start(ProfilesActivity.class);
        ok(add());
        AlertDialog dialog = add();
        type(dialog, R.id.name, "Work");
        ok(dialog);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return rows(OutLoudProvider.PROFILES_URI).size() == 1;
            }
        });
        dialog = add();
        type(dialog, R.id.name, "wORK");
        ok(dialog);
        assertEquals(context.getString(R.string.unique_profile_name_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(1, rows(OutLoudProvider.PROFILES_URI).size());
        assertEquals("Work", last(OutLoudProvider.PROFILES_URI).getAsString("name"));
    }

    @Test
    public void profileRenameCarriesToRowsAndSettings() throws Exception {
        addProfile("Work");
        addApp("Work");
        Substitution substitution = new Substitution();
        substitution.setText("a");
        substitution.addProfile("Work");
        resolver.insert(OutLoudProvider.SUBSTITUTIONS_URI, substitution.getContentValues());
        BlacklistWord word = new BlacklistWord();
        word.setWord("w");
        word.addProfile("Work");
        resolver.insert(OutLoudProvider.BLACKLIST_WORDS_URI, word.getContentValues());
        ScheduledEvent event = new ScheduledEvent();
        event.setType("select_profile");
        event.setProfile("Work");
        event.setMonday(true);
        resolver.insert(OutLoudProvider.SCHEDULED_EVENTS_URI, event.getContentValues());
        AlarmScheduler.setDefaultProfileName(context, "Work");
        AlarmScheduler.setAlarmProfileName(context, "Work");
        AlarmScheduler.setWakeProfileName("Work", context);
        start(ProfilesActivity.class);
        AlertDialog dialog = edit(0);
        type(dialog, R.id.name, "Home");
        ok(dialog);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "Home".equals(last(OutLoudProvider.PROFILES_URI).getAsString("name"));
            }
        });
        assertEquals("(Home)", last(OutLoudProvider.APPS_URI).getAsString("profiles"));
        assertEquals("(Home)", last(OutLoudProvider.SUBSTITUTIONS_URI).getAsString("profiles"));
        assertEquals("(Home)", last(OutLoudProvider.BLACKLIST_WORDS_URI).getAsString("profiles"));
        assertEquals(context.getString(R.string.select_profile_, "Home"), last(OutLoudProvider.SCHEDULED_EVENTS_URI).getAsString("description"));
        assertEquals("Home", last(OutLoudProvider.SCHEDULED_EVENTS_URI).getAsString("profile"));
        assertEquals(1, alarms());
        assertEquals("Home", AlarmScheduler.getDefaultProfileName(context));
        assertEquals("Home", AlarmScheduler.getAlarmProfileName(context));
        assertEquals("Home", AlarmScheduler.getWakeProfileName(context));
    }

    @Test
    public void blacklistWordsAddEditDeleteAndFilterNotifications() throws Exception {
        addApp("Default");
        start(BlacklistActivity.class);
        AlertDialog dialog = add();
        tick(dialog, R.id.regex_checkbox);
        type(dialog, R.id.word, "sp(m");
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.regex_error).getVisibility());
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        type(dialog, R.id.word, "sp.m");
        tick(dialog, R.id.whole_word_checkbox);
        ok(dialog);
        assertFalse(queue("Some SPAM here"));
        assertTrue(queue("Some spammy here"));
        dialog = edit(0);
        type(dialog, R.id.word, "ham");
        ok(dialog);
        assertEquals("ham", last(OutLoudProvider.BLACKLIST_WORDS_URI).getAsString("word"));
        assertTrue(queue("Some spam"));
        assertFalse(queue("Some ham"));
        delete(0);
        assertEquals(0, rows(OutLoudProvider.BLACKLIST_WORDS_URI).size());
        assertTrue(queue("More ham"));
    }

    @Test
    public void whitelistWordOfChosenProfileGatesReading() throws Exception {
        addApp("Default");
        addProfile("Default");
        start(WhitelistActivity.class);
        AlertDialog dialog = add();
        type(dialog, R.id.word, "urgent");
        tick(dialog, R.id.all_profiles_checkbox);
        tickFirstProfile(dialog);
        ok(dialog);
        assertEquals("(Default)", last(OutLoudProvider.WHITELIST_WORDS_URI).getAsString("profiles"));
        assertFalse(queue("Lunch?"));
        assertTrue(queue("Urgent: call"));
    }

    @Test
    public void substitutionsAddEditDeleteWithProfileTicks() throws Exception {
        addProfile("Work");
        start(SubstitutionsActivity.class);
        AlertDialog dialog = add();
        View profiles = dialog.findViewById(R.id.profiles_list);
        assertEquals(View.GONE, profiles.getVisibility());
        type(dialog, R.id.text, "brb");
        type(dialog, R.id.substitution, "be right back");
        tick(dialog, R.id.all_profiles_checkbox);
        assertEquals(View.VISIBLE, profiles.getVisibility());
        tickFirstProfile(dialog);
        ok(dialog);
        assertEquals("(Work)", last(OutLoudProvider.SUBSTITUTIONS_URI).getAsString("profiles"));
        dialog = edit(1);
        type(dialog, R.id.substitution, "later");
        ok(dialog);
        assertEquals("later", last(OutLoudProvider.SUBSTITUTIONS_URI).getAsString("substitution"));
        assertEquals("(Work)", last(OutLoudProvider.SUBSTITUTIONS_URI).getAsString("profiles"));
        delete(1);
        assertEquals(1, rows(OutLoudProvider.SUBSTITUTIONS_URI).size());
    }

    @Test
    public void newEventIsTurnOnWeekdaysWithAlarmsThatDeleteCancels() throws Exception {
        addProfile("Work");
        start(ScheduledEventsActivity.class);
        ok(addEvent());
        ContentValues event = last(OutLoudProvider.SCHEDULED_EVENTS_URI);
        assertEquals("turn_on", event.getAsString("type"));
        assertEquals("[0, 1, 1, 1, 1, 1, 0]", java.util.Arrays.toString(new int[] { event.getAsInteger("sunday"), event.getAsInteger("monday"), event.getAsInteger("tuesday"), event.getAsInteger("wednesday"), event.getAsInteger("thursday"), event.getAsInteger("friday"), event.getAsInteger("saturday") }));
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(event.getAsLong("time"));
        assertEquals(0, time.get(Calendar.MINUTE) % 15);
        assertEquals(5, alarms());
        delete(0);
        assertEquals(0, alarms());
        assertEquals(0, rows(OutLoudProvider.SCHEDULED_EVENTS_URI).size());
    }

    @Test
    public void selectProfileEventSavesTheChosenProfile() throws Exception {
        addProfile("Home");
        addProfile("Work");
        start(ScheduledEventsActivity.class);
        AlertDialog dialog = addEvent();
        ((Spinner) dialog.findViewById(R.id.event_type_spinner)).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        ((Spinner) dialog.findViewById(R.id.profile_spinner)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        ok(dialog);
        ok(edit(0));
        ContentValues event = last(OutLoudProvider.SCHEDULED_EVENTS_URI);
        assertEquals("select_profile", event.getAsString("type"));
        assertEquals("Work", event.getAsString("profile"));
        assertEquals(context.getString(R.string.select_profile_, "Work"), event.getAsString("description"));
    }

    @Test
    public void firedAlarmAppliesItsEvent() throws Exception {
        fire("turn_off", null);
        assertFalse(AlarmScheduler.isServiceEnabled(context));
        fire("turn_on", null);
        assertTrue(AlarmScheduler.isServiceEnabled(context));
        fire("select_profile", "Work");
        assertEquals("Work", AlarmScheduler.getCurrentProfile(context));
    }
}
