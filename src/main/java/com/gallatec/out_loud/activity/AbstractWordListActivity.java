package com.gallatec.out_loud.activity;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcelable;

import com.gallatec.out_loud.fragment.WordDialogFragment;
import com.gallatec.out_loud.model.Word;

/**
 * A word list (blacklist or whitelist): adds, edits and deletes its words with the one
 * WordDialogFragment.
 */
public abstract class AbstractWordListActivity<W extends Word & Parcelable> extends AbstractListActivity {

    protected AbstractWordListActivity(int titleId, Uri uri) {
        super(titleId, uri);
    }

    // A new word of the list's kind, read from the cursor's current row, or empty for null.
    protected abstract W newWord(Cursor cursor);

    @Override
    protected String getRowLabel(Cursor cursor) {
        return newWord(cursor).getWord();
    }

    @Override
    protected void onAdd() {
        show(WordDialogFragment.newInstance(getUri(), newWord(null)));
    }

    @Override
    protected void onEdit(Cursor cursor) {
        show(WordDialogFragment.newInstance(getUri(), newWord(cursor)));
    }
}
