/*
 * Carries one pending notification text together with its app, language and the dismiss and launch
 * flags. It can be stored in the queue table, read back, and passed between components in a
 * Parcel. The cursor constructor and listFromCursor load rows, getContentValues writes every field
 * except the row id, and CREATOR rebuilds objects from a Parcel. The Parcel constructor and
 * writeToParcel share one field order that both must keep. Unlike NotificationApp, it does not
 * extend ProfileItem and only uses that class's static column readers.
 */
package com.gallatec.out_loud.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of the queuednotification table: a notification text waiting to be read.
 */
public class QueuedNotification implements Parcelable {
    private long rowId;
    private long time;
    private String packageName;
    private String appName;
    private String text;
    private String language;
    private String tag;
    private int id;
    private String key;
    private boolean dismissNotification;
    private boolean launchAfterRead;

    public QueuedNotification() {
    }

    /**
     * The cursor must sit on a row that holds every column named here. Each column is looked up by
     * name, so the column order in the query does not matter.
     */
    public QueuedNotification(Cursor cursor) {
        rowId = cursor.getLong(cursor.getColumnIndex("_id"));
        time = cursor.getLong(cursor.getColumnIndex("time"));
        packageName = ProfileItem.getString(cursor, "package_name");
        appName = ProfileItem.getString(cursor, "app_name");
        text = ProfileItem.getString(cursor, "text");
        language = ProfileItem.getString(cursor, "language");
        tag = ProfileItem.getString(cursor, "tag");
        id = cursor.getInt(cursor.getColumnIndex("id"));
        key = ProfileItem.getString(cursor, "key");
        dismissNotification = ProfileItem.getBoolean(cursor, "dismiss_notification");
        launchAfterRead = ProfileItem.getBoolean(cursor, "launch_after_read");
    }

    /**
     * Reads in writeToParcel's order: rowId and time as longs, then five strings, then id, then
     * key, and last the two flags as ints, where any nonzero value means true.
     */
    private QueuedNotification(Parcel in) {
        rowId = in.readLong();
        time = in.readLong();
        packageName = in.readString();
        appName = in.readString();
        text = in.readString();
        language = in.readString();
        tag = in.readString();
        id = in.readInt();
        key = in.readString();
        dismissNotification = in.readInt() != 0;
        launchAfterRead = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Unlike getContentValues, this writes rowId, so a parcelled copy keeps its row id.
        dest.writeLong(rowId);
        dest.writeLong(time);
        dest.writeString(packageName);
        dest.writeString(appName);
        dest.writeString(text);
        dest.writeString(language);
        dest.writeString(tag);
        dest.writeInt(id);
        dest.writeString(key);
        // The flags go last as the ints 1 or 0, matching the two readInt calls that end the Parcel
        // constructor.
        dest.writeInt(dismissNotification ? 1 : 0);
        dest.writeInt(launchAfterRead ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public ContentValues getContentValues() {
        // _id is left out, so writing these values never sets or changes a row's id. Booleans are
        // stored as 1 or 0.
        ContentValues values = new ContentValues();
        values.put("time", time);
        values.put("package_name", packageName);
        values.put("app_name", appName);
        values.put("text", text);
        values.put("language", language);
        values.put("tag", tag);
        values.put("id", id);
        values.put("key", key);
        values.put("dismiss_notification", dismissNotification ? 1 : 0);
        values.put("launch_after_read", launchAfterRead ? 1 : 0);
        return values;
    }

    /**
     * Every row of the cursor, whatever its position; an empty list for null.
     */
    public static List<QueuedNotification> listFromCursor(Cursor cursor) {
        List<QueuedNotification> list = new ArrayList<QueuedNotification>();
        if (cursor != null) {
            // moveToPosition(-1) puts the cursor before the first row, so moveToNext starts at row
            // 0 even if the caller already moved the cursor. An empty cursor gives an empty list.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                list.add(new QueuedNotification(cursor));
            }
        }
        return list;
    }

    public long getRowId() {
        return rowId;
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public boolean getDismissNotification() {
        return dismissNotification;
    }

    public void setDismissNotification(boolean dismissNotification) {
        this.dismissNotification = dismissNotification;
    }

    public boolean getLaunchAfterRead() {
        return launchAfterRead;
    }

    public void setLaunchAfterRead(boolean launchAfterRead) {
        this.launchAfterRead = launchAfterRead;
    }

    /**
     * Rebuilds queued notifications from a Parcel through the private constructor. newArray only
     * makes an empty array of that size.
     */
    public static final Parcelable.Creator<QueuedNotification> CREATOR = new Parcelable.Creator<QueuedNotification>() {
        @Override
        public QueuedNotification createFromParcel(Parcel in) {
            return new QueuedNotification(in);
        }

        @Override
        public QueuedNotification[] newArray(int size) {
            return new QueuedNotification[size];
        }
    };
}
