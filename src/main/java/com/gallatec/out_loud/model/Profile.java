/*
 * Holds one profile row with its name and default flag. A profile can be read from a cursor,
 * carried through a Parcel or written back as ContentValues. It does not extend ProfileItem but
 * borrows that class's package-private column readers, so it has to stay in the same package.
 */
package com.gallatec.out_loud.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of the profile table; one profile is the default.
 */
public class Profile implements Parcelable {
    private long rowId;
    private String name;
    private boolean isDefault;

    public Profile() {
    }

    /**
     * Reads the current row, so the cursor must sit on a row that holds _id, name and is_default.
     */
    public Profile(Cursor cursor) {
        rowId = cursor.getLong(cursor.getColumnIndex("_id"));
        name = ProfileItem.getString(cursor, "name");
        isDefault = ProfileItem.getBoolean(cursor, "is_default");
    }

    /**
     * Must read rowId, name and the default flag in the same order writeToParcel writes them, with
     * the flag as an int where any nonzero value means true.
     */
    private Profile(Parcel in) {
        rowId = in.readLong();
        name = in.readString();
        isDefault = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(rowId);
        dest.writeString(name);
        dest.writeInt(isDefault ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public ContentValues getContentValues() {
        // Only name and is_default are put; the row id stays out of these values.
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("is_default", isDefault ? 1 : 0);
        return values;
    }

    /**
     * Every row of the cursor, whatever its position; an empty list for null.
     */
    public static List<Profile> listFromCursor(Cursor cursor) {
        List<Profile> list = new ArrayList<Profile>();
        if (cursor != null) {
            // Rewinds to before the first row so that every row is read, and leaves the cursor
            // past the last one.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                list.add(new Profile(cursor));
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean getIsDefault() {
        return isDefault;
    }

    public void setIsDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public static final Parcelable.Creator<Profile> CREATOR = new Parcelable.Creator<Profile>() {
        @Override
        public Profile createFromParcel(Parcel in) {
            return new Profile(in);
        }

        @Override
        public Profile[] newArray(int size) {
            return new Profile[size];
        }
    };
}
