package com.gallatec.out_loud.helpers;

import android.app.TimePickerDialog;
import android.content.Context;
import android.text.format.DateFormat;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * Formats times of day in the device's format and picks them with a TimePickerDialog.
 */
public class TimePickerHelper {

    public interface OnTimeSetListener {
        void onTimeSet(Calendar time, String formattedTime);
    }

    public static String formatTime(Context context, long time) {
        return DateFormat.getTimeFormat(context).format(time);
    }

    /**
     * Starts at the current time. The picked time is today's date at
     * that hour and minute, shown on the label and handed to the listener.
     */
    public static void showTimePicker(final Context context, final TextView label, final OnTimeSetListener listener) {
        Calendar now = Calendar.getInstance();
        new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                Calendar time = Calendar.getInstance();
                time.set(Calendar.HOUR_OF_DAY, hourOfDay);
                time.set(Calendar.MINUTE, minute);
                time.set(Calendar.SECOND, 0);
                time.set(Calendar.MILLISECOND, 0);
                String formattedTime = formatTime(context, time.getTimeInMillis());
                label.setText(formattedTime);
                listener.onTimeSet(time, formattedTime);
            }
        }, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), DateFormat.is24HourFormat(context)).show();
    }
}
