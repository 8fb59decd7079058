/*
 * Holds one scheduled action row with its type, description, profile, time of day and seven
 * weekday flags, and keeps the matching system alarms in step with it. The row is loaded by the
 * cursor constructor or listFromCursor, stored through getContentValues and passed in a Parcel.
 * updateAlarm books one weekly repeating broadcast to ScheduledEventReceiver for each checked day
 * and cancels the rest, while cancelAlarm drops all seven. Each day's alarm is found again by the
 * request code that getAlarmIntent builds from the row id, so the row id must be set before either
 * alarm method runs.
 */
package com.gallatec.out_loud.model;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import com.gallatec.out_loud.receiver.ScheduledEventReceiver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * A row of the scheduledevent table: turn_on, turn_off or select_profile at a time of day on the
 * checked weekdays.
 */
public class ScheduledEvent implements Parcelable {
    // Day columns, Sunday first as Calendar counts them (Calendar.SUNDAY is 1).
    private static final String[] DAYS = { "sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday" };

    private long rowId;
    private String type;
    private String description;
    private String profile;
    private long time;
    /**
     * Index i is the day whose Calendar.DAY_OF_WEEK is i + 1, so 0 is Sunday and 6 is Saturday.
     * The array is never replaced, only filled.
     */
    private final boolean[] days = new boolean[7];

    public ScheduledEvent() {
    }

    /**
     * Each day flag comes from the column named in DAYS, so the cursor needs all seven weekday
     * columns as well as _id, type, description, profile and time.
     */
    public ScheduledEvent(Cursor cursor) {
        rowId = cursor.getLong(cursor.getColumnIndex("_id"));
        type = ProfileItem.getString(cursor, "type");
        description = ProfileItem.getString(cursor, "description");
        profile = ProfileItem.getString(cursor, "profile");
        time = cursor.getLong(cursor.getColumnIndex("time"));
        for (int day = 0; day < 7; day++) {
            days[day] = ProfileItem.getBoolean(cursor, DAYS[day]);
        }
    }

    private ScheduledEvent(Parcel in) {
        rowId = in.readLong();
        type = in.readString();
        description = in.readString();
        profile = in.readString();
        time = in.readLong();
        // readBooleanArray fills the existing seven-slot array, so the parcel must hold an array
        // of exactly that length, which is how writeToParcel writes it.
        in.readBooleanArray(days);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(rowId);
        dest.writeString(type);
        dest.writeString(description);
        dest.writeString(profile);
        dest.writeLong(time);
        dest.writeBooleanArray(days);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("description", description);
        values.put("profile", profile);
        values.put("time", time);
        // Each day becomes its own column. For example, a Monday-only event puts monday=1 and 0 in
        // the other six.
        for (int day = 0; day < 7; day++) {
            values.put(DAYS[day], days[day] ? 1 : 0);
        }
        return values;
    }

    /**
     * Every row of the cursor, whatever its position; an empty list for null.
     */
    public static List<ScheduledEvent> listFromCursor(Cursor cursor) {
        List<ScheduledEvent> list = new ArrayList<ScheduledEvent>();
        if (cursor != null) {
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                list.add(new ScheduledEvent(cursor));
            }
        }
        return list;
    }

    /**
     * Sets a weekly alarm at the event's time of day for each checked weekday and cancels the
     * unchecked ones.
     */
    public void updateAlarm(Context context) {
        // Only the hour and minute of time are used; its date is ignored, and seconds and
        // milliseconds are zeroed below. Both calendars use the default time zone.
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Calendar eventTime = Calendar.getInstance();
        eventTime.setTimeInMillis(time);
        for (int day = 0; day < 7; day++) {
            PendingIntent intent = getAlarmIntent(context, day);
            if (days[day]) {
                // Today at the event's time, moved forward to this weekday, a week on if passed.
                Calendar next = Calendar.getInstance();
                next.set(Calendar.HOUR_OF_DAY, eventTime.get(Calendar.HOUR_OF_DAY));
                next.set(Calendar.MINUTE, eventTime.get(Calendar.MINUTE));
                next.set(Calendar.SECOND, 0);
                next.set(Calendar.MILLISECOND, 0);
                // Moves forward 0 to 6 days to reach the weekday numbered day + 1. On a Thursday
                // (5), an event for Monday (index 1) adds (1 + 1 - 5 + 7) % 7 = 4 days; the +7
                // keeps the sum from going negative.
                next.add(Calendar.DAY_OF_YEAR, (day + Calendar.SUNDAY - next.get(Calendar.DAY_OF_WEEK) + 7) % 7);
                // An offset of 0 means today. If that time is now or already past, the first alarm
                // moves a week later, so it is never set in the past.
                if (next.getTimeInMillis() <= System.currentTimeMillis()) {
                    next.add(Calendar.DAY_OF_YEAR, 7);
                }
                // An inexact repeating alarm lets the system shift delivery, so the event may fire
                // somewhat after the set minute. The interval is seven days.
                alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(), AlarmManager.INTERVAL_DAY * 7, intent);
            } else {
                // Cancelling with an equal PendingIntent clears an alarm booked earlier for a day
                // that is no longer checked.
                alarmManager.cancel(intent);
            }
        }
    }

    /**
     * Cancels the alarms of all seven weekdays.
     */
    public void cancelAlarm(Context context) {
        // Cancels all seven days whatever the current flags say, so it also clears alarms booked
        // before days were unchecked.
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (int day = 0; day < 7; day++) {
            alarmManager.cancel(getAlarmIntent(context, day));
        }
    }

    // One broadcast per event and weekday: the request code keeps them apart. FLAG_IMMUTABLE
    // exists only from API 23.
    private PendingIntent getAlarmIntent(Context context, int day) {
        Intent intent = new Intent(context, ScheduledEventReceiver.class);
        intent.putExtra(ScheduledEventReceiver.EXTRA_ROW_ID, rowId);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // The request code is rowId * 7 + day, so row 3 on Wednesday (index 3) gives 24. Different
        // rows and days get different codes while the value fits in an int; the cast wraps once it
        // passes Integer.MAX_VALUE. FLAG_UPDATE_CURRENT puts the current row id into an existing
        // matching intent.
        return PendingIntent.getBroadcast(context, (int) (rowId * 7 + day), intent, flags);
    }

    public long getRowId() {
        return rowId;
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getProfile() {
        return profile;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public boolean getSunday() {
        return days[0];
    }

    public void setSunday(boolean checked) {
        days[0] = checked;
    }

    public boolean getMonday() {
        return days[1];
    }

    public void setMonday(boolean checked) {
        days[1] = checked;
    }

    public boolean getTuesday() {
        return days[2];
    }

    public void setTuesday(boolean checked) {
        days[2] = checked;
    }

    public boolean getWednesday() {
        return days[3];
    }

    public void setWednesday(boolean checked) {
        days[3] = checked;
    }

    public boolean getThursday() {
        return days[4];
    }

    public void setThursday(boolean checked) {
        days[4] = checked;
    }

    public boolean getFriday() {
        return days[5];
    }

    public void setFriday(boolean checked) {
        days[5] = checked;
    }

    public boolean getSaturday() {
        return days[6];
    }

    public void setSaturday(boolean checked) {
        days[6] = checked;
    }

    public static final Parcelable.Creator<ScheduledEvent> CREATOR = new Parcelable.Creator<ScheduledEvent>() {
        @Override
        public ScheduledEvent createFromParcel(Parcel in) {
            return new ScheduledEvent(in);
        }

        @Override
        public ScheduledEvent[] newArray(int size) {
            return new ScheduledEvent[size];
        }
    };
}
