/*
 * Manages the app's SQLite database at schema version 13. A new database gets all seven tables and
 * one default substitution row in one pass. An existing database is moved forward by a
 * fall-through switch that starts at its stored version and applies every later step. Steps 5 and
 * 8 also rewrite stored preferences through Messages and AlarmScheduler, guarded by flags so each
 * preference conversion runs at most once. Opening with a lower target version drops all tables
 * and rebuilds them through onCreate.
 */
package com.gallatec.out_loud.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.gallatec.out_loud.R;
import com.gallatec.out_loud.helpers.AlarmScheduler;
import com.gallatec.out_loud.helpers.Messages;

import java.util.Arrays;
import java.util.HashSet;

/**
 * On open, SQLiteOpenHelper compares the stored version with 13 and calls onCreate, onUpgrade or
 * onDowngrade to match.
 */
public class OutLoudDatabase extends SQLiteOpenHelper {
    /**
     * File name handed to SQLiteOpenHelper, which keeps the database under this name in the app's
     * private storage.
     */
    private static final String DATABASE_NAME = "out_loud.db";

    // text, substitution, whole_word_only, all_profiles, profiles, regex
    private final String[] substitutionDefaults = { "https?://[^\\s]+", "link", "0", "1", "1", "1" };

    /**
     * Kept for the preference reads and writes and the resource lookups done in migration steps 5
     * and 8.
     */
    private final Context context;

    public OutLoudDatabase(Context context) {
        // Version 13 is the schema onCreate builds; a stored version below it triggers onUpgrade,
        // one above it onDowngrade.
        super(context, DATABASE_NAME, null, 13);
        this.context = context;
    }

    /**
     * Drops each of the seven tables, tolerating any that were never created, then rebuilds the
     * current schema, so the result matches a fresh install including its default substitution
     * row.
     */
    private void dropAllTables(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `notificationapp`");
        db.execSQL("DROP TABLE IF EXISTS `queuednotification`");
        db.execSQL("DROP TABLE IF EXISTS `profile`");
        db.execSQL("DROP TABLE IF EXISTS `blacklistword`");
        db.execSQL("DROP TABLE IF EXISTS `whitelistword`");
        db.execSQL("DROP TABLE IF EXISTS `substitution`");
        db.execSQL("DROP TABLE IF EXISTS `scheduledevent`");

        // to recreate the tables.
        onCreate(db);
    }

    /**
     * Binds the defaults as arguments: any http or https address up to the next whitespace is
     * replaced by the word link, as a regex on all profiles. Called from onCreate and from step 5,
     * right after the regex column is added.
     */
    private void insertDefaultSubstitution(SQLiteDatabase database) {
        database.execSQL("INSERT INTO `substitution` ( `text`, `substitution`, `whole_word_only`, `all_profiles`, `profiles`, `regex` ) VALUES ( ?, ?, ?, ?, ?, ? )",
                substitutionDefaults);
    }

    /**
     * Steps are keyed by the version they upgrade from and fall through. For example, going from
     * 10 to 13 runs case 10 (regex on blacklistword), case 11 (the whitelistword table) and case
     * 12 (the extra app row), then breaks. toVersion only picks the direction and feeds the log.
     */
    private void migrate(SQLiteDatabase db, int fromVersion, int toVersion) {
        Log.e("OutLoudDatabase", "Updating database from version " + fromVersion + " to " + toVersion + ".");

        // going backwards: wipe everything and start afresh.
        if (toVersion < fromVersion) {
            // Returning right after the rebuild keeps every upgrade step off the fresh tables.
            dropAllTables(db);
            return;
        }

        // each step falls through to the next one; the first failure stops the upgrade and is
        // rethrown, so the transaction rolls back, the old version stays and the next open
        // tries again.
        try {
            switch (fromVersion) {
                case 1:
                    db.execSQL("ALTER TABLE notificationapp ADD COLUMN profiles TEXT DEFAULT NULL;");
                    // Apps enabled before profiles existed get the profile list '(Default)';
                    // disabled ones keep NULL.
                    db.execSQL("UPDATE notificationapp SET profiles='(Default)' WHERE enabled=1;");
                    db.execSQL(
                            "CREATE TABLE `profile` (_id INTEGER PRIMARY KEY AUTOINCREMENT, `name` TEXT, `is_default` INTEGER)");
                    db.execSQL(
                            "CREATE TABLE `blacklistword` (_id INTEGER PRIMARY KEY AUTOINCREMENT, `word` TEXT, `whole_word_only` INTEGER, `all_profiles` INTEGER, `profiles` TEXT)");
                    db.execSQL(
                            "CREATE TABLE `scheduledevent` (_id INTEGER PRIMARY KEY AUTOINCREMENT, `type` TEXT, `description` TEXT, `profile` TEXT, `time` LONG, `sunday` INTEGER, `monday` INTEGER, `tuesday` INTEGER, `wednesday` INTEGER, `thursday` INTEGER, `friday` INTEGER, `saturday` INTEGER)");
                    // Seeds one profile row flagged is_default=1.
                    db.execSQL("INSERT INTO profile (name, is_default) VALUES ('Default', 1);");

                case 2:
                    db.execSQL(
                            "CREATE TABLE `substitution` (_id INTEGER PRIMARY KEY AUTOINCREMENT, `text` TEXT, `substitution` TEXT, `whole_word_only` INTEGER, `all_profiles` INTEGER, `profiles` TEXT)");

                case 3:
                    db.execSQL(
                            "ALTER TABLE notificationapp ADD COLUMN use_custom_settings INTEGER DEFAULT FALSE;");
                    db.execSQL(
                            "ALTER TABLE notificationapp ADD COLUMN text_to_read TEXT DEFAULT NULL;");
                    db.execSQL(
                            "ALTER TABLE notificationapp ADD COLUMN detect_language INTEGER DEFAULT FALSE;");
                    db.execSQL(
                            "ALTER TABLE notificationapp ADD COLUMN language TEXT DEFAULT NULL;");
                    db.execSQL(
                            "ALTER TABLE notificationapp ADD COLUMN language_display_name TEXT DEFAULT NULL;");
                    db.execSQL(
                            "ALTER TABLE queuednotification ADD COLUMN language TEXT DEFAULT NULL;");

                case 4:
                    db.execSQL(
                            "ALTER TABLE queuednotification ADD COLUMN tag TEXT DEFAULT NULL;");
                    db.execSQL(
                            "ALTER TABLE queuednotification ADD COLUMN id INTEGER;");

                case 5:
                    // The flag is written before converting, so the stored text_to_read preference
                    // is renamed at most once even if this step runs again.
                    if (!Messages.getBoolean(R.string.text_to_read_updated, false, context)) {
                        Messages.putBoolean(R.string.text_to_read_updated, true, context);

                        // Falls back to the resource default when nothing is stored; values other
                        // than Text and Both are left unchanged.
                        String textToRead = Messages.getString(R.string.text_to_read,
                                context.getString(R.string.text_to_read_default_value), context);

                        switch (textToRead) {
                            case "Text":
                                Messages.putString(R.string.text_to_read, "ContentText", context);
                                break;

                            case "Both":
                                Messages.putString(R.string.text_to_read, "BothTickerAndContentText", context);
                                break;
                        }
                    }

                    // Dropping discards any queued notifications; the new table has the columns of
                    // this version, and steps 6 to 8 add the rest.
                    db.execSQL("DROP TABLE IF EXISTS `queuednotification`");
                    // Unlike the earlier table, (package_name, text) is UNIQUE here, so one
                    // package cannot hold two rows with the same text.
                    db.execSQL(
                            "CREATE TABLE `queuednotification` (_id INTEGER PRIMARY KEY AUTOINCREMENT, `time` LONG, `package_name` TEXT, `text` TEXT, `language` TEXT, `tag` TEXT, `id` INTEGER, `key` TEXT, `read` INTEGER DEFAULT 0, UNIQUE( `package_name`, `text` ))");
                    // rename the old "Text" and "Both" values of text_to_read.
                    db.execSQL("UPDATE notificationapp SET text_to_read='ContentText' WHERE text_to_read='Text';");
                    db.execSQL("UPDATE notificationapp SET text_to_read='BothTickerAndContentText' WHERE text_to_read='Both';");
                    // Existing substitutions get regex=0 and keep plain-text matching; only the
                    // default rule inserted next is a regex.
                    db.execSQL("ALTER TABLE substitution ADD COLUMN regex INTEGER DEFAULT 0;");
                    insertDefaultSubstitution(db);

                case 6:
                    db.execSQL(
                            "ALTER TABLE notificationapp ADD COLUMN dismiss_read_notifications INTEGER DEFAULT 0;");
                    db.execSQL(
                            "ALTER TABLE queuednotification ADD COLUMN dismiss_notification INTEGER DEFAULT 0;");

                case 7:
                    db.execSQL(
                            "ALTER TABLE queuednotification ADD COLUMN app_name TEXT DEFAULT NULL;");

                case 8:
                    db.execSQL("ALTER TABLE notificationapp ADD COLUMN launch_after_read INTEGER DEFAULT 0;");
                    db.execSQL("ALTER TABLE queuednotification ADD COLUMN launch_after_read INTEGER DEFAULT 0;");

                    // texts_to_read is a list of the notification texts to speak ('ticker',
                    // 'content', 'big'), translated from the old text_to_read column, e.g.
                    // Ticker becomes ["ticker"] and ContentText becomes ["content"].
                    db.execSQL("ALTER TABLE notificationapp ADD COLUMN texts_to_read TEXT DEFAULT NULL;");
                    // Each old value maps to a JSON-style list; rows whose text_to_read is NULL or
                    // matches none of these keep texts_to_read NULL.
                    db.execSQL("UPDATE notificationapp SET texts_to_read='[\"ticker\"]' WHERE text_to_read='Ticker';");
                    db.execSQL("UPDATE notificationapp SET texts_to_read='[\"content\"]' WHERE text_to_read='ContentText';");
                    db.execSQL("UPDATE notificationapp SET texts_to_read='[\"big\"]' WHERE text_to_read='BigText';");
                    db.execSQL("UPDATE notificationapp SET texts_to_read='[\"ticker\", \"content\"]' WHERE text_to_read='BothTickerAndContentText';");
                    db.execSQL("UPDATE notificationapp SET texts_to_read='[\"ticker\", \"big\"]' WHERE text_to_read='BothTickerAndBigText';");

                    // the same translation for the global preference.
                    if (!Messages.getBoolean(R.string.text_to_read_updated_again, false, context)) {
                        // Same flag-first pattern as step 5, so the global set is converted at
                        // most once.
                        Messages.putBoolean(R.string.text_to_read_updated_again, true, context);

                        // Reads the old global setting through AlarmScheduler, which also stores
                        // the converted set below.
                        String textToRead = AlarmScheduler.getTextToRead(context);

                        // Starting value kept when the stored setting matches no case: the
                        // ticker_array resource becomes the set.
                        String[] textsToRead = context.getResources().getStringArray(R.array.ticker_array);

                        switch (textToRead) {
                            case "Ticker":
                                textsToRead = new String[] { "ticker" };
                                break;

                            case "BigText":
                                textsToRead = new String[] { "big" };
                                break;

                            case "ContentText":
                                textsToRead = new String[] { "content" };
                                break;

                            case "BothTickerAndContentText":
                                textsToRead = new String[] { "ticker", "content" };
                                break;

                            case "BothTickerAndBigText":
                                textsToRead = new String[] { "ticker", "big" };
                                break;
                        }

                        // Wrapping the array in a HashSet collapses any repeated entries before
                        // the set is stored.
                        if (textsToRead != null)
                            AlarmScheduler.setTextsToRead(context, new HashSet<>(Arrays.asList(textsToRead)));
                    }

                case 9:
                    // Rebuilt again with every queue column in one statement, matching onCreate;
                    // any queued rows are lost a second time.
                    db.execSQL("DROP TABLE IF EXISTS `queuednotification`");
                    db.execSQL(
                            "CREATE TABLE `queuednotification` (_id INTEGER PRIMARY KEY AUTOINCREMENT, `time` LONG, `package_name` TEXT, `app_name` TEXT, `text` TEXT, `language` TEXT, `tag` TEXT, `id` INTEGER, `key` TEXT, `read` INTEGER DEFAULT 0, `dismiss_notification` INTEGER DEFAULT 0, `launch_after_read` INTEGER DEFAULT 0, UNIQUE( `package_name`, `text` ))");

                case 10:
                    // Existing blacklist words get regex=0 and keep plain matching.
                    db.execSQL("ALTER TABLE blacklistword ADD COLUMN regex INTEGER DEFAULT 0;");

                case 11:
                    // Created with regex from the start, so the whitelist needs no later column
                    // step.
                    db.execSQL(
                            "CREATE TABLE `whitelistword` (_id INTEGER PRIMARY KEY AUTOINCREMENT, `word` TEXT, `whole_word_only` INTEGER, `all_profiles` INTEGER, `profiles` TEXT, `regex` INTEGER)");

                case 12:
                    // Columns not listed, such as enabled, recent and profiles, are left NULL or
                    // at their declared defaults.
                    db.execSQL(
                            "INSERT INTO notificationapp (package_name, name, uppercase_name) VALUES ('com.google.android.gms', 'Google Services', 'GOOGLE SERVICES');");
                    // Only the last step breaks; any fromVersion outside 1 to 12 reaches default
                    // and changes nothing.
                    break;

                default:
                    return;
            }
        } catch (Exception e) {
            // Logs both versions and the message before rethrowing, so the failure still reaches
            // the caller that opened the database.
            Log.e("OutLoudDatabase", "Error upgrading from " + fromVersion + " to " + toVersion + ": " + e.getMessage());
            throw e;
        }
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        // Fresh databases get the version-13 columns directly, so migrate never runs for them.
        db.execSQL("CREATE TABLE `notificationapp` (_id INTEGER PRIMARY KEY AUTOINCREMENT, `package_name` TEXT, `name` TEXT, `uppercase_name` TEXT, `enabled` INTEGER, `recent` INTEGER, `profiles` TEXT, `use_custom_settings` INTEGER DEFAULT 0, `text_to_read` TEXT DEFAULT NULL, `detect_language` INTEGER DEFAULT 0, `language` TEXT DEFAULT NULL, `language_display_name` TEXT DEFAULT NULL, `dismiss_read_notifications` INTEGER DEFAULT 0, `launch_after_read` INTEGER DEFAULT 0, `texts_to_read` TEXT DEFAULT NULL)");
        db.execSQL("CREATE TABLE `queuednotification` (_id INTEGER PRIMARY KEY AUTOINCREMENT, `time` LONG, `package_name` TEXT, `app_name` TEXT, `text` TEXT, `language` TEXT, `tag` TEXT, `id` INTEGER, `key` TEXT, `read` INTEGER DEFAULT 0, `dismiss_notification` INTEGER DEFAULT 0, `launch_after_read` INTEGER DEFAULT 0, UNIQUE( `package_name`, `text` ))");
        db.execSQL("CREATE TABLE `profile` (_id INTEGER PRIMARY KEY AUTOINCREMENT, `name` TEXT, `is_default` INTEGER)");
        db.execSQL("CREATE TABLE `blacklistword` (_id INTEGER PRIMARY KEY AUTOINCREMENT, `word` TEXT, `whole_word_only` INTEGER, `all_profiles` INTEGER, `profiles` TEXT, `regex` INTEGER)");
        db.execSQL("CREATE TABLE `whitelistword` (_id INTEGER PRIMARY KEY AUTOINCREMENT, `word` TEXT, `whole_word_only` INTEGER, `all_profiles` INTEGER, `profiles` TEXT, `regex` INTEGER)");
        db.execSQL("CREATE TABLE `substitution` (_id INTEGER PRIMARY KEY AUTOINCREMENT, `text` TEXT, `substitution` TEXT, `whole_word_only` INTEGER, `all_profiles` INTEGER, `profiles` TEXT, `regex` INTEGER)");
        db.execSQL("CREATE TABLE `scheduledevent` (_id INTEGER PRIMARY KEY AUTOINCREMENT, `type` TEXT, `description` TEXT, `profile` TEXT, `time` LONG, `sunday` INTEGER, `monday` INTEGER, `tuesday` INTEGER, `wednesday` INTEGER, `thursday` INTEGER, `friday` INTEGER, `saturday` INTEGER)");

        // The URL rule is the only seeded row; unlike step 1, no default profile row is inserted
        // here.
        insertDefaultSubstitution(db);
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Called when the stored version is below 13; migrate sees toVersion above fromVersion and
        // runs the step chain.
        migrate(db, oldVersion, newVersion);
    }

    @Override
    public final void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // SQLiteOpenHelper's own onDowngrade throws, so this override sends downgrades to migrate,
        // which takes its drop-and-rebuild branch because newVersion is below oldVersion.
        migrate(db, oldVersion, newVersion);
    }
}
