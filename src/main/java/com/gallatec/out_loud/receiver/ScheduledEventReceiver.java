/*
 * Runs when a scheduled event's alarm fires: it reads that event's row through the provider's row
 * URI, built from the id in the intent, and acts on the row's type. "turn_on" and "turn_off"
 * switch the app's service setting, "select_profile" makes the event's profile both current and
 * selected, and any other type does nothing.
 */
package com.gallatec.out_loud.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.gallatec.out_loud.database.tables.ScheduledEventColumns;
import com.gallatec.out_loud.helpers.AlarmScheduler;
import com.gallatec.out_loud.model.ScheduledEvent;
import com.gallatec.out_loud.provider.OutLoudProvider;

/**
 * Receives a scheduled event's alarm and applies the event: switches the app on or off, or makes
 * its profile the current one.
 */
public class ScheduledEventReceiver extends BroadcastReceiver {
    public static final String EXTRA_ROW_ID = "com.gallatec.out_loud.receiver.ScheduledEventReceiver.EXTRA_ROW_ID";

    @Override
    public void onReceive(Context context, Intent intent) {
        long rowId = intent.getLongExtra(EXTRA_ROW_ID, -1);
        ScheduledEvent event = null;
        Cursor cursor = null;
        // The finally closes the cursor even when building the ScheduledEvent throws.
        try {
            cursor = context.getContentResolver().query(
                    Uri.withAppendedPath(OutLoudProvider.SCHEDULED_EVENTS_URI, Long.toString(rowId)),
                    ScheduledEventColumns.PROJECTION, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                event = new ScheduledEvent(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // A deleted event's alarm does nothing.
        if (event == null) {
            return;
        }

        // Types are matched as exact strings; a type outside these three falls through with no
        // effect.
        if ("turn_on".equals(event.getType())) {
            AlarmScheduler.setServiceEnabled(context, true);
        } else if ("turn_off".equals(event.getType())) {
            AlarmScheduler.setServiceEnabled(context, false);
        } else if ("select_profile".equals(event.getType())) {
            // Current and selected profile are both set, the same pair ProfileSwitchReceiver sets.
            AlarmScheduler.setCurrentProfile(context, event.getProfile());
            AlarmScheduler.setSelectedProfile(context, event.getProfile());
        }
    }
}
