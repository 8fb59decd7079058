/*
 * Checks OutLoudDatabase and OutLoudProvider together on the real out_loud.db file under
 * Robolectric. Schema checks compare a text dump of every table's columns after a fresh create
 * with the dump after opening a hand-built or edited older database, so each upgrade or downgrade
 * path must give the same columns in the same order. Other tests round-trip each model class
 * through insert, update and query by row URI. They also cover the bulk settings URI, a refused
 * duplicate insert and change notification to open cursors.
 */
package com.gallatec.out_loud.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.gallatec.out_loud.provider.OutLoudProvider.*;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import com.gallatec.out_loud.R;
import com.gallatec.out_loud.helpers.AlarmScheduler;
import com.gallatec.out_loud.helpers.Messages;
import com.gallatec.out_loud.database.tables.*;
import com.gallatec.out_loud.model.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class OutLoudDatabaseTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    /** Every table's columns: name and type. */
    private static String schemaOf(SQLiteDatabase db) {
        StringBuilder schema = new StringBuilder();
        Cursor c = db.rawQuery("SELECT m.name, p.name, p.type FROM sqlite_master m, pragma_table_info(m.name) p"
                + " WHERE m.type=? AND m.name NOT IN (?, ?) ORDER BY m.name, p.cid", new String[]{"table", "android_metadata", "sqlite_sequence"});
        while (c.moveToNext()) {
            schema.append(c.getString(0)).append(' ').append(c.getString(1)).append(' ').append(c.getString(2)).append('\n');
        }
        c.close();
        return schema.toString();
    }

    /** Opens out_loud.db as the app does (creating or migrating it) and returns its schema. */
    private String openSchema() {
        OutLoudDatabase helper = new OutLoudDatabase(context);
        // getWritableDatabase is what runs the helper's create, upgrade or downgrade step on the
        // file on disk.
        String schema = schemaOf(helper.getWritableDatabase());
        helper.close();
        return schema;
    }

    /** A version-1 out_loud.db with one enabled app. */
    private void writeVersion1() {
        // Deleting first ensures none of the helper's tables remain, so the next helper open takes
        // the upgrade-from-1 path.
        context.deleteDatabase("out_loud.db");
        SQLiteDatabase db = context.openOrCreateDatabase("out_loud.db", Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE notificationapp (_id INTEGER PRIMARY KEY AUTOINCREMENT, package_name TEXT, name TEXT, uppercase_name TEXT, enabled INTEGER, recent INTEGER)");
        db.execSQL("CREATE TABLE queuednotification (_id INTEGER PRIMARY KEY AUTOINCREMENT, time LONG, package_name TEXT, text TEXT, key TEXT, read INTEGER)");
        db.execSQL("INSERT INTO notificationapp (package_name, name, uppercase_name, enabled, recent) VALUES (?, ?, ?, ?, ?)",
                new Object[]{"com.mail", "Mail", "MAIL", 1, 0});
        db.setVersion(1);
        db.close();
    }

    /** Runs the statements on out_loud.db and sets its version. */
    private void rewrite(int version, String... statements) {
        // Opening through the helper first brings the file to the helper's current version;
        // setting another version afterwards forces the chosen path on the next open.
        SQLiteDatabase db = new OutLoudDatabase(context).getWritableDatabase();
        for (String statement : statements) {
            db.execSQL(statement);
        }
        db.setVersion(version);
        db.close();
    }

    private int count(Uri uri, String selection, String... args) {
        // A null projection returns all columns; only the row count is used.
        Cursor cursor = resolver.query(uri, null, selection, args, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void freshDatabaseHasSevenTablesAndOnlyTheDefaultSubstitution() {
        int rows = 0;
        for (Uri uri : new Uri[]{APPS_URI, QUEUED_NOTIFICATIONS_URI, PROFILES_URI, BLACKLIST_WORDS_URI,
                WHITELIST_WORDS_URI, SUBSTITUTIONS_URI, SCHEDULED_EVENTS_URI}) {
            // Seven tables but one row in all, so a fresh database holds no apps, profiles or
            // words, only a seeded substitution.
            rows += count(uri, null);
        }
        assertEquals(1, rows);
        // The seeded row is a regex substitution that turns a web address into the word "link".
        assertEquals(1, count(SUBSTITUTIONS_URI, "text=? AND substitution=? AND regex=?", "https?://[^\\s]+", "link", "1"));
    }

    @Test
    public void upgradeFromVersion1EndsWithOnCreatesSchemaAndRows() {
        String fresh = openSchema();
        writeVersion1();
        assertEquals(fresh, openSchema());
        // The upgrade moves the existing enabled app into the Default profile, written as
        // "(Default)".
        assertEquals(1, count(APPS_URI, "package_name=? AND profiles=?", "com.mail", "(Default)"));
        assertEquals(1, count(PROFILES_URI, "name=? AND is_default=?", "Default", "1"));
        // A fresh database has no Google Services row, so this row comes from the upgrade alone.
        assertEquals(1, count(APPS_URI, "name=?", "Google Services"));
    }

    @Test
    public void upgradeFromVersion10AddsBlacklistRegexWhitelistAndGoogleServices() {
        String fresh = openSchema();
        // This rebuilds version-10 shapes: no whitelist table and a blacklist without the regex
        // column. The upgraded schema must also match column order, because the dump is ordered by
        // cid.
        rewrite(10, "DROP TABLE whitelistword", "DROP TABLE blacklistword",
                "CREATE TABLE blacklistword (_id INTEGER PRIMARY KEY AUTOINCREMENT, word TEXT, whole_word_only INTEGER, all_profiles INTEGER, profiles TEXT)");
        assertEquals(fresh, openSchema());
        assertEquals(1, count(APPS_URI, "name=?", "Google Services"));
    }

    @Test
    public void failedUpgradeKeepsTheOldVersionToTryAgain() {
        // With the apps table gone, the upgrade from 12 fails partway through.
        rewrite(12, "DROP TABLE notificationapp");
        try {
            openSchema();
            fail();
        } catch (SQLiteException expected) {
        }
        SQLiteDatabase db = context.openOrCreateDatabase("out_loud.db", Context.MODE_PRIVATE, null);
        // SQLiteOpenHelper writes the new version in the same transaction as onUpgrade, so a
        // failure rolls it back and the next open retries from 12.
        assertEquals(12, db.getVersion());
        db.close();
    }

    @Test
    public void oldTextToReadBothBecomesTickerAndContent() {
        Messages.putString(R.string.text_to_read, "Both", context);
        writeVersion1();
        openSchema();
        // The legacy "Both" preference value is migrated during the upgrade into the ticker and
        // content entries.
        assertEquals(new HashSet<String>(Arrays.asList("ticker", "content")), AlarmScheduler.getDefaultTextsToRead(context));
    }

    @Test
    public void downgradeWipesAndRebuildsWithOnlyTheDefaultSubstitution() {
        String fresh = openSchema();
        writeVersion1();
        openSchema();
        // Version 14 must be above the helper's own version so that the next open takes the
        // downgrade path.
        rewrite(14, "DROP TABLE whitelistword");
        assertEquals(fresh, openSchema());
        // The downgrade rebuilds from scratch: the upgraded app and profile rows are gone, and
        // only the seeded substitution returns.
        assertEquals(0, count(APPS_URI, null) + count(PROFILES_URI, null));
        assertEquals(1, count(SUBSTITUTIONS_URI, null));
    }

    /** Inserts by table URI, updates and queries by row URI with the table's projection. */
    private Cursor row(Uri table, ContentValues values, String[] projection) {
        Uri row = resolver.insert(table, values);
        // Updating by the returned row URI must affect exactly that one row.
        assertEquals(1, resolver.update(row, values, null, null));
        Cursor cursor = resolver.query(row, projection, null, null, null);
        assertTrue(cursor.moveToFirst());
        return cursor;
    }

    @Test
    public void everyTableCarriesItsModelThereAndBack() {
        NotificationApp app = new NotificationApp();
        app.setName("Mail");
        app.addProfile("Work");
        app.setTextsToRead(Arrays.asList("ticker", "content"));
        app.setLaunchAfterRead(true);
        Cursor c = row(APPS_URI, app.getContentValues(), NotificationAppColumns.PROJECTION);
        assertEquals(app.getContentValues(), new NotificationApp(c).getContentValues());
        // uppercase_name is derived from name on write.
        assertEquals("MAIL", c.getString(3));
        // texts_to_read is stored as a JSON array string in column 14 of the apps projection.
        assertEquals("[\"ticker\",\"content\"]", c.getString(14));

        QueuedNotification queued = new QueuedNotification();
        queued.setTime(5);
        queued.setDismissNotification(true);
        c = row(QUEUED_NOTIFICATIONS_URI, queued.getContentValues(), QueuedNotificationColumns.PROJECTION);
        assertEquals(queued.getContentValues(), new QueuedNotification(c).getContentValues());

        Profile profile = new Profile();
        profile.setIsDefault(true);
        c = row(PROFILES_URI, profile.getContentValues(), ProfileProjection.PROJECTION);
        assertEquals(profile.getContentValues(), new Profile(c).getContentValues());

        BlacklistWord black = new BlacklistWord();
        black.setRegex(true);
        c = row(BLACKLIST_WORDS_URI, black.getContentValues(), BlacklistWordColumns.PROJECTION);
        assertEquals(black.getContentValues(), new BlacklistWord(c).getContentValues());

        WhitelistWord white = new WhitelistWord();
        white.setWholeWordOnly(true);
        c = row(WHITELIST_WORDS_URI, white.getContentValues(), WhitelistWordColumns.PROJECTION);
        assertEquals(white.getContentValues(), new WhitelistWord(c).getContentValues());

        Substitution substitution = new Substitution();
        substitution.setSubstitution("laugh");
        substitution.setAllProfiles(true);
        c = row(SUBSTITUTIONS_URI, substitution.getContentValues(), SubstitutionColumns.PROJECTION);
        assertEquals(substitution.getContentValues(), new Substitution(c).getContentValues());

        ScheduledEvent event = new ScheduledEvent();
        event.setProfile("Work");
        event.setSaturday(true);
        c = row(SCHEDULED_EVENTS_URI, event.getContentValues(), ScheduledEventColumns.PROJECTION);
        assertEquals(event.getContentValues(), new ScheduledEvent(c).getContentValues());

        // Column 0 is the row id; deleting by the row URI removes only that event, leaving the
        // table empty.
        assertEquals(1, resolver.delete(Uri.withAppendedPath(SCHEDULED_EVENTS_URI, c.getString(0)), null, null));
        assertEquals(0, count(SCHEDULED_EVENTS_URI, null));
    }

    @Test
    public void insertRefusedByUniqueRuleReturnsNull() {
        QueuedNotification queued = new QueuedNotification();
        queued.setPackageName("com.mail");
        queued.setText("Hi");
        assertNotNull(resolver.insert(QUEUED_NOTIFICATIONS_URI, queued.getContentValues()));
        // The second identical notification is refused, and the provider reports that with null
        // instead of a row URI.
        assertNull(resolver.insert(QUEUED_NOTIFICATIONS_URI, queued.getContentValues()));
    }

    @Test
    public void settingsUriSetsLanguageOnEveryApp() {
        resolver.insert(APPS_URI, new NotificationApp().getContentValues());
        resolver.insert(APPS_URI, new NotificationApp().getContentValues());
        ContentValues values = new ContentValues();
        values.put("language", "de");
        // An update on the settings URI with no selection writes the language to every app row,
        // here both.
        resolver.update(SETTINGS_URI, values, null, null);
        assertEquals(2, count(APPS_URI, "language=?", "de"));
    }

    @Test
    public void changeNotifiesOpenCursorsAsLoadersWatchThem() {
        Cursor cursor = resolver.query(APPS_URI, null, null, null, null);
        final boolean[] changed = {false};
        // A ContentObserver with a null handler gets onChange on the notifying thread, so the flag
        // is already set when insert returns.
        cursor.registerContentObserver(new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changed[0] = true;
            }
        });
        resolver.insert(APPS_URI, new NotificationApp().getContentValues());
        assertTrue(changed[0]);
    }
}
