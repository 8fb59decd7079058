/*
 * Ties the word-list screen to the blacklist table: a null cursor gives an empty BlacklistWord for
 * the add dialog, and otherwise the word is read from the cursor's current row.
 */
package com.gallatec.out_loud.activity;

import android.database.Cursor;

import com.gallatec.out_loud.R;
import com.gallatec.out_loud.model.BlacklistWord;
import com.gallatec.out_loud.provider.OutLoudProvider;

/**
 * Lists the blacklist words, which stop a notification being read.
 */
public class BlacklistActivity extends AbstractWordListActivity<BlacklistWord> {

    public BlacklistActivity() {
        super(R.string.manage_blacklist_title, OutLoudProvider.BLACKLIST_WORDS_URI);
    }

    @Override
    protected BlacklistWord newWord(Cursor cursor) {
        return cursor == null ? new BlacklistWord() : new BlacklistWord(cursor);
    }
}
