package com.gallatec.out_loud.activity;

import android.database.Cursor;

import com.gallatec.out_loud.R;
import com.gallatec.out_loud.model.WhitelistWord;
import com.gallatec.out_loud.provider.OutLoudProvider;

/**
 * Lists the whitelist words, one of which a notification must contain to be read.
 */
public class WhitelistActivity extends AbstractWordListActivity<WhitelistWord> {

    public WhitelistActivity() {
        super(R.string.manage_whitelist_title, OutLoudProvider.WHITELIST_WORDS_URI);
    }

    @Override
    protected WhitelistWord newWord(Cursor cursor) {
        return cursor == null ? new WhitelistWord() : new WhitelistWord(cursor);
    }
}
