package com.gallatec.out_loud.database.tables;

/**
 * Columns of the `notificationapp` table, in the order onCreate declares them.
 */
public class NotificationAppColumns {
    public static final String[] PROJECTION = { "_id", "package_name", "name", "uppercase_name", "enabled", "recent", "profiles", "use_custom_settings", "text_to_read", "detect_language", "language", "language_display_name", "dismiss_read_notifications", "launch_after_read", "texts_to_read" };
}
