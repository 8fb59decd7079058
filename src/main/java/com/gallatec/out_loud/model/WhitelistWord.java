/*
 * Wraps a whitelistword row as a Word. All column and parcel handling belongs to Word and is
 * reached through the cursor and parcel constructors. listFromCursor makes one object per cursor
 * row, and CREATOR rebuilds objects from a Parcel.
 */
package com.gallatec.out_loud.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of the whitelistword table.
 */
public class WhitelistWord extends Word implements Parcelable {

    public WhitelistWord() {
    }

    public WhitelistWord(Cursor cursor) {
        super(cursor);
    }

    private WhitelistWord(Parcel in) {
        super(in);
    }

    /**
     * Every row of the cursor, whatever its position; an empty list for null.
     */
    public static List<WhitelistWord> listFromCursor(Cursor cursor) {
        List<WhitelistWord> list = new ArrayList<WhitelistWord>();
        if (cursor != null) {
            // Rewinding to before the first row lets moveToNext start at row 0, and the cursor is
            // left past the last row when the loop ends.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                list.add(new WhitelistWord(cursor));
            }
        }
        return list;
    }

    public static final Parcelable.Creator<WhitelistWord> CREATOR = new Parcelable.Creator<WhitelistWord>() {
        @Override
        public WhitelistWord createFromParcel(Parcel in) {
            return new WhitelistWord(in);
        }

        @Override
        public WhitelistWord[] newArray(int size) {
            return new WhitelistWord[size];
        }
    };
}
