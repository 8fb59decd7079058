package com.gallatec.out_loud.database.tables;

/**
 * Columns of the `queuednotification` table, in the order onCreate declares them.
 */
public class QueuedNotificationColumns {
    public static final String[] PROJECTION = { "_id", "time", "package_name", "app_name", "text", "language", "tag", "id", "key", "read", "dismiss_notification", "launch_after_read" };
}
