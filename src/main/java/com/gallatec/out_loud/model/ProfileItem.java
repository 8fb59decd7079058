package com.gallatec.out_loud.model;

import android.database.Cursor;
import android.os.Parcel;

/**
 * Base of the rows that belong to profiles. Membership is kept in the profiles column as "(Name)"
 * pieces, e.g. "(Default)(Work)"; null means no profile.
 */
public abstract class ProfileItem {
    private long rowId;
    private String profiles;

    protected ProfileItem() {
    }

    /**
     * Reads the row id and profiles of the cursor's current row.
     */
    protected ProfileItem(Cursor cursor) {
        rowId = cursor.getLong(cursor.getColumnIndex("_id"));
        profiles = getString(cursor, "profiles");
    }

    /**
     * Reads what writeToParcel writes first.
     */
    protected ProfileItem(Parcel in) {
        rowId = in.readLong();
        profiles = in.readString();
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(rowId);
        dest.writeString(profiles);
    }

    public int describeContents() {
        return 0;
    }

    // Column readers shared by every model.
    static String getString(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndex(column));
    }

    // INTEGER 0/1 columns; NULL reads as false.
    static boolean getBoolean(Cursor cursor, String column) {
        return cursor.getInt(cursor.getColumnIndex(column)) != 0;
    }

    public long getRowId() {
        return rowId;
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    public String getProfiles() {
        return profiles;
    }

    public void setProfiles(String profiles) {
        this.profiles = profiles;
    }

    /**
     * Adds "(name)" unless it is already there.
     */
    public void addProfile(String name) {
        if (!inProfile(name)) {
            profiles = (profiles == null ? "" : profiles) + "(" + name + ")";
        }
    }

    public void removeProfile(String name) {
        if (profiles != null) {
            profiles = profiles.replace("(" + name + ")", "");
        }
    }

    public boolean inProfile(String name) {
        return profiles != null && profiles.contains("(" + name + ")");
    }
}
