package com.gallatec.out_loud.activity;

import android.database.Cursor;

import com.gallatec.out_loud.R;
import com.gallatec.out_loud.fragment.ProfileEditDialogFragment;
import com.gallatec.out_loud.model.Profile;
import com.gallatec.out_loud.provider.OutLoudProvider;

/**
 * Lists the profiles; adds and renames them with ProfileEditDialogFragment.
 */
public class ProfilesActivity extends AbstractListActivity {

    public ProfilesActivity() {
        super(R.string.manage_profiles_title, OutLoudProvider.PROFILES_URI);
    }

    @Override
    protected String getRowLabel(Cursor cursor) {
        return new Profile(cursor).getName();
    }

    @Override
    protected void onAdd() {
        show(ProfileEditDialogFragment.newInstance(null));
    }

    @Override
    protected void onEdit(Cursor cursor) {
        show(ProfileEditDialogFragment.newInstance(new Profile(cursor)));
    }

    // Apps, words, events and settings refer to profiles by name, so profiles are renamed only.
    @Override
    protected boolean isDeletable() {
        return false;
    }
}
