/*
 * Lists notification apps from the provider's apps table and lets the user toggle or configure
 * each one. The list shows either every app or only the apps enabled in the selected profile.
 * Loader 1 feeds the list adapter. Loader 2 only counts the apps enabled in the selected profile
 * into cursorCount, which decides whether the unlock prompt appears. While
 * AlarmScheduler.isUnlocked is false, enabling an app runs a chain through AppQueryHandler: it
 * queries every enabled app, disables each one and toggles the chosen app only after the last
 * update returns. A selected-profile change restarts both loaders, and the scroll position is
 * saved on pause and restored after a load.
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
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.gallatec.out_loud.R;
import com.gallatec.out_loud.activity.MainActivity;
import com.gallatec.out_loud.adapter.NotificationAppAdapter;
import com.gallatec.out_loud.database.tables.NotificationAppColumns;
import com.gallatec.out_loud.helpers.AlarmScheduler;
import com.gallatec.out_loud.helpers.Messages;
import com.gallatec.out_loud.model.NotificationApp;
import com.gallatec.out_loud.provider.OutLoudProvider;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class NotificationAppsFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, Observer {

    /**
     * Set from the arguments in onActivityCreated; true narrows loader 1 to apps enabled in the
     * selected profile and replaces the empty-list text.
     */
    private boolean enabledAppsOnly;
    private NotificationAppAdapter adapter;
    private AsyncQueryHandler queryHandler;
    /**
     * Row count of loader 2; it is reset to 0 when that loader resets.
     */
    private int cursorCount;
    /**
     * savedIndex and savedTop are slot numbers from the arguments; AlarmScheduler stores the
     * scroll position under them and Messages flags them for a pending restore.
     */
    private int savedIndex;
    private int savedTop;
    /**
     * False while AppQueryHandler's disable-then-enable chain runs, so taps in onAppSelected are
     * dropped until the chain ends.
     */
    private boolean canShowPrompt = true;

    /**
     * The values are kept as fragment arguments, so they are read back in onActivityCreated even
     * after the fragment is recreated.
     */
    public static NotificationAppsFragment newInstance(boolean enabledAppsOnly, int savedIndex, int savedTop, boolean showLabel) {
        NotificationAppsFragment instance = new NotificationAppsFragment();
        Bundle args = new Bundle();
        args.putBoolean("enabled_apps_only", enabledAppsOnly);
        args.putInt("saved_list_index_key", savedIndex);
        args.putInt("saved_list_top_key", savedTop);
        args.putBoolean("show_label", showLabel);

        instance.setArguments(args);

        return instance;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_notification_apps, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        enabledAppsOnly = getArguments().getBoolean("enabled_apps_only");
        savedIndex = getArguments().getInt("saved_list_index_key");
        savedTop = getArguments().getInt("saved_list_top_key");
        boolean showLabel = getArguments().getBoolean("show_label");

        if (showLabel) {
            ((TextView) getView().findViewById(R.id.label)).setText(getString(enabledAppsOnly ? R.string.enabled_apps : R.string.all_apps));
        } else {
            getView().findViewById(R.id.label).setVisibility(View.GONE);
        }

        if (enabledAppsOnly) {
            ((TextView) getView().findViewById(android.R.id.empty)).setText(getString(AlarmScheduler.hasEnabledAppsInProfile(getActivity()) ? R.string.no_enabled_apps_in_profile : R.string.no_enabled_apps));
        }

        // Created here rather than at construction because its super call needs
        // getActivity().getContentResolver().
        queryHandler = new AppQueryHandler();

        setListAdapter(adapter = new NotificationAppAdapter(getActivity(), this));

        // The ids 1 and 2 are matched by number in onCreateLoader, onLoadFinished and
        // onLoaderReset, so any change must be made in all three.
        getLoaderManager().initLoader(1, null, this);
        getLoaderManager().initLoader(2, null, this);

        AlarmScheduler.getSelectedProfileObservable().addObserver(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the first visible row and, if a row is laid out, its top offset; a list scrolled
        // so row 12 starts 30 px above the top saves 12 and -30.
        if (getListView() != null) {
            AlarmScheduler.saveListIndex(getActivity(), savedIndex, getListView().getFirstVisiblePosition());
            if (getListView().getChildAt(0) != null) {
                AlarmScheduler.saveListTop(getActivity(), savedTop, getListView().getChildAt(0).getTop());
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AlarmScheduler.getSelectedProfileObservable().deleteObserver(this);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        Cursor cur = adapter.getCursor();
        // A position the cursor can't reach makes moveToPosition false, and the tap is ignored.
        if (cur != null && cur.moveToPosition(position)) {
            final NotificationApp app = new NotificationApp(cur);
            if (app.getEnabled()) {
                AppSettingsDialogFragment.newInstance(app).show(getFragmentManager(), "dialog");
            } else {
                Toast.makeText(getActivity(), R.string.enable_this_app, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * While AlarmScheduler.isUnlocked is false, turning a disabled app on goes through proceed;
     * every other case toggles at once.
     */
    public void onAppSelected(final int position) {
        if (!canShowPrompt) {
            return;
        }

        Cursor cur = adapter.getCursor();
        if (cur != null && cur.moveToPosition(position)) {
            final NotificationApp app = new NotificationApp(cur);

            if (!AlarmScheduler.isUnlocked(getActivity()) && !app.getEnabled()) {
                View view = LayoutInflater.from(getActivity()).inflate(R.layout.view_just_one_dialog, null);
                final CheckBox notAgainBox = ((CheckBox) view.findViewById(R.id.not_again));

                // Without the unlocker, every other enabled app is disabled before this one is enabled
                final Runnable proceed = new Runnable() {
                    @Override
                    public void run() {
                        // Set before the asynchronous query so repeat taps are dropped. The query
                        // selects every enabled app in any profile and carries the tapped app as
                        // the cookie.
                        canShowPrompt = false;
                        queryHandler.startQuery(1, app, OutLoudProvider.APPS_URI, NotificationAppColumns.PROJECTION, "enabled=?", new String[]{"1"}, "uppercase_name ASC");
                    }
                };

                // The prompt appears only when loader 2 found at least one app enabled in the
                // selected profile and the prompt is still turned on; otherwise proceed runs
                // straight away.
                if (cursorCount > 0 && AlarmScheduler.shouldShowUnlockPrompt(getActivity())) {
                    AlertDialog dialog = new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.app_name)
                            .setView(view)
                            .setNegativeButton(R.string.close, null)
                            .setPositiveButton(R.string.purchase_unlocker, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ((MainActivity) getActivity()).showPurchaseScreen();
                                }
                            })
                            .create();

                    // onDismiss fires however the dialog closes, whether by Close, by purchase or
                    // by back, so proceed runs in every case; a checked box turns the prompt off
                    // first.
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (notAgainBox.isChecked()) {
                                AlarmScheduler.setUnlockPromptEnabled(getActivity(), false);
                            }
                            proceed.run();
                        }
                    });

                    dialog.show();
                } else {
                    proceed.run();
                }
            } else {
                toggleAppEnabled(app);
            }
        }
    }

    /**
     * Flips enabled and sets recent to the old state, so enabling sets recent false and disabling
     * sets it true. Enabling tags the app with the selected profile. Disabling removes that tag
     * and resets custom settings, texts and language. The write uses token -1, which
     * onUpdateComplete ignores.
     */
    private void toggleAppEnabled(NotificationApp app) {
        app.setRecent(app.getEnabled());
        app.setEnabled(!app.getEnabled());

        if (app.getEnabled()) {
            app.addProfile(AlarmScheduler.getSelectedProfileName(getActivity()));
        } else {
            app.removeProfile(AlarmScheduler.getSelectedProfileName(getActivity()));
            app.setUseCustomSettings(false);
            app.setTextsToRead(null);
            app.setLanguage(null);
            app.setLanguageDisplayName(null);
        }

        queryHandler.startUpdate(-1, null, Uri.withAppendedPath(OutLoudProvider.APPS_URI, Long.toString(app.getRowId())), app.getContentValues(), null, null);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;

        // With enabledAppsOnly, the argument wraps the selected name in parentheses; for profile
        // Work it is (Work), which a tag (Homework) does not contain.
        if (id == 1) {
            loader = new CursorLoader(
                    getActivity(),
                    OutLoudProvider.APPS_URI,
                    NotificationAppColumns.PROJECTION,
                    enabledAppsOnly ? "enabled=? AND instr(profiles, ?) > 0" : null,
                    enabledAppsOnly ? new String[]{"1", "(" + AlarmScheduler.getSelectedProfileName(getActivity()) + ")"} : null,
                    "uppercase_name ASC"
            );
        } else if (id == 2) {
            // Loader 2 always filters to the selected profile, whatever enabledAppsOnly is, and
            // only its count is used.
            loader = new CursorLoader(
                    getActivity(),
                    OutLoudProvider.APPS_URI,
                    NotificationAppColumns.PROJECTION,
                    "enabled=? AND instr(profiles, ?) > 0",
                    new String[]{"1", "(" + AlarmScheduler.getSelectedProfileName(getActivity()) + ")"},
                    "uppercase_name ASC"
            );
        }

        return loader;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (loader.getId() == 1) {
            // swapCursor leaves the old cursor open, because the loader owns and closes it.
            adapter.swapCursor(cursor);
        } else if (loader.getId() == 2) {
            if (cursor != null) {
                cursor.moveToFirst();
                cursorCount = cursor.getCount();
            }
        }

        // Runs after either loader finishes, but only when both slots are flagged; clearing the
        // flags afterward makes the restore happen once rather than on every reload.
        if (Messages.hasPendingRestore(savedIndex, getActivity()) && Messages.hasPendingRestore(savedTop, getActivity())) {
            getListView().setSelectionFromTop(AlarmScheduler.getSavedListIndex(getActivity(), savedIndex), AlarmScheduler.getSavedListTop(getActivity(), savedTop));
            Messages.clearPendingRestore(savedIndex, getActivity());
            Messages.clearPendingRestore(savedTop, getActivity());
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == 1) {
            // Drops the adapter's reference because the loader is about to close this cursor.
            adapter.swapCursor(null);
        } else if (loader.getId() == 2) {
            cursorCount = 0;
        }
    }

    private class AppQueryHandler extends AsyncQueryHandler {
        /**
         * Count of token-2 disable writes still outstanding.
         */
        private int pendingUpdates;

        public AppQueryHandler() {
            super(getActivity().getContentResolver());
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            super.onQueryComplete(token, cookie, cursor);

            // Token 1 is proceed's query. Each enabled app found is disabled, marked recent and
            // written back with token 2, keeping the tapped app as the cookie. For example, two
            // enabled apps set pendingUpdates to 2. With no rows, the chain ends here and the
            // tapped app is toggled directly.
            if (token == 1) {
                if (cursor != null && cursor.moveToFirst()) {
                    List<NotificationApp> apps = NotificationApp.listFromCursor(cursor);
                    pendingUpdates = apps.size();

                    for (NotificationApp app : apps) {
                        app.setEnabled(false);
                        app.setRecent(true);
                        queryHandler.startUpdate(2, cookie, Uri.withAppendedPath(OutLoudProvider.APPS_URI, Long.toString(app.getRowId())), app.getContentValues(), null, null);
                    }
                } else {
                    canShowPrompt = true;
                    toggleAppEnabled((NotificationApp) cookie);
                }
                // AsyncQueryHandler hands the cursor to this callback, so it is closed here.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        @Override
        protected void onUpdateComplete(int token, Object cookie, int result) {
            super.onUpdateComplete(token, cookie, result);

            // Only token-2 writes count down. At 0 the prompt gate reopens and the cookie app,
            // still disabled, is enabled by toggleAppEnabled.
            if (token == 2 && --pendingUpdates == 0) {
                canShowPrompt = true;
                toggleAppEnabled((NotificationApp) cookie);
            }
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // Reacts only when the data string equals the selected_profile resource. Both loaders
        // restart on the UI thread so their selection arguments pick up the new profile name.
        if (data.toString().equals(getString(R.string.selected_profile))) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getLoaderManager().restartLoader(1, null, NotificationAppsFragment.this);
                    getLoaderManager().restartLoader(2, null, NotificationAppsFragment.this);
                }
            });
        }
    }
}
