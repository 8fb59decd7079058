package com.gallatec.out_loud.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.gallatec.out_loud.R;
import com.gallatec.out_loud.fragment.NotificationAppsFragment;
import com.gallatec.out_loud.model.NotificationApp;

/**
 * Rows of notification apps: the name and a box showing whether the app is enabled. Ticking the
 * box hands the row position to the fragment, which saves the change; the reload then rebinds.
 */
public class NotificationAppAdapter extends CursorAdapter {

    private final NotificationAppsFragment fragment;

    public NotificationAppAdapter(Activity activity, NotificationAppsFragment fragment) {
        super(activity, null, 0);
        this.fragment = fragment;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.row_notification_app, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        NotificationApp app = new NotificationApp(cursor);
        ((TextView) view.findViewById(R.id.name)).setText(app.getName());

        CheckBox enabledBox = (CheckBox) view.findViewById(R.id.enabled);
        enabledBox.setChecked(app.getEnabled());
        final int position = cursor.getPosition();
        // A click listener, so that binding a row never toggles an app
        enabledBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.onAppSelected(position);
            }
        });
    }
}
