package com.gallatec.out_loud.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentManager;

import com.android.vending.billing.BillingService;
import com.gallatec.out_loud.R;
import com.gallatec.out_loud.database.tables.ProfileProjection;
import com.gallatec.out_loud.fragment.AboutDialogFragment;
import com.gallatec.out_loud.fragment.NotificationAppsFragment;
import com.gallatec.out_loud.fragment.SettingsFragment;
import com.gallatec.out_loud.helpers.AlarmScheduler;
import com.gallatec.out_loud.helpers.Messages;
import com.gallatec.out_loud.model.NotificationApp;
import com.gallatec.out_loud.model.Profile;
import com.gallatec.out_loud.provider.OutLoudProvider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The launcher: the on/off switch, the profile chooser, the enabled-apps and all-apps lists, and
 * the settings screen from the options menu.
 */
public class MainActivity extends AppCompatActivity {

    private SwitchCompat serviceSwitch;
    private Spinner profileSpinner;
    private final List<String> profileNames = new ArrayList<>();
    private ArrayAdapter<String> profileAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // A purchase tells the settings observers; the application context keeps the activity free
        final Context context = getApplicationContext();
        BillingService.setListener(new BillingService.Listener() {
            @Override
            public void onPurchasesUpdated() {
                AlarmScheduler.notifySettingChanged(context.getString(R.string.unlocked));
            }
        });

        serviceSwitch = (SwitchCompat) findViewById(R.id.service_switch);
        serviceSwitch.setChecked(AlarmScheduler.isServiceEnabled(this));
        serviceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AlarmScheduler.setServiceEnabled(MainActivity.this, isChecked);
            }
        });

        profileSpinner = (Spinner) findViewById(R.id.profile_spinner);
        profileAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, profileNames);
        profileAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        profileSpinner.setAdapter(profileAdapter);
        profileSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Also fired when the list is filled, so only a different profile is applied
                String name = profileNames.get(position);
                if (!name.equals(AlarmScheduler.getSelectedProfileName(MainActivity.this))) {
                    AlarmScheduler.setCurrentProfile(MainActivity.this, name);
                    AlarmScheduler.setSelectedProfile(MainActivity.this, name);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Recreated fragments come back by themselves
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.enabled_apps_container, NotificationAppsFragment.newInstance(true, R.string.enabled_apps_list_index, R.string.enabled_apps_list_top, true))
                    .add(R.id.all_apps_container, NotificationAppsFragment.newInstance(false, R.string.all_apps_list_index, R.string.all_apps_list_top, true))
                    .commit();
        }

        // The settings screen covers the main view while it is on the back stack
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                showSettingsView(getSupportFragmentManager().getBackStackEntryCount() > 0);
            }
        });
        showSettingsView(getSupportFragmentManager().getBackStackEntryCount() > 0);

        AlarmScheduler.refreshService(this, AlarmScheduler.isServiceEnabled(this));
        addInstalledApps();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The state may have changed elsewhere, e.g. by a scheduled event or the profiles screen
        serviceSwitch.setChecked(AlarmScheduler.isServiceEnabled(this));
        refreshProfiles();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_settings) {
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.settings_container, SettingsFragment.newInstance())
                        .addToBackStack(null)
                        .commit();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showSettingsView(boolean settingsShown) {
        findViewById(R.id.main_view).setVisibility(settingsShown ? View.GONE : View.VISIBLE);
        findViewById(R.id.settings_container).setVisibility(settingsShown ? View.VISIBLE : View.GONE);
        if (!settingsShown) {
            // Profiles may have been turned on or off in the settings
            refreshProfiles();
        }
    }

    /**
     * Shows the profile chooser only with profiles on, filled from the profile table by name and
     * set to the selected profile.
     */
    private void refreshProfiles() {
        boolean profilesEnabled = AlarmScheduler.isProfilesEnabled(this);
        profileSpinner.setVisibility(profilesEnabled ? View.VISIBLE : View.GONE);
        profileNames.clear();
        if (profilesEnabled) {
            Cursor cursor = getContentResolver().query(OutLoudProvider.PROFILES_URI, ProfileProjection.PROJECTION, null, null, "name ASC");
            try {
                for (Profile profile : Profile.listFromCursor(cursor)) {
                    profileNames.add(profile.getName());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // The selected profile may have no row (e.g. the default one); it is listed anyway
            String selected = AlarmScheduler.getSelectedProfileName(this);
            if (!profileNames.contains(selected)) {
                profileNames.add(0, selected);
            }
            profileAdapter.notifyDataSetChanged();
            profileSpinner.setSelection(profileNames.indexOf(selected));
        } else {
            profileAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Adds the launchable apps that the app table lacks, this app included (the test notification
     * needs its row), off the main thread. Then shows the about notice if it is due, now that the
     * query has opened (and upgraded) the database.
     */
    private void addInstalledApps() {
        final Context context = getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Set<String> known = new HashSet<>();
                Cursor cursor = context.getContentResolver().query(OutLoudProvider.APPS_URI, new String[]{"package_name"}, null, null, null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        known.add(cursor.getString(0));
                    }
                    cursor.close();
                }

                PackageManager pm = context.getPackageManager();
                Map<String, String> labels = new LinkedHashMap<>();
                Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
                for (ResolveInfo info : pm.queryIntentActivities(launcher, 0)) {
                    labels.put(info.activityInfo.packageName, info.loadLabel(pm).toString());
                }
                if (!labels.containsKey(context.getPackageName())) {
                    labels.put(context.getPackageName(), context.getApplicationInfo().loadLabel(pm).toString());
                }

                for (Map.Entry<String, String> entry : labels.entrySet()) {
                    if (!known.contains(entry.getKey())) {
                        NotificationApp app = new NotificationApp();
                        app.setPackageName(entry.getKey());
                        app.setName(entry.getValue());
                        app.setEnabled(false);
                        context.getContentResolver().insert(OutLoudProvider.APPS_URI, app.getContentValues());
                    }
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showAboutNoticeIfDue();
                    }
                });
            }
        }).start();
    }

    /**
     * The notice shows after an upgrade translated the old "text to read" setting, until accepted.
     */
    private void showAboutNoticeIfDue() {
        if (!isFinishing() && !isDestroyed() && Messages.getBoolean(R.string.text_to_read_updated_again, false, this)
                && !Messages.getBoolean(R.string.text_to_read_message_accepted, false, this)
                && getSupportFragmentManager().findFragmentByTag("about") == null) {
            AboutDialogFragment.newInstance().show(getSupportFragmentManager(), "about");
        }
    }

    public void onTextToReadMessageAccepted() {
        Messages.putBoolean(R.string.text_to_read_message_accepted, true, this);
    }

    /**
     * Asks the store for the unlocker; a toast says so when the store cannot be reached.
     */
    public void showPurchaseScreen() {
        if (!BillingService.launchPurchaseFlow(this, BillingService.UNLOCKER)) {
            Toast.makeText(this, R.string.main_store_not_available, Toast.LENGTH_SHORT).show();
        }
    }
}
