/*
 * Holds one text replacement rule: the text to look for, its replacement, and the whole-word,
 * regex and all-profiles flags. These sit on top of ProfileItem's row id and profile membership. A
 * rule loads from a cursor row, travels through a Parcel with the base fields first, and is
 * written back through getContentValues, which also stores the profiles string.
 */
package com.gallatec.out_loud.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of the substitution table: text (plain or a regex) is replaced by substitution.
 */
public class Substitution extends ProfileItem implements Parcelable {
    private String text;
    private String substitution;
    private boolean wholeWordOnly;
    private boolean allProfiles;
    private boolean regex;

    public Substitution() {
    }

    /**
     * super reads _id and profiles first. The cursor must sit on a row that also holds text,
     * substitution, whole_word_only, all_profiles and regex.
     */
    public Substitution(Cursor cursor) {
        super(cursor);
        text = getString(cursor, "text");
        substitution = getString(cursor, "substitution");
        wholeWordOnly = getBoolean(cursor, "whole_word_only");
        allProfiles = getBoolean(cursor, "all_profiles");
        regex = getBoolean(cursor, "regex");
    }

    /**
     * Reads the base fields through super(in), then the five own fields in writeToParcel's order.
     * Any nonzero int reads as true.
     */
    private Substitution(Parcel in) {
        super(in);
        text = in.readString();
        substitution = in.readString();
        wholeWordOnly = in.readInt() != 0;
        allProfiles = in.readInt() != 0;
        regex = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(text);
        dest.writeString(substitution);
        dest.writeInt(wholeWordOnly ? 1 : 0);
        dest.writeInt(allProfiles ? 1 : 0);
        dest.writeInt(regex ? 1 : 0);
    }

    public ContentValues getContentValues() {
        // profiles is stored alongside all_profiles, and _id is left out of the values. Booleans
        // go in as 1 or 0.
        ContentValues values = new ContentValues();
        values.put("text", text);
        values.put("substitution", substitution);
        values.put("whole_word_only", wholeWordOnly ? 1 : 0);
        values.put("all_profiles", allProfiles ? 1 : 0);
        values.put("profiles", getProfiles());
        values.put("regex", regex ? 1 : 0);
        return values;
    }

    /**
     * Every row of the cursor, whatever its position; an empty list for null.
     */
    public static List<Substitution> listFromCursor(Cursor cursor) {
        List<Substitution> list = new ArrayList<Substitution>();
        if (cursor != null) {
            // Each pass builds one Substitution from the current row, and the cursor is left past
            // its last row.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                list.add(new Substitution(cursor));
            }
        }
        return list;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getSubstitution() {
        return substitution;
    }

    public void setSubstitution(String substitution) {
        this.substitution = substitution;
    }

    public boolean getWholeWordOnly() {
        return wholeWordOnly;
    }

    public void setWholeWordOnly(boolean wholeWordOnly) {
        this.wholeWordOnly = wholeWordOnly;
    }

    public boolean getAllProfiles() {
        return allProfiles;
    }

    public void setAllProfiles(boolean allProfiles) {
        this.allProfiles = allProfiles;
    }

    public boolean getRegex() {
        return regex;
    }

    public void setRegex(boolean regex) {
        this.regex = regex;
    }

    /**
     * Rebuilds substitutions from a Parcel through the private constructor; newArray only
     * allocates.
     */
    public static final Parcelable.Creator<Substitution> CREATOR = new Parcelable.Creator<Substitution>() {
        @Override
        public Substitution createFromParcel(Parcel in) {
            return new Substitution(in);
        }

        @Override
        public Substitution[] newArray(int size) {
            return new Substitution[size];
        }
    };
}
