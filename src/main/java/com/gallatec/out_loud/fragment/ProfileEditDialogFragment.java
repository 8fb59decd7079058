/*
 * Adds a new profile or renames an existing one through a single dialog, choosing the mode by
 * whether a profile argument exists. On OK with a non-empty name, it looks the name up in the
 * profiles table, ignoring case, and refuses a duplicate with a message. A rename moves the
 * matched records tagged with the old name to the new one: enabled apps, substitutions, blacklist
 * and whitelist words, and scheduled events. It then repoints each stored profile-name setting
 * that held the old name. The profile row is inserted or updated last. Lookups run synchronously,
 * while every write is queued on queryHandler.
 */
package com.gallatec.out_loud.fragment;

import android.app.AlertDialog;
import android.content.AsyncQueryHandler;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.gallatec.out_loud.R;
import com.gallatec.out_loud.database.tables.BlacklistWordColumns;
import com.gallatec.out_loud.database.tables.NotificationAppColumns;
import com.gallatec.out_loud.database.tables.ProfileProjection;
import com.gallatec.out_loud.database.tables.ScheduledEventColumns;
import com.gallatec.out_loud.database.tables.SubstitutionColumns;
import com.gallatec.out_loud.database.tables.WhitelistWordColumns;
import com.gallatec.out_loud.helpers.AlarmScheduler;
import com.gallatec.out_loud.helpers.Messages;
import com.gallatec.out_loud.model.BlacklistWord;
import com.gallatec.out_loud.model.NotificationApp;
import com.gallatec.out_loud.model.Profile;
import com.gallatec.out_loud.model.ScheduledEvent;
import com.gallatec.out_loud.model.Substitution;
import com.gallatec.out_loud.model.WhitelistWord;
import com.gallatec.out_loud.provider.OutLoudProvider;

import java.util.List;

public class ProfileEditDialogFragment extends AbstractAlertDialogFragment {

    /**
     * Queues inserts and updates without waiting for them; the anonymous subclass overrides no
     * callback, so results go unobserved. It is created in onActivityCreated and used only from
     * the OK listener, which runs later.
     */
    private AsyncQueryHandler queryHandler;

    /**
     * A null profile leaves the key absent, which buildDialog reads as add mode.
     */
    public static ProfileEditDialogFragment newInstance(Profile profile) {
        ProfileEditDialogFragment instance = new ProfileEditDialogFragment();
        Bundle args = new Bundle();
        if (profile != null) {
            args.putParcelable("profile", profile);
        }
        instance.setArguments(args);

        return instance;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        queryHandler = new AsyncQueryHandler(getActivity().getContentResolver()) { };
    }

    @Override
    public AlertDialog buildDialog(Bundle savedInstanceState) {
        // The mode depends only on whether the key is present.
        final boolean add = !getArguments().containsKey("profile");
        final Profile p;

        if (!add) {
            p = getArguments().getParcelable("profile");
        } else {
            p = new Profile();
        }

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.profile_name_view, null);
        final EditText name = (EditText) view.findViewById(R.id.name);
        name.setText(!add ? p.getName() : "");
        // A new profile always starts as non-default.
        if (add) {
            p.setIsDefault(false);
        }

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(add ? R.string.add_profile : R.string.edit_profile)
                .setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String profileName = name.getText().toString();
                        // An empty name writes nothing, and the OK button still closes the dialog.
                        if (profileName.length() > 0) {
                            Cursor cursor = null;

                            try {
                                // Both sides are upper-cased, so renaming work to Work finds the
                                // profile's own row and is refused, as is keeping the same name.
                                cursor = getActivity().getContentResolver().query(OutLoudProvider.PROFILES_URI, ProfileProjection.PROJECTION, "UPPER(name)=UPPER(?)", new String[]{profileName}, null);
                                boolean exists = cursor != null && cursor.moveToFirst();
                                if (cursor != null) {
                                    cursor.close();
                                }

                                if (!exists) {
                                    if (!add) {
                                        // Read before setName below, because every lookup must use
                                        // the old name.
                                        String currentName = p.getName();

                                        // Move every item tagged with the old profile name over to the new one
                                        try {
                                            // Only enabled apps are moved. The argument (Old)
                                            // matches a tag (Old) but not (Older), because the
                                            // closing parenthesis is part of the search.
                                            cursor = getActivity().getContentResolver().query(OutLoudProvider.APPS_URI, NotificationAppColumns.PROJECTION, "enabled=? AND instr(profiles, ?) > 0", new String[]{"1", "(" + currentName + ")"}, null);
                                            List<NotificationApp> selectedApps = NotificationApp.listFromCursor(cursor);

                                            for (NotificationApp i : selectedApps) {
                                                i.removeProfile(currentName);
                                                i.addProfile(profileName);
                                                // After the swap, enabled is recomputed from whether
                                                // the profiles string is non-empty.
                                                i.setEnabled(i.getProfiles() != null && i.getProfiles().length() > 0);
                                                queryHandler.startUpdate(0, null, Uri.withAppendedPath(OutLoudProvider.APPS_URI, Long.toString(i.getRowId())), i.getContentValues(), null, null);
                                            }
                                        } finally {
                                            if (cursor != null) {
                                                cursor.close();
                                            }
                                        }

                                        try {
                                            // Substitutions and both word lists are moved whatever
                                            // their state, matched with the same parenthesized
                                            // argument.
                                            cursor = getActivity().getContentResolver().query(OutLoudProvider.SUBSTITUTIONS_URI, SubstitutionColumns.PROJECTION, "instr(profiles, ?) > 0", new String[]{"(" + currentName + ")"}, null);
                                            List<Substitution> selectedSubs = Substitution.listFromCursor(cursor);

                                            for (Substitution i : selectedSubs) {
                                                i.removeProfile(currentName);
                                                i.addProfile(profileName);
                                                queryHandler.startUpdate(0, null, Uri.withAppendedPath(OutLoudProvider.SUBSTITUTIONS_URI, Long.toString(i.getRowId())), i.getContentValues(), null, null);
                                            }
                                        } finally {
                                            if (cursor != null) {
                                                cursor.close();
                                            }
                                        }

                                        try {
                                            cursor = getActivity().getContentResolver().query(OutLoudProvider.BLACKLIST_WORDS_URI, BlacklistWordColumns.PROJECTION, "instr(profiles, ?) > 0", new String[]{"(" + currentName + ")"}, null);
                                            List<BlacklistWord> selectedWords = BlacklistWord.listFromCursor(cursor);

                                            for (BlacklistWord i : selectedWords) {
                                                i.removeProfile(currentName);
                                                i.addProfile(profileName);
                                                queryHandler.startUpdate(0, null, Uri.withAppendedPath(OutLoudProvider.BLACKLIST_WORDS_URI, Long.toString(i.getRowId())), i.getContentValues(), null, null);
                                            }
                                        } finally {
                                            if (cursor != null) {
                                                cursor.close();
                                            }
                                        }

                                        try {
                                            cursor = getActivity().getContentResolver().query(OutLoudProvider.WHITELIST_WORDS_URI, WhitelistWordColumns.PROJECTION, "instr(profiles, ?) > 0", new String[]{"(" + currentName + ")"}, null);
                                            List<WhitelistWord> selectedWords = WhitelistWord.listFromCursor(cursor);

                                            for (WhitelistWord i : selectedWords) {
                                                i.removeProfile(currentName);
                                                i.addProfile(profileName);
                                                queryHandler.startUpdate(0, null, Uri.withAppendedPath(OutLoudProvider.WHITELIST_WORDS_URI, Long.toString(i.getRowId())), i.getContentValues(), null, null);
                                            }
                                        } finally {
                                            if (cursor != null) {
                                                cursor.close();
                                            }
                                        }

                                        try {
                                            // Scheduled events hold one profile name in a column
                                            // and are matched by equality.
                                            cursor = getActivity().getContentResolver().query(OutLoudProvider.SCHEDULED_EVENTS_URI, ScheduledEventColumns.PROJECTION, "profile=?", new String[] { currentName }, null);
                                            List<ScheduledEvent> selectedEvents = ScheduledEvent.listFromCursor(cursor);

                                            for (ScheduledEvent i : selectedEvents) {
                                                // The description is rebuilt from the
                                                // select_profile_ string with the new name.
                                                i.setDescription(getString(R.string.select_profile_, profileName));
                                                i.setProfile(profileName);
                                                queryHandler.startUpdate(0, null, Uri.withAppendedPath(OutLoudProvider.SCHEDULED_EVENTS_URI, Long.toString(i.getRowId())), i.getContentValues(), null, null);
                                                // updateAlarm works from the changed in-memory event
                                                // right away, while the queued row update may not
                                                // have been written yet.
                                                i.updateAlarm(getActivity());
                                            }
                                        } finally {
                                            if (cursor != null) {
                                                cursor.close();
                                            }
                                        }

                                        // Each stored name setting is compared with the old name
                                        // and moved to the new one on a match; setWakeProfileName
                                        // takes the name before the context.
                                        if (currentName.equals(AlarmScheduler.getDefaultProfileName(getActivity()))) {
                                            AlarmScheduler.setDefaultProfileName(getActivity(), profileName);
                                        }

                                        if (currentName.equals(AlarmScheduler.getAlarmProfileName(getActivity()))) {
                                            AlarmScheduler.setAlarmProfileName(getActivity(), profileName);
                                        }

                                        if (currentName.equals(AlarmScheduler.getWakeProfileName(getActivity()))) {
                                            AlarmScheduler.setWakeProfileName(profileName, getActivity());
                                        }

                                        // So do the current, selected, headphones and Bluetooth
                                        // profiles.
                                        if (currentName.equals(AlarmScheduler.getCurrentProfile(getActivity()))) {
                                            AlarmScheduler.setCurrentProfile(getActivity(), profileName);
                                        }

                                        if (currentName.equals(AlarmScheduler.getSelectedProfileName(getActivity()))) {
                                            AlarmScheduler.setSelectedProfile(getActivity(), profileName);
                                        }

                                        if (currentName.equals(AlarmScheduler.getHeadphonesProfile(getActivity()))) {
                                            // The headphones and Bluetooth choices are saved
                                            // through Messages under their setting key, then
                                            // announced with notifySettingChanged using that key's
                                            // string.
                                            Messages.saveProfile(R.string.headphones_profile, profileName, getActivity());
                                            AlarmScheduler.notifySettingChanged(getString(R.string.headphones_profile));
                                        }

                                        if (currentName.equals(AlarmScheduler.getBluetoothProfile(getActivity()))) {
                                            Messages.saveProfile(R.string.bluetooth_profile, profileName, getActivity());
                                            AlarmScheduler.notifySettingChanged(getString(R.string.bluetooth_profile));
                                        }
                                    }

                                    // The name is set in memory first so both branches write it;
                                    // the update targets the row by the profile's row id.
                                    p.setName(profileName);

                                    if (add) {
                                        queryHandler.startInsert(0, null, OutLoudProvider.PROFILES_URI, p.getContentValues());
                                    } else {
                                        queryHandler.startUpdate(0, null, Uri.withAppendedPath(OutLoudProvider.PROFILES_URI, Long.toString(p.getRowId())), p.getContentValues(), null, null);
                                    }
                                } else {
                                    // A taken name changes nothing and shows only this message;
                                    // the edit dialog has already closed.
                                    new AlertDialog.Builder(getActivity())
                                            .setMessage(getString(R.string.unique_profile_name_message))
                                            .setPositiveButton(R.string.ok, null)
                                            .show();
                                }
                            } finally {
                                if (cursor != null) {
                                    cursor.close();
                                }
                            }
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();

        // Sets the same view again with dialog_view_padding on all four sides.
        int padding = getResources().getDimensionPixelSize(R.dimen.dialog_view_padding);
        dialog.setView(view, padding, padding, padding, padding);

        return dialog;
    }
}
