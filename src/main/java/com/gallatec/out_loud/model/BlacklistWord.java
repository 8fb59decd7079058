/*
 * Wraps a blacklistword row as a Word and leaves all column and parcel handling to Word. The
 * cursor and parcel constructors pass straight to it, listFromCursor builds one object per cursor
 * row, and CREATOR rebuilds objects sent through a Parcel.
 */
package com.gallatec.out_loud.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of the blacklistword table.
 */
public class BlacklistWord extends Word implements Parcelable {

    public BlacklistWord() {
    }

    public BlacklistWord(Cursor cursor) {
        super(cursor);
    }

    private BlacklistWord(Parcel in) {
        super(in);
    }

    /**
     * Every row of the cursor, whatever its position; an empty list for null.
     */
    public static List<BlacklistWord> listFromCursor(Cursor cursor) {
        List<BlacklistWord> list = new ArrayList<BlacklistWord>();
        if (cursor != null) {
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                list.add(new BlacklistWord(cursor));
            }
        }
        return list;
    }

    /**
     * Parcelable needs this. createFromParcel reads through Word's parcel constructor, so the
     * values must come back in the order Word writes them.
     */
    public static final Parcelable.Creator<BlacklistWord> CREATOR = new Parcelable.Creator<BlacklistWord>() {
        @Override
        public BlacklistWord createFromParcel(Parcel in) {
            return new BlacklistWord(in);
        }

        @Override
        public BlacklistWord[] newArray(int size) {
            return new BlacklistWord[size];
        }
    };
}
