/*
 * Holds one app's notification settings as a ProfileItem, so each object also carries a row id and
 * profile membership. Objects come from a database cursor (listFromCursor turns every row into one
 * through the cursor constructor), from a Parcel through CREATOR, or from the setters.
 * getContentValues turns them back into columns for writing. The Parcel constructor must read
 * fields in exactly the order writeToParcel writes them, starting with the ProfileItem part. The
 * texts to read stay a JSON string and are converted only in their getter and setter.
 */
package com.gallatec.out_loud.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A row of the notificationapp table: an installed app whose notifications may be read, with its
 * custom settings.
 */
public class NotificationApp extends ProfileItem implements Parcelable {
    private String packageName;
    private String name;
    private boolean enabled;
    private boolean recent;
    private boolean useCustomSettings;
    // JSON list as stored in texts_to_read, e.g. ["ticker","content"]; null when unset.
    private String textsToRead;
    private String language;
    private String languageDisplayName;
    private boolean dismissReadNotifications;
    private boolean launchAfterRead;

    public NotificationApp() {
    }

    /**
     * Reads the current row. The cursor must already sit on a row and hold every column named
     * here, because each column is looked up by name.
     */
    public NotificationApp(Cursor cursor) {
        super(cursor);
        packageName = getString(cursor, "package_name");
        name = getString(cursor, "name");
        enabled = getBoolean(cursor, "enabled");
        recent = getBoolean(cursor, "recent");
        useCustomSettings = getBoolean(cursor, "use_custom_settings");
        textsToRead = getString(cursor, "texts_to_read");
        language = getString(cursor, "language");
        languageDisplayName = getString(cursor, "language_display_name");
        dismissReadNotifications = getBoolean(cursor, "dismiss_read_notifications");
        launchAfterRead = getBoolean(cursor, "launch_after_read");
    }

    /**
     * Reads in the same order as writeToParcel, with the ProfileItem part first and then each
     * field. Booleans come back from ints, and any nonzero value counts as true.
     */
    private NotificationApp(Parcel in) {
        super(in);
        packageName = in.readString();
        name = in.readString();
        enabled = in.readInt() != 0;
        recent = in.readInt() != 0;
        useCustomSettings = in.readInt() != 0;
        textsToRead = in.readString();
        language = in.readString();
        languageDisplayName = in.readString();
        dismissReadNotifications = in.readInt() != 0;
        launchAfterRead = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base fields go first because the Parcel constructor calls super(in) before reading
        // anything else. A new field must be written here and read in the constructor at the same
        // position.
        super.writeToParcel(dest, flags);
        dest.writeString(packageName);
        dest.writeString(name);
        dest.writeInt(enabled ? 1 : 0);
        dest.writeInt(recent ? 1 : 0);
        dest.writeInt(useCustomSettings ? 1 : 0);
        dest.writeString(textsToRead);
        dest.writeString(language);
        dest.writeString(languageDisplayName);
        dest.writeInt(dismissReadNotifications ? 1 : 0);
        dest.writeInt(launchAfterRead ? 1 : 0);
    }

    /**
     * The data columns; uppercase_name is the upper-case copy of name that the lists sort by.
     */
    public ContentValues getContentValues() {
        // The _id column is not put, so these values never set or change a row's id. The profiles
        // value comes from ProfileItem.
        ContentValues values = new ContentValues();
        values.put("package_name", packageName);
        values.put("name", name);
        // toUpperCase uses the default locale, so "Mail app" becomes "MAIL APP". A null name
        // stores null in both columns.
        values.put("uppercase_name", name != null ? name.toUpperCase() : null);
        values.put("enabled", enabled ? 1 : 0);
        values.put("recent", recent ? 1 : 0);
        values.put("profiles", getProfiles());
        values.put("use_custom_settings", useCustomSettings ? 1 : 0);
        values.put("texts_to_read", textsToRead);
        values.put("language", language);
        values.put("language_display_name", languageDisplayName);
        values.put("dismiss_read_notifications", dismissReadNotifications ? 1 : 0);
        values.put("launch_after_read", launchAfterRead ? 1 : 0);
        return values;
    }

    /**
     * Every row of the cursor, whatever its position; an empty list for null.
     */
    public static List<NotificationApp> listFromCursor(Cursor cursor) {
        List<NotificationApp> list = new ArrayList<NotificationApp>();
        if (cursor != null) {
            // Rewinding to before the first row makes the loop start at row 0 even if the cursor
            // was already moved. The cursor is left past its last row afterwards.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                list.add(new NotificationApp(cursor));
            }
        }
        return list;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getRecent() {
        return recent;
    }

    public void setRecent(boolean recent) {
        this.recent = recent;
    }

    public boolean getUseCustomSettings() {
        return useCustomSettings;
    }

    public void setUseCustomSettings(boolean useCustomSettings) {
        this.useCustomSettings = useCustomSettings;
    }

    /**
     * The texts to read ("ticker", "title", "content", "big") parsed from the JSON list; null when
     * unset or unreadable.
     */
    public Collection<String> getTextsToRead() {
        // Returns a new list on each call, so changing the list does not change this object; pass
        // it to setTextsToRead to keep edits. For example, '["ticker","content"]' gives [ticker,
        // content], and "[]" gives an empty list rather than null. Text that is not a JSON array,
        // such as "ticker", throws JSONException and yields null.
        if (textsToRead == null) {
            return null;
        }
        List<String> texts = new ArrayList<String>();
        try {
            JSONArray array = new JSONArray(textsToRead);
            for (int i = 0; i < array.length(); i++) {
                texts.add(array.getString(i));
            }
        } catch (JSONException e) {
            return null;
        }
        return texts;
    }

    public void setTextsToRead(Collection<String> texts) {
        // Stores the collection in its iteration order, so [title, big] becomes ["title","big"].
        // Null clears the value, and getTextsToRead then returns null.
        textsToRead = texts == null ? null : new JSONArray(texts).toString();
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getLanguageDisplayName() {
        return languageDisplayName;
    }

    public void setLanguageDisplayName(String languageDisplayName) {
        this.languageDisplayName = languageDisplayName;
    }

    public boolean getDismissReadNotifications() {
        return dismissReadNotifications;
    }

    public void setDismissReadNotifications(boolean dismissReadNotifications) {
        this.dismissReadNotifications = dismissReadNotifications;
    }

    public boolean getLaunchAfterRead() {
        return launchAfterRead;
    }

    public void setLaunchAfterRead(boolean launchAfterRead) {
        this.launchAfterRead = launchAfterRead;
    }

    /**
     * Rebuilds objects from a Parcel through the private Parcel constructor. newArray only
     * allocates an empty array of the given size.
     */
    public static final Parcelable.Creator<NotificationApp> CREATOR = new Parcelable.Creator<NotificationApp>() {
        @Override
        public NotificationApp createFromParcel(Parcel in) {
            return new NotificationApp(in);
        }

        @Override
        public NotificationApp[] newArray(int size) {
            return new NotificationApp[size];
        }
    };
}
