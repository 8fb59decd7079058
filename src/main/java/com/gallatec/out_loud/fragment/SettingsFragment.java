/*
 * Builds the app's settings screen from R.xml.preferences and ties each item to AlarmScheduler
 * storage, a summary and, where needed, a dialog. onCreatePreferences attaches every listener and
 * then starts a TextToSpeech instance whose callback lists the installed engines and calls
 * setTtsEngine. That call starts a second instance reporting to this fragment's onInit, which
 * lists the engine's languages and enables the test-notification item. Advanced items check
 * AlarmScheduler.isUnlocked and offer a purchase dialog instead. From creation until onDestroy the
 * fragment observes AlarmScheduler's settings observable to refresh the unlocker item and the
 * profile summaries.
 */
package com.gallatec.out_loud.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.EngineInfo;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;
import androidx.preference.Preference.OnPreferenceChangeListener;
import androidx.preference.Preference.OnPreferenceClickListener;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;

import com.gallatec.out_loud.R;
import com.gallatec.out_loud.activity.BlacklistActivity;
import com.gallatec.out_loud.activity.MainActivity;
import com.gallatec.out_loud.activity.ProfilesActivity;
import com.gallatec.out_loud.activity.ScheduledEventsActivity;
import com.gallatec.out_loud.activity.SubstitutionsActivity;
import com.gallatec.out_loud.activity.WhitelistActivity;
import com.gallatec.out_loud.database.tables.ProfileProjection;
import com.gallatec.out_loud.helpers.AlarmScheduler;
import com.gallatec.out_loud.helpers.Messages;
import com.gallatec.out_loud.model.Profile;
import com.gallatec.out_loud.provider.OutLoudProvider;
import com.gallatec.out_loud.service.NotificationHandler;
import com.gallatec.out_loud.ui.DialogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

/**
 * Serves as the OnInitListener for the engine-specific TextToSpeech made in setTtsEngine, and as
 * an Observer of setting changes registered in onCreatePreferences.
 */
public class SettingsFragment extends PreferenceFragmentCompat implements OnInitListener, Observer {

	private ListPreference engineListPref;
	private ListPreference languageListPref;
	/**
	 * Maps engine package name to its display label. It stays null until the engine-listing
	 * callback fills it, and setTtsEngine does nothing while it is null.
	 */
	private HashMap<CharSequence, CharSequence> engineLabels;
	private Preference pitchPref;
	private ListPreference speechRatePref;
	/**
	 * The current TextToSpeech instance. Every replacement shuts the previous one down first, and
	 * onDestroy stops and shuts down the last one.
	 */
	private TextToSpeech tts;
	private Preference readTestPref;
	private MultiSelectListPreference textsToReadPref;
	private ListPreference audioStreamPref;
	private CheckBoxPreference showReadDialogPref;
	private Preference volumePref;
	private Preference delayPref;
	private Preference headphonesPref;
	private ListPreference bluetoothStreamPref;
	private Preference bluetoothPref;

    /**
     * Reads the stored Bluetooth profile twice, once to test for null and once as the format
     * argument. update also calls this when the Bluetooth profile key changes.
     */
    private void updateBluetoothSummary() {
        bluetoothPref.setSummary(AlarmScheduler.getBluetoothProfile(getActivity()) == null ? getString(R.string.no_bluetooth_profile_summary) : getString(R.string.bluetooth_profile_summary, AlarmScheduler.getBluetoothProfile(getActivity())));
    }

    private void updateHeadphonesSummary() {
        headphonesPref.setSummary(AlarmScheduler.getHeadphonesProfile(getActivity()) == null ? getString(R.string.no_headphones_profile_summary) : getString(R.string.headphones_profile_summary, AlarmScheduler.getHeadphonesProfile(getActivity())));
    }

    /**
     * Before the engines are listed, engineLabels is null and the call is ignored. After that it
     * shows the engine's label and, if the engine differs from the stored one, saves it and clears
     * the stored language. A cleared language makes onInit fall back to the list's default entry.
     */
    private void setTtsEngine(String engine) {
        if (engineLabels != null) {
            engineListPref.setSummary(engineLabels.get(engine));
            //change engine
            if (!engine.equals(AlarmScheduler.getTtsEngine(getActivity()))) {
                //save the engine
                AlarmScheduler.saveTtsEngine(getActivity(), engine);
                //now reset the language
                AlarmScheduler.setTtsLanguage(getActivity(), null);
            }
            if (tts != null) {
                tts.shutdown();
            }
            // The new instance reports to this fragment's onInit, which rebuilds the language list
            // for this engine.
            tts = new TextToSpeech(getActivity(), this, engine);
        }
    }

    /**
     * R.string._seconds gets the delay in seconds and an "s" suffix, except at 500 and 1000 ms.
     * Then ".0" is dropped and "0?.5" becomes "½", so a formatted "2.0" reads "2", "0.5" reads "½"
     * and "1.5" reads "1½". Zero and negative delays pass 0, and an empty result becomes "0".
     */
    private String formatDelay(int delay) {
        String delayStr = getString(R.string._seconds, delay > 0 ? (delay / 1000f) : 0, (delay != 500 && delay != 1000) ? "s" : "").replace(".0", "").replaceAll("0?.5", "½");
        return (delayStr.length() > 0) ? delayStr : "0";
    }

    /**
     * Puts ", " after every entry but the last two, " and " before the last and " text" at the
     * end. So ["A", "B", "C"] gives read_ followed by "A, B and C text", ["A", "B"] gives "A and B
     * text", and an empty list leaves only the read_ string.
     */
    public static String buildTextsSummary(Context context, List<String> texts) {
        String summary = context.getString(R.string.read_);
        for (int j = 0; j < texts.size(); j++) {
            summary += texts.get(j) + (j < texts.size() - 2 ? ", " : j == texts.size() - 1 ? " text" : " and ");
        }
        return summary;
    }

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    /**
     * Finds the value in R.array.audio_stream_values and shows the entry at the same index of
     * R.array.audio_stream_entries, so the two arrays must stay parallel. An unknown value, or no
     * attached activity, leaves the summary as it was. It serves both the main and the Bluetooth
     * stream lists.
     */
    private void setStreamSummary(ListPreference streamPref, String value) {
        if (getActivity() != null) {
            CharSequence entries[] = getActivity().getResources().getStringArray(R.array.audio_stream_entries);
            CharSequence values[] = getActivity().getResources().getStringArray(R.array.audio_stream_values);
            for (int i = 0; i < values.length; i++) {
                if (values[i].equals(value)) {
                    streamPref.setSummary(entries[i]);
                    return;
                }
            }
        }
    }

    /**
     * Shows the display name of the available Locale whose toString matches, for example "en_US".
     * Any value that matches no locale, null included, gets the default-language text naming the
     * device's current locale.
     */
    private void setLanguageSummary(String language) {
        String summary = null;
        for (Locale l : Locale.getAvailableLocales()) {
            if (l.toString().equals(language)) {
                summary = l.getDisplayName();
                break;
            }
        }
        if (summary == null) {
            summary = getString(R.string.default_tts_language, Locale.getDefault().getDisplayName());
        }
        languageListPref.setSummary(summary);
    }

    /**
     * Labels come from tts_pitch_value_strings and numeric thresholds from tts_pitch_values,
     * paired by index. At or above 1, indices from the last down to 3 are scanned and the first
     * threshold not above the pitch wins. Below 1, indices 0 to 2 are scanned and the first
     * threshold not below the pitch wins. If nothing matches, the summary is left unchanged.
     */
    private void setPitchSummary(float pitch) {
        if (getActivity() != null) {
            String[] values = getActivity().getResources().getStringArray(R.array.tts_pitch_value_strings);
            String[] valueStrings = getActivity().getResources().getStringArray(R.array.tts_pitch_values);
            if (pitch >= 1) {
                for (int i = valueStrings.length - 1; i >= 3; i--) {
                    if (pitch >= Float.parseFloat(valueStrings[i])) {
                        pitchPref.setSummary(values[i]);
                        break;
                    }
                }
            } else {
                for (int i = 0; i < 3; i++) {
                    if (pitch <= Float.parseFloat(valueStrings[i])) {
                        pitchPref.setSummary(values[i]);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Finds the rate in tts_speech_rate_entry_values and shows the text at the same index of
     * tts_speech_rate_values. The arrays must stay parallel; an unmatched rate keeps the old
     * summary.
     */
    private void setSpeechRateSummary(String speechRate) {
        if (getActivity() != null) {
            CharSequence values[] = getActivity().getResources().getStringArray(R.array.tts_speech_rate_entry_values);
            CharSequence entries[] = getActivity().getResources().getStringArray(R.array.tts_speech_rate_values);
            for (int i = 0; i < values.length; i++) {
                if (values[i].equals(speechRate)) {
                    speechRatePref.setSummary(entries[i]);
                    return;
                }
            }
        }
    }

    /**
     * Keeps the selected values in the order of R.array.texts_to_read_values, not the set's order,
     * and drops any value that array lacks, before building the sentence.
     */
    private void setTextsToReadSummary(Context context, Set<String> values) {
        if (getActivity() != null) {
            CharSequence entries[] = getActivity().getResources().getStringArray(R.array.texts_to_read_values);
            List<String> valueList = new ArrayList<>();
            for (int i = 0; i < entries.length; i++) {
                if (values.contains(entries[i])) {
                    valueList.add((String) entries[i]);
                }
            }
            String summary = buildTextsSummary(context, valueList);
            textsToReadPref.setSummary(summary);
        }
    }

    /**
     * Offered whenever a locked feature is used. The positive button casts the host to
     * MainActivity, as the unlocker item's click handler also does, so this fragment must live in
     * that activity.
     */
    private void showUnlockerDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.app_name)).setMessage(getString(R.string.advanced_features_message)).setNegativeButton(R.string.close, null).setPositiveButton(R.string.purchase_unlocker, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((MainActivity)getActivity()).showPurchaseScreen();
            }
        }).create();
        DialogUtils.showDialog(getActivity(), dialog);
    }

//CALLBACKS

    @Override
    public void onPause() {
        super.onPause();
        // Records the first visible row index and the top offset of its view under the list index
        // and list top keys. getView can be null once the view is gone, hence the guarded lookup,
        // and an empty list has nothing to record.
        ListView lv = null;
        try {
            lv = (ListView) this.getView().findViewById(android.R.id.list);
        } catch (Exception e) {
            Log.d("Out Loud", e.getMessage());
        }
        if (getActivity() != null && lv != null && lv.getChildCount() > 0) {

            // save index and top position
            AlarmScheduler.saveListIndex(getActivity(), R.string.preferences_list_index_key, lv.getFirstVisiblePosition());
            AlarmScheduler.saveListTop(getActivity(), R.string.preferences_list_top_key, lv.getChildAt(0).getTop());
        }
    }

    /**
     * Every findPreference result is used without a null check except the three service toggles,
     * so each of those keys must exist in R.xml.preferences. The observer registered next is
     * removed only in onDestroy.
     */
    @SuppressLint("StringFormatMatches")
    @Override
    public void onCreatePreferences(Bundle bundle, String s) {
        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.preferences);

        //observe settings for change
        AlarmScheduler.getSettingsObservable().addObserver(this);

        final Preference unlockerPref = findPreference(getString(R.string.unlocker_key));

        unlockerPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                ((MainActivity)getActivity()).showPurchaseScreen();
                return false;
            }
        });

        // When already unlocked, the purchase item is dropped; if unlocking happens while this
        // screen is open, update removes it instead.
        if (AlarmScheduler.isUnlocked(getActivity())) {
            final PreferenceCategory generalCategory = (PreferenceCategory) findPreference(getString(R.string.category_general));
            generalCategory.removePreference(unlockerPref);
        }

        Preference privacyPref = findPreference(getString(R.string.privacy_policy));
        privacyPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // Hands the privacy policy page to whatever app handles web links.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://developer.example/out-loud/privacy")));
                return false;

            }

        });

        headphonesPref = findPreference(getString(R.string.headphones_profile));
        // Enabled only when profiles are on and AlarmScheduler.hasHeadphonesProfile holds. The
        // headphones checkbox and the use-profiles listener recheck this same pair.
        headphonesPref.setEnabled(AlarmScheduler.isProfilesEnabled(getActivity()) && AlarmScheduler.hasHeadphonesProfile(getActivity()));
        headphonesPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Opens a chooser dialog for the headphones profile key; this summary is refreshed
                // by update when the observable reports that key.
                SelectProfileDialogFragment.newInstance(R.string.headphones_profile, R.string.headphones_profile_title).show(((AppCompatActivity)getActivity()).getSupportFragmentManager(), "dialog");
                return false;
            }
        });
        updateHeadphonesSummary();

        CheckBoxPreference enableWithHeadphonesPref = (CheckBoxPreference) findPreference(getString(R.string.enable_with_headphones));
        //enable or disable headphones profile when preference changes
        enableWithHeadphonesPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference,Object newValue) {
                // The change callback runs before the checkbox value is stored, so newValue is
                // used instead of reading the setting back.
                headphonesPref.setEnabled(AlarmScheduler.isProfilesEnabled(getActivity()) && (Boolean)newValue);
                return true;
            }
        });

        bluetoothPref = findPreference(getString(R.string.bluetooth_profile));
        // Same pair of conditions as the headphones item, using the Bluetooth profile flag.
        bluetoothPref.setEnabled(AlarmScheduler.isProfilesEnabled(getActivity()) && AlarmScheduler.hasBluetoothProfile(getActivity()));
        bluetoothPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                SelectProfileDialogFragment.newInstance(R.string.bluetooth_profile, R.string.bluetooth_profile_title).show(((AppCompatActivity)getActivity()).getSupportFragmentManager(), "dialog");
                return false;
            }
        });
        updateBluetoothSummary();

        CheckBoxPreference enableWithBluetoothPref = (CheckBoxPreference) findPreference(getString(R.string.enable_with_bluetooth_headphones));
        //enable or disable bluetooth headphones profile when preference changes
        enableWithBluetoothPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference,Object newValue) {
                // newValue again stands in for the setting, which has not been stored yet.
                bluetoothPref.setEnabled(AlarmScheduler.isProfilesEnabled(getActivity()) && (Boolean)newValue);
                return true;
            }
        });

        bluetoothStreamPref = (ListPreference) findPreference(getString(R.string.bluetooth_audio_stream));
        // The stored value can be null on first run, in which case setStreamSummary finds no match
        // and keeps the XML summary.
        setStreamSummary(bluetoothStreamPref, bluetoothStreamPref.getValue());
        bluetoothStreamPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference,Object newValue) {
                setStreamSummary(bluetoothStreamPref, newValue.toString());
                return true;
            }
        });

        Preference bluetoothDevicesPref = findPreference(getString(R.string.bluetooth_devices));
        // Starts from the stored device list; the picker's saver rewrites this summary after Done.
        bluetoothDevicesPref.setSummary(AlarmScheduler.getBluetoothDevices(getActivity()));
        bluetoothDevicesPref.setOnPreferenceClickListener(new BluetoothDevicePicker(this, bluetoothDevicesPref));

        Preference feedbackPref = findPreference(getString(R.string.send_feedback));
        feedbackPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // Opens an app chooser for a prefilled support email with the app name as subject
                // and an empty body.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("plain/text");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[] {"Out Loud Support <support+out_loud@developer.example>"});
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                intent.putExtra(Intent.EXTRA_TEXT, "");
                startActivity(Intent.createChooser(intent, getResources().getString(R.string.choose_email_app)));
                return false;
            }
        });

        Preference disabledWhenSilent = findPreference(getString(R.string.disabled_when_silent));
        // This toggle and the next two may be absent from the XML, hence the null checks before
        // attaching listeners.
        if (disabledWhenSilent != null) {
            disabledWhenSilent.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference pref, Object object) {
                    // The change callback fires before the new value is stored, so the service
                    // refresh is posted 500 ms later on this thread's Handler. isServiceEnabled
                    // then reads the updated setting.
                    new Handler() {
                        public void handleMessage(Message message) {
                            //check again whether the service should be enabled
                            AlarmScheduler.refreshService(getActivity(), AlarmScheduler.isServiceEnabled(getActivity()));
                        }

                    }.sendEmptyMessageDelayed(0, 500);
                    return true;
                }
            });

        }

        Preference disabledWhenScreenOn = findPreference(getString(R.string.disabled_when_screen_on));
        if (disabledWhenScreenOn != null) {
            disabledWhenScreenOn.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference pref, Object object) {
                    // Same delayed refresh, so the stored screen-on setting is in place before
                    // isServiceEnabled reads it.
                    new Handler() {
                        public void handleMessage(Message message) {
                            //check again whether the service should be enabled
                            AlarmScheduler.refreshService(getActivity(), AlarmScheduler.isServiceEnabled(getActivity()));
                        }

                    }.sendEmptyMessageDelayed(0, 500);
                    return true;
                }
            });

        }

        Preference showNotification = findPreference(getString(R.string.show_notification));
        if (showNotification != null) {
            showNotification.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference pref, Object object) {
                    //show or hide the notification
                    new Handler() {
                        // The notification is shown or hidden by the same service refresh, delayed
                        // for the same reason.
                        public void handleMessage(Message message) {
                            //show or hide notification
                            AlarmScheduler.refreshService(getActivity(), AlarmScheduler.isServiceEnabled(getActivity()));
                        }

                    }.sendEmptyMessageDelayed(0, 500);
                    return true;
                }
            });

        }

        engineListPref = (ListPreference) findPreference(getString(R.string.tts_engine));
        // The loading text stays until the engine-listing callback at the end of this method
        // reaches setTtsEngine.
        engineListPref.setSummary(R.string.loading_engines);
        engineListPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference,final Object newValue) {
                // Confirming updates the provider's settings row with the device locale's language
                // and display name, then switches the engine.
                AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.change_engine_title)).setMessage(getString(R.string.change_engine_message))
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                ContentValues values = new ContentValues();
                                //update the language from current settings
                                values.put("language", Locale.getDefault().getLanguage());
                                values.put("language_display_name", Locale.getDefault().getDisplayName());
                                getActivity().getContentResolver().update(OutLoudProvider.SETTINGS_URI, values, null, null);
                                //use the new engine
                                setTtsEngine(newValue.toString());
                            }
                        }).setNegativeButton(R.string.cancel, null).create();
                DialogUtils.showDialog(getActivity(), dialog);
                // Returns false so the list never stores the choice itself. Only OK applies it,
                // through setTtsEngine, which saves it with AlarmScheduler; Cancel leaves
                // everything unchanged.
                return false;
            }
        });
        languageListPref = (ListPreference) findPreference(getString(R.string.tts_language));
        // The loading text stays until onInit supplies entries and a summary for the active
        // engine.
        languageListPref.setSummary(R.string.loading_languages);
        languageListPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference,
                                              Object newValue) {
                // Saved through AlarmScheduler as well; returning true also lets the list keep the
                // new value as its selection.
                AlarmScheduler.setTtsLanguage(getActivity(), newValue.toString());
                setLanguageSummary(newValue.toString());
                return true;
            }
        });


        speechRatePref = (ListPreference) findPreference(getString(R.string.tts_speech_rate));
        // The stored value may match no entry, leaving the XML summary in place.
        setSpeechRateSummary(speechRatePref.getValue());
        speechRatePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference,
                                              Object newValue) {
                setSpeechRateSummary(newValue.toString());
                return true;
            }
        });

        pitchPref = findPreference(getString(R.string.tts_pitch));
        setPitchSummary(AlarmScheduler.getTtsPitch(getActivity()));
        pitchPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {

                View customView = LayoutInflater.from(getActivity()).inflate(R.layout.speech_pitch_view, null);
                final SeekBar pitchSeekBar = (SeekBar) customView.findViewById(R.id.pitch_seek_bar);

                // The seek bar works in hundredths of a pitch: 1.25 starts at progress 125, and OK
                // stores progress / 100, so 80 becomes 0.8.
                pitchSeekBar.setProgress((int) (AlarmScheduler.getTtsPitch(getActivity()) * 100));
                AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.speech_pitch)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                AlarmScheduler.setTtsPitch(getActivity(), pitchSeekBar.getProgress() / 100f);
                                // The summary is rebuilt from the stored pitch, so it reflects
                                // whatever AlarmScheduler kept.
                                setPitchSummary(AlarmScheduler.getTtsPitch(getActivity()));
                            }
                        }).setNegativeButton(R.string.cancel, null).create();
                int padding = getResources().getDimensionPixelSize(R.dimen.dialog_view_padding);
                dialog.setView(customView, padding, padding, padding, padding);
                DialogUtils.showDialog(getActivity(), dialog);
                // Returning true marks the click as handled.
                return true;
            }
        });

        volumePref = findPreference(getString(R.string.tts_volume));
        // Volume is stored as a fraction and shown as a whole percentage, so 0.5 appears as 50.
        volumePref.setSummary(getString(R.string.tts_volume_summary, (int) (AlarmScheduler.getTtsVolume(getActivity()) * 100)));
        volumePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {

                View customView = LayoutInflater.from(getActivity()).inflate(R.layout.speech_volume_view, null);
                final TextView percentageText = ((TextView) customView.findViewById(R.id.volume_percentage));
                percentageText.setText(String.format("%d%%", (int) (AlarmScheduler.getTtsVolume(getActivity()) * 100)));
                final SeekBar volumeSeekBar = (SeekBar) customView.findViewById(R.id.volume_seek_bar);

                volumeSeekBar.setProgress((int) (AlarmScheduler.getTtsVolume(getActivity()) * 100));
                volumeSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // The label snaps down to a multiple of 5: progress 47 shows 45%.
                        int volume = (progress / 5) * 5;
                        percentageText.setText(String.format("%d%%", volume));
                    }
                });
                AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.speech_volume).setMessage(getString(R.string.speech_volume_message))
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @SuppressLint("StringFormatMatches")
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Uses the same snapping as the label, then divides by 100, so
                                // progress 47 stores 0.45.
                                float volume = ((volumeSeekBar.getProgress() / 5) * 5) / 100f;
                                AlarmScheduler.setTtsVolume(getActivity(), volume);
                                volumePref.setSummary(getString(R.string.tts_volume_summary, (int) (volume * 100)));
                            }
                        }).setNegativeButton(R.string.cancel, null).create();
                int padding = getResources().getDimensionPixelSize(R.dimen.dialog_view_padding);
                dialog.setView(customView, padding, padding, padding, padding);
                DialogUtils.showDialog(getActivity(), dialog);
                return true;
            }
        });

        delayPref = findPreference(getString(R.string.tts_speech_delay));
        // Reads the stored delay in milliseconds and shows it through formatDelay.
        delayPref.setSummary(getString(R.string.tts_speech_delay_summary, formatDelay(AlarmScheduler.getSpeechDelay(getActivity()))));
        delayPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {

                View customView = LayoutInflater.from(getActivity()).inflate(R.layout.speech_delay_view, null);
                final TextView delayText = ((TextView) customView.findViewById(R.id.speech_delay));
                delayText.setText(formatDelay(AlarmScheduler.getSpeechDelay(getActivity())));
                final SeekBar delaySeekBar = (SeekBar) customView.findViewById(R.id.delay_seek_bar);

                // Progress uses 10 steps per 500 ms, so a stored 1500 ms starts at 30. Zero or
                // negative delays start at 0.
                delaySeekBar.setProgress(AlarmScheduler.getSpeechDelay(getActivity()) > 0 ? (AlarmScheduler.getSpeechDelay(getActivity()) / 500) * 10 : 0);
                delaySeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // The reverse mapping truncates to whole half-seconds: progress 37 gives
                        // (37 / 10) * 500 = 1500 ms.
                        int delay = (progress / 10) * 500;
                        delayText.setText(formatDelay(delay));
                    }
                });
                AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.speech_delay).setMessage(getString(R.string.speech_delay_message))
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // OK stores the same truncated value the label showed, then reads
                                // it back for the summary.
                                int delay = (delaySeekBar.getProgress() / 10) * 500;
                                AlarmScheduler.setSpeechDelay(getActivity(), delay);
                                delayPref.setSummary(getString(R.string.tts_speech_delay_summary, formatDelay(AlarmScheduler.getSpeechDelay(getActivity()))));
                            }
                        }).setNegativeButton(R.string.cancel, null).create();
                int padding = getResources().getDimensionPixelSize(R.dimen.dialog_view_padding);
                dialog.setView(customView, padding, padding, padding, padding);
                DialogUtils.showDialog(getActivity(), dialog);
                return true;
            }
        });

        textsToReadPref = (MultiSelectListPreference) findPreference(getString(R.string.texts_to_read));
        // The summary is built from the values the list already holds.
        setTextsToReadSummary(getActivity(), textsToReadPref.getValues());
        textsToReadPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

            @SuppressWarnings("unchecked")
            @Override
            public boolean onPreferenceChange(Preference preference,
                                              Object newValue) {
                // An empty set is refused with a toast; returning false keeps the previous
                // selection.
                Set<String> values = (Set<String>) newValue;
                //should be at least one
                if (values.size() > 0) {
                    setTextsToReadSummary(getActivity(), values);
                } else {
                    Toast.makeText(getActivity(), R.string.at_least_one_text_to_read, Toast.LENGTH_SHORT).show();
                    return false;
                }
                return true;
            }
        });

        audioStreamPref = (ListPreference) findPreference(getString(R.string.audio_stream));
        // Shares setStreamSummary with the Bluetooth stream list.
        setStreamSummary(audioStreamPref, audioStreamPref.getValue());
        audioStreamPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference,Object newValue) {
                setStreamSummary(audioStreamPref, newValue.toString());
                return true;
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //on Oreo and later, remove the read notification category
            final PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference(getString(R.string.preference_screen));
            preferenceScreen.removePreference((PreferenceCategory) findPreference(getString(R.string.category_read_notification)));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From Android 6 this checkbox is tied to Settings.canDrawOverlays. It is unticked on
            // each creation if the permission is missing.
            showReadDialogPref = (CheckBoxPreference) findPreference(getString(R.string.show_read_dialog));
            if (!Settings.canDrawOverlays(getActivity())) {
                showReadDialogPref.setChecked(false);
            }
            showReadDialogPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Ticking without the permission opens the system overlay screen for this
                    // package with request code 2 and refuses the change. On return,
                    // onActivityResult sets the box from the permission's state.
                    if (newValue.equals(true) && !Settings.canDrawOverlays(getActivity())) {
                        Intent permissionsIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getActivity().getPackageName()));
                        startActivityForResult(permissionsIntent, 2);
                        return false;
                    }
                    return true;
                }
            });
        }

        readTestPref = findPreference(getString(R.string.read_test_notification));
        // Disabled until onInit has loaded a language list for the active engine.
        readTestPref.setEnabled(false);
        readTestPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Messages.showMessage(R.string.reading_test_notification, true, getActivity());
                //read a sample notification
                Notification.Builder builder = new Notification.Builder(getActivity())
                        .setContentTitle(getString(R.string.test_notification_title))
                        .setTicker(getString(R.string.test_notification_ticker))
                        .setContentText(getString(R.string.test_notification_content))
                        .setContentIntent(PendingIntent.getActivity(getActivity(), 0, new Intent(getActivity(), MainActivity.class), Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));

                // The sample opens MainActivity when tapped. FLAG_IMMUTABLE is used only where
                // Android 6 and later provide it, and the big-text style adds the longer body.
                Notification notification = new Notification.BigTextStyle(builder).bigText(getString(R.string.test_notification_big)).build();
                // The sample goes to NotificationHandler.queueNotification under this app's own
                // package name, with id -1.
                NotificationHandler.queueNotification(getActivity(), getActivity().getPackageName(), null, -1, null, notification, true);
                return true;
            }
        });

        CheckBoxPreference useProfilesPref = (CheckBoxPreference) findPreference(getString(R.string.use_profiles_preference));
        // Ticked from AlarmScheduler's stored flag rather than the preference's own value.
        useProfilesPref.setChecked(AlarmScheduler.isProfilesEnabled(getActivity()));
        useProfilesPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Locked installs refuse the change and offer the unlocker.
                if (!AlarmScheduler.isUnlocked(getActivity())) {
                    showUnlockerDialog();
                    return false;
                }
                // newValue is used because the stored flag has not changed yet.
                headphonesPref.setEnabled((Boolean)newValue && AlarmScheduler.hasHeadphonesProfile(getActivity()));
                bluetoothPref.setEnabled((Boolean)newValue && AlarmScheduler.hasBluetoothProfile(getActivity()));
                //if we are turning off, switch to the default profile
                if (!(Boolean)newValue) {
                    // Turning off clears the current and selected profiles. If more than one
                    // profile exists, the default one's name becomes current again. Profiles are
                    // disabled in both branches.
                    AlarmScheduler.setCurrentProfile(getActivity(), null);
                    AlarmScheduler.setSelectedProfile(getActivity(), null);
                    Cursor c = null;
                    try {
                        // The cursor is closed in finally even if listing the profiles throws.
                        c = getActivity().getContentResolver().query(OutLoudProvider.PROFILES_URI, ProfileProjection.PROJECTION, null, null, null);
                        List<Profile> profiles = Profile.listFromCursor(c);
                        if (profiles.size() > 1) {
                            AlarmScheduler.setProfilesEnabled(getActivity(), false);
                            for (Profile p : profiles) {
                                if (p.getIsDefault()) {
                                    AlarmScheduler.setCurrentProfile(getActivity(), p.getName());
                                    break;
                                }
                            }
                        } else {
                            AlarmScheduler.setProfilesEnabled(getActivity(), false);
                        }
                    } finally {
                        if (c != null) {
                            c.close();
                        }
                    }
                } else {
                    AlarmScheduler.setProfilesEnabled(getActivity(), true);
                }
                return true;
            }
        });

        Preference manageProfilesPref = findPreference(getString(R.string.manage_profiles));
        manageProfilesPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                if (!AlarmScheduler.isUnlocked(getActivity())) {
                    showUnlockerDialog();
                    return false;
                }
                // Each management screen sets the returning-from-activity flag before starting
                // with request code 1. onActivityResult clears it when any of them comes back.
                AlarmScheduler.setReturningFromActivity(getActivity(), true);
                startActivityForResult(new Intent(getActivity(), ProfilesActivity.class), 1);
                return false;
            }
        });

        Preference manageBlacklistPref = findPreference(getString(R.string.manage_blacklist));
        manageBlacklistPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                if (!AlarmScheduler.isUnlocked(getActivity())) {
                    showUnlockerDialog();
                    return false;
                }
                // Same unlock check and request code 1 as the profiles screen.
                AlarmScheduler.setReturningFromActivity(getActivity(), true);
                startActivityForResult(new Intent(getActivity(), BlacklistActivity.class), 1);
                return false;
            }
        });

        Preference manageWhitelistPref = findPreference(getString(R.string.manage_whitelist));
        manageWhitelistPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                if (!AlarmScheduler.isUnlocked(getActivity())) {
                    showUnlockerDialog();
                    return false;
                }
                // Same pattern, so the flag is cleared on return through the code 1 branch.
                AlarmScheduler.setReturningFromActivity(getActivity(), true);
                startActivityForResult(new Intent(getActivity(), WhitelistActivity.class), 1);
                return false;
            }
        });

        Preference manageSubstitutionsPref = findPreference(getString(R.string.manage_substitutions));
        manageSubstitutionsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                if (!AlarmScheduler.isUnlocked(getActivity())) {
                    showUnlockerDialog();
                    return false;
                }
                // Same pattern for substitutions.
                AlarmScheduler.setReturningFromActivity(getActivity(), true);
                startActivityForResult(new Intent(getActivity(), SubstitutionsActivity.class), 1);
                return false;
            }
        });

        Preference scheduledEventsPref = findPreference(getString(R.string.manage_scheduled_events));
        scheduledEventsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                if (!AlarmScheduler.isUnlocked(getActivity())) {
                    showUnlockerDialog();
                    return false;
                }
                // Same pattern for scheduled events.
                AlarmScheduler.setReturningFromActivity(getActivity(), true);
                startActivityForResult(new Intent(getActivity(), ScheduledEventsActivity.class), 1);
                return false;
            }
        });

        if (tts != null) {
            // Any earlier instance is shut down before it is replaced.
            tts.shutdown();
        }
        // This first instance only lists installed engines. Its callback fills engineLabels and
        // the engine list, then calls setTtsEngine with the stored engine or, if none is stored,
        // the first one listed.
        tts = new TextToSpeech(getActivity(), new OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    // engineLabels becomes non-null only here, which is what lets setTtsEngine go
                    // ahead.
                    engineLabels = new HashMap<>();
                    List<CharSequence> labels = new ArrayList<>();
                    final List<CharSequence> engines = new ArrayList<>();
                    for (EngineInfo engine : tts.getEngines()) {
                        engineLabels.put(engine.name, engine.label);
                        labels.add(engine.label);
                        engines.add(engine.name);
                    }
                    // Entries and entry values are built in the same loop, so label i always names
                    // engine i.
                    engineListPref.setEntries(labels.toArray(new CharSequence[labels.size()]));
                    engineListPref.setEntryValues(engines.toArray(new CharSequence[engines.size()]));
                    //now populate the current value
                    if (getActivity() != null) {
                        //get current value from settings
                        CharSequence engine = AlarmScheduler.getTtsEngine(getActivity());
                        if (engine == null) {
                            //nothing set, use the first engine
                            engine = engines.get(0);
                        }
                        //now set the current engine
                        setTtsEngine(engine.toString());
                    }
                } else {
                    // On failure the engine list keeps its loading summary.
                    Toast.makeText(getActivity(), R.string.tts_initialization_failed, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode,int resultCode,Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        // Code 1 comes back from the management screens; code 2 from the overlay permission
        // screen.
        if (requestCode == 1) {
            AlarmScheduler.setReturningFromActivity(getActivity(), false);
        } else if (requestCode == 2) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                //we just returned from setting the Draw Overlay permission
                showReadDialogPref.setChecked(Settings.canDrawOverlays(getActivity()));
            }
        }
    }

    @Override
    public void onInit(int status) {
        try {
            if (status == TextToSpeech.SUCCESS) {
                try {
                    ArrayList<CharSequence> labels = new ArrayList<>();
                    ArrayList<CharSequence> langs = new ArrayList<>();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // From Lollipop the engine reports its languages directly; sorting by
                        // display name makes the list read alphabetically.
                        List<Locale> locales = new ArrayList<>(tts.getAvailableLanguages());
                        Collections.sort(locales, new Comparator<Locale>() {
                            @Override
                            public int compare(Locale l1, Locale l2) {
                                return l1.getDisplayName().compareTo(l2.getDisplayName());
                            }
                        });
                        for (Locale loc : locales) {
                            labels.add(loc.getDisplayName());
                            langs.add(loc.toString());
                        }
                    } else {
                        for (Locale loc : Locale.getAvailableLocales()) {
                            try {
                                int support = tts.isLanguageAvailable(loc);
                                boolean hasVariant = (loc.getVariant() != null && loc.getVariant().length() > 0);
                                boolean hasCountry = (loc.getCountry() != null && loc.getCountry().length() > 0);
                                // Before Lollipop, system locales are probed. A locale is kept
                                // only when the support level matches how specific it is, or
                                // when its full variant is supported.
                                if ((!hasCountry && !hasVariant && support == TextToSpeech.LANG_AVAILABLE) || (hasCountry && !hasVariant && support == TextToSpeech.LANG_COUNTRY_AVAILABLE) || support == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE) {
                                    labels.add(loc.getDisplayName());
                                    langs.add(loc.toString());
                                }
                            } catch (Exception innerE) {
                                innerE.printStackTrace();
                            }
                        }
                    }
                    // The default entry always goes first, so index 0 is the fallback selection
                    // below.
                    labels.add(0, getString(R.string.default_tts_language, Locale.getDefault().getDisplayName()));
                    langs.add(0, getString(R.string.tts_language_default_value));
                    if (labels.size() > 0) {
                        languageListPref.setEnabled(true);
                        languageListPref.setEntries(labels.toArray(new String[labels.size()]));
                        languageListPref.setEntryValues(langs.toArray(new String[langs.size()]));
                    }
                    String language = AlarmScheduler.getTtsLanguage(getActivity());
                    // A null stored language fails contains first, so its length is never read.
                    if (!langs.contains(language) || language.length() == 0) {
                        languageListPref.setValueIndex(0);
                    }
                    // The summary follows the list's current value, which may be the fallback just
                    // chosen.
                    setLanguageSummary(languageListPref.getValue());
                    readTestPref.setEnabled(true);
                    return;
                } catch (Exception e) {
                    //fall through to the failure message
                }
            }
            Toast.makeText(getActivity(), R.string.tts_initialization_failed, Toast.LENGTH_SHORT).show();
        } catch (Exception innerE) {
            Log.d("OutLoud", "TTS initialization failed!");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only delegates to the superclass.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        if (tts != null) {
            // stop interrupts any speech in progress before the engine is released.
            tts.stop();
            tts.shutdown();
        }
        // Removing the observer ends the registration made in onCreatePreferences, so update is no
        // longer called for this fragment.
        AlarmScheduler.getSettingsObservable().deleteObserver(this);
        super.onDestroy();
    }

    @Override
    public void update(Observable observable, final Object arg) {
        // Observable calls observers on whichever thread notifies, so the preference work is
        // posted to the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // arg is compared with setting key strings; keys other than these three are
                // ignored.
                if (arg.equals(getString(R.string.unlocked))) {
                    if (AlarmScheduler.isUnlocked(getActivity())) {
                        final PreferenceGroup generalCategory = (PreferenceCategory) findPreference(getString(R.string.category_general));
                        // The unlocker item may already be gone, removed in onCreatePreferences or
                        // by an earlier notice, hence the lookup first.
                        if (findPreference(getString(R.string.unlocker_key)) != null) {
                            generalCategory.removePreference(findPreference(getString(R.string.unlocker_key)));
                        }
                    }
                } else if (arg.equals(getString(R.string.headphones_profile))) {
                    updateHeadphonesSummary();
                } else if (arg.equals(getString(R.string.bluetooth_profile))) {
                    updateBluetoothSummary();
                }
            }
        });
    }

}
