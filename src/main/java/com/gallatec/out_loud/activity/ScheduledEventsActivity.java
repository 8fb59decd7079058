/*
 * Ties the list screen to the scheduled events table. Each row shows its formatted time and
 * description through the list_event_row string. The add and edit dialogs are
 * ScheduledEventDialogFragment, given null for a new event.
 */
package com.gallatec.out_loud.activity;

import android.database.Cursor;

import com.gallatec.out_loud.R;
import com.gallatec.out_loud.fragment.ScheduledEventDialogFragment;
import com.gallatec.out_loud.helpers.TimePickerHelper;
import com.gallatec.out_loud.model.ScheduledEvent;
import com.gallatec.out_loud.provider.OutLoudProvider;

/**
 * Lists the scheduled events; adds, edits and deletes them. Deleting cancels the event's alarm.
 */
public class ScheduledEventsActivity extends AbstractListActivity {

    public ScheduledEventsActivity() {
        super(R.string.manage_scheduled_events_title, OutLoudProvider.SCHEDULED_EVENTS_URI);
    }

    @Override
    protected String getRowLabel(Cursor cursor) {
        ScheduledEvent event = new ScheduledEvent(cursor);
        return getString(R.string.list_event_row, TimePickerHelper.formatTime(this, event.getTime()), event.getDescription());
    }

    @Override
    protected void onAdd() {
        show(ScheduledEventDialogFragment.newInstance(null));
    }

    @Override
    protected void onEdit(Cursor cursor) {
        show(ScheduledEventDialogFragment.newInstance(new ScheduledEvent(cursor)));
    }

    @Override
    protected void onDelete(long rowId) {
        // The alarms are keyed by row id alone.
        ScheduledEvent event = new ScheduledEvent();
        // A blank event holding only the row id is enough for cancelAlarm, so the row need not be
        // read first.
        event.setRowId(rowId);
        event.cancelAlarm(this);
        // The alarm is cancelled before the base class deletes the row through the table URI.
        super.onDelete(rowId);
    }
}
