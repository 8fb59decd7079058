package com.gallatec.out_loud.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.gallatec.out_loud.database.OutLoudDatabase;

/**
 * Serves the tables of out_loud.db, each by its table URI and by "/<row id>". SETTINGS_URI updates
 * every notificationapp row. Every change notifies the table URI, so loaders reload.
 */
public class OutLoudProvider extends ContentProvider {
    private static final String AUTHORITY = "com.gallatec.out_loud.provider";

    public static final Uri APPS_URI = Uri.parse("content://" + AUTHORITY + "/apps");
    public static final Uri QUEUED_NOTIFICATIONS_URI = Uri.parse("content://" + AUTHORITY + "/queued_notifications");
    public static final Uri PROFILES_URI = Uri.parse("content://" + AUTHORITY + "/profiles");
    public static final Uri BLACKLIST_WORDS_URI = Uri.parse("content://" + AUTHORITY + "/blacklist_words");
    public static final Uri WHITELIST_WORDS_URI = Uri.parse("content://" + AUTHORITY + "/whitelist_words");
    public static final Uri SUBSTITUTIONS_URI = Uri.parse("content://" + AUTHORITY + "/substitutions");
    public static final Uri SCHEDULED_EVENTS_URI = Uri.parse("content://" + AUTHORITY + "/scheduled_events");
    public static final Uri SETTINGS_URI = Uri.parse("content://" + AUTHORITY + "/settings");

    // Tables and their URIs, in the same order: match code 2*i is table i, 2*i+1 one of its rows.
    private static final String[] TABLES = { "notificationapp", "queuednotification", "profile", "blacklistword", "whitelistword", "substitution", "scheduledevent" };
    private static final Uri[] URIS = { APPS_URI, QUEUED_NOTIFICATIONS_URI, PROFILES_URI, BLACKLIST_WORDS_URI, WHITELIST_WORDS_URI, SUBSTITUTIONS_URI, SCHEDULED_EVENTS_URI };
    private static final int SETTINGS = 100;

    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        for (int i = 0; i < URIS.length; i++) {
            String path = URIS[i].getLastPathSegment();
            uriMatcher.addURI(AUTHORITY, path, 2 * i);
            uriMatcher.addURI(AUTHORITY, path + "/#", 2 * i + 1);
        }
        uriMatcher.addURI(AUTHORITY, "settings", SETTINGS);
    }

    private OutLoudDatabase database;

    @Override
    public boolean onCreate() {
        // The file is opened (and created or migrated) on first use.
        database = new OutLoudDatabase(getContext());
        return true;
    }

    /**
     * The match code of a table or row URI; anything else is refused.
     */
    private static int match(Uri uri) {
        int code = uriMatcher.match(uri);
        if (code < 0 || code >= 2 * TABLES.length) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return code;
    }

    /**
     * For a row URI, "_id=?" joined to the caller's selection.
     */
    private static String selection(int code, String selection) {
        if (code % 2 == 0) {
            return selection;
        }
        return TextUtils.isEmpty(selection) ? "_id=?" : "_id=? AND (" + selection + ")";
    }

    /**
     * For a row URI, the row id put before the caller's arguments.
     */
    private static String[] selectionArgs(int code, Uri uri, String[] selectionArgs) {
        if (code % 2 == 0) {
            return selectionArgs;
        }
        int count = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[count + 1];
        args[0] = uri.getLastPathSegment();
        if (count > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, count);
        }
        return args;
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int code = match(uri);
        Cursor cursor = database.getReadableDatabase().query(TABLES[code / 2], projection,
                selection(code, selection), selectionArgs(code, uri, selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), URIS[code / 2]);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Returns the new row's URI, or null when the row is refused (e.g. by UNIQUE(package_name, text)).
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int code = match(uri);
        if (code % 2 != 0) {
            throw new IllegalArgumentException("Insert into a row URI " + uri);
        }
        long rowId = database.getWritableDatabase().insert(TABLES[code / 2], null, values);
        if (rowId == -1) {
            return null;
        }
        notifyChange(URIS[code / 2]);
        return ContentUris.withAppendedId(URIS[code / 2], rowId);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = database.getWritableDatabase();
        int count;
        Uri tableUri;
        if (uriMatcher.match(uri) == SETTINGS) {
            // The given per-app settings go to every app.
            count = db.update("notificationapp", values, null, null);
            tableUri = APPS_URI;
        } else {
            int code = match(uri);
            count = db.update(TABLES[code / 2], values, selection(code, selection), selectionArgs(code, uri, selectionArgs));
            tableUri = URIS[code / 2];
        }
        if (count > 0) {
            notifyChange(tableUri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int code = match(uri);
        int count = database.getWritableDatabase().delete(TABLES[code / 2], selection(code, selection), selectionArgs(code, uri, selectionArgs));
        if (count > 0) {
            notifyChange(URIS[code / 2]);
        }
        return count;
    }
}
