package com.gallatec.out_loud.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;

import com.gallatec.out_loud.R;
import com.gallatec.out_loud.model.ProfileItem;
import com.gallatec.out_loud.model.Substitution;

/**
 * Profile checklist over the profiles cursor. Each row is ticked when the item is in that profile;
 * ticking adds the profile to the item and unticking removes it.
 */
public class SubstitutionCursorAdapter extends CursorAdapter {

    private final ProfileItem item;

    public SubstitutionCursorAdapter(Activity activity, Substitution substitution) {
        this(activity, (ProfileItem) substitution);
    }

    /**
     * Serves any row kept in profiles, such as the blacklist and whitelist words.
     */
    public SubstitutionCursorAdapter(Activity activity, ProfileItem item) {
        super(activity, null, 0);
        this.item = item;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.row_profile_check, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final String name = cursor.getString(cursor.getColumnIndex("name"));
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.profile_check);
        // The old listener is dropped first, so setting the recycled box does not change the item.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setText(name);
        checkBox.setChecked(item.inProfile(name));
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked) {
                    item.addProfile(name);
                } else {
                    item.removeProfile(name);
                }
            }
        });
    }
}
