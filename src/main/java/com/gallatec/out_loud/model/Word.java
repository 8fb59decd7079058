/*
 * Holds one word rule's text and its three flags, and carries them between a database cursor, a
 * Parcel and ContentValues. The Parcel constructor reads the fields in the order writeToParcel
 * writes them, after the ProfileItem part, and each boolean goes as the int 1 or 0 both in the
 * Parcel and in ContentValues.
 */
package com.gallatec.out_loud.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;

/**
 * Base of BlacklistWord and WhitelistWord, whose tables have the same columns.
 */
public abstract class Word extends ProfileItem {
    private String word;
    private boolean wholeWordOnly;
    private boolean allProfiles;
    private boolean regex;

    protected Word() {
    }

    protected Word(Cursor cursor) {
        super(cursor);
        word = getString(cursor, "word");
        wholeWordOnly = getBoolean(cursor, "whole_word_only");
        allProfiles = getBoolean(cursor, "all_profiles");
        regex = getBoolean(cursor, "regex");
    }

    /**
     * Must mirror writeToParcel field for field: super part, word, then the three flags in this
     * order; moving one on either side shifts every later field.
     */
    protected Word(Parcel in) {
        super(in);
        word = in.readString();
        wholeWordOnly = in.readInt() != 0;
        allProfiles = in.readInt() != 0;
        regex = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(word);
        dest.writeInt(wholeWordOnly ? 1 : 0);
        dest.writeInt(allProfiles ? 1 : 0);
        dest.writeInt(regex ? 1 : 0);
    }

    /**
     * Builds the row for an insert or update; no _id is put, so an update picks its row by the URI
     * or selection. A true flag becomes 1, so regex on gives "regex"=1, and the profiles column
     * comes from ProfileItem.
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put("word", word);
        values.put("whole_word_only", wholeWordOnly ? 1 : 0);
        values.put("all_profiles", allProfiles ? 1 : 0);
        values.put("profiles", getProfiles());
        values.put("regex", regex ? 1 : 0);
        return values;
    }

    public String getWord() {
        return word;
    }

    public void setWord(String word) {
        this.word = word;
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
}
