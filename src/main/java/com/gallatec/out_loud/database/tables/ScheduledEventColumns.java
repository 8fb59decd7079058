package com.gallatec.out_loud.database.tables;

/**
 * Columns of the `scheduledevent` table, in the order onCreate declares them.
 */
public class ScheduledEventColumns {
    public static final String[] PROJECTION = { "_id", "type", "description", "profile", "time", "sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday" };
}
