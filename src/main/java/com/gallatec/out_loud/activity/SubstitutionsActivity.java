/*
 * Ties the list screen to the substitutions table. Each row shows the text and its replacement
 * through the list_substitution_row string. Add and edit open SubstitutionDialogFragment, given
 * null for a new substitution. Rows can be deleted, since isDeletable keeps its default.
 */
package com.gallatec.out_loud.activity;

import android.database.Cursor;

import com.gallatec.out_loud.R;
import com.gallatec.out_loud.fragment.SubstitutionDialogFragment;
import com.gallatec.out_loud.model.Substitution;
import com.gallatec.out_loud.provider.OutLoudProvider;

/**
 * Lists the substitutions; adds, edits and deletes them.
 */
public class SubstitutionsActivity extends AbstractListActivity {

    public SubstitutionsActivity() {
        super(R.string.manage_substitutions_title, OutLoudProvider.SUBSTITUTIONS_URI);
    }

    @Override
    protected String getRowLabel(Cursor cursor) {
        Substitution substitution = new Substitution(cursor);
        return getString(R.string.list_substitution_row, substitution.getText(), substitution.getSubstitution());
    }

    @Override
    protected void onAdd() {
        show(SubstitutionDialogFragment.newInstance(null));
    }

    @Override
    protected void onEdit(Cursor cursor) {
        show(SubstitutionDialogFragment.newInstance(new Substitution(cursor)));
    }
}
