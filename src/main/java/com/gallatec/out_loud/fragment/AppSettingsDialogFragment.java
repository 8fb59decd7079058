/*
 * Builds its dialog from the NotificationApp stored in the arguments and writes every choice back
 * to that app's row when OK is tapped. Each control starts from the app's values when it already
 * uses custom settings, otherwise from AlarmScheduler's defaults. The language spinner first holds
 * a default entry and the app's saved language. A TextToSpeech instance for the chosen engine then
 * refills it once it starts up, and onDestroy shuts that instance down. The languages and
 * languageLabels lists run in parallel, so entry i of one always matches entry i of the other.
 */
package com.gallatec.out_loud.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.gallatec.out_loud.R;
import com.gallatec.out_loud.helpers.AlarmScheduler;
import com.gallatec.out_loud.model.NotificationApp;
import com.gallatec.out_loud.provider.OutLoudProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * An app's own settings: whether they are used, the texts to read, the language, dismissing read
 * notifications and launching the app after reading. OK saves them to the app's row.
 */
public class AppSettingsDialogFragment extends AbstractAlertDialogFragment {

    /**
     * Read from the arguments in buildDialog, edited in place on OK and saved as a whole.
     */
    private NotificationApp app;
    /**
     * Used only to list the engine's voices; null until buildDialog runs.
     */
    private TextToSpeech tts;
    // Language values (null = the set language) and their labels, in spinner order
    private final List<String> languages = new ArrayList<>();
    private final List<String> languageLabels = new ArrayList<>();
    /**
     * Wraps languageLabels itself, so changing that list and notifying the adapter updates the
     * spinner.
     */
    private ArrayAdapter<String> languageAdapter;
    private Spinner languageSpinner;

    /**
     * The app goes into the arguments so that a recreated fragment can rebuild the same dialog.
     */
    public static AppSettingsDialogFragment newInstance(NotificationApp app) {
        AppSettingsDialogFragment fragment = new AppSettingsDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("app", app);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected AlertDialog buildDialog(Bundle savedInstanceState) {
        // Each build starts again from the argument copy of the app.
        app = getArguments().getParcelable("app");
        // Without custom settings yet, the choices start from the general settings
        boolean custom = app.getUseCustomSettings();

        // Inflated without a parent because the dialog adds the view itself.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.app_settings_view, null);
        final View customLayout = view.findViewById(R.id.custom_settings);
        final CheckBox customBox = (CheckBox) view.findViewById(R.id.use_custom_settings);
        customBox.setChecked(custom);
        customLayout.setVisibility(custom ? View.VISIBLE : View.GONE);
        // Unticking only hides the custom controls. Their values are still saved on OK, together
        // with use_custom_settings set to false.
        customBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                customLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });

        // One box per text, in the order of texts_to_read_values
        final String[] textValues = getResources().getStringArray(R.array.texts_to_read_values);
        String[] textEntries = getResources().getStringArray(R.array.texts_to_read_entries);
        // An app with custom settings but no saved texts, which OK stores when no box was ticked,
        // shows the default texts instead.
        Collection<String> texts = custom && app.getTextsToRead() != null ? app.getTextsToRead() : AlarmScheduler.getDefaultTextsToRead(getActivity());
        final LinearLayout textsLayout = (LinearLayout) view.findViewById(R.id.texts_to_read);
        // The two arrays must have the same length, and the layout must start empty, because OK
        // reads child i as the box for textValues[i].
        for (int i = 0; i < textValues.length; i++) {
            CheckBox textBox = new CheckBox(getActivity());
            textBox.setText(textEntries[i]);
            textBox.setChecked(texts.contains(textValues[i]));
            textsLayout.addView(textBox);
        }

        // Until the engine lists its languages, the spinner holds the default and the app's own
        languages.add(null);
        languageLabels.add(getString(R.string.app_settings_default_language));
        if (app.getLanguage() != null) {
            languages.add(app.getLanguage());
            // A saved language with no display name is shown by its raw value.
            languageLabels.add(app.getLanguageDisplayName() != null ? app.getLanguageDisplayName() : app.getLanguage());
        }
        languageAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, languageLabels);
        languageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        languageSpinner = (Spinner) view.findViewById(R.id.language_spinner);
        languageSpinner.setAdapter(languageAdapter);
        // indexOf(null) finds the default entry at 0, and a saved language, such as "fr_FR", sits
        // at 1.
        languageSpinner.setSelection(languages.indexOf(app.getLanguage()));
        // onInit runs after the engine connects, possibly after the fragment has left its
        // activity, which the getActivity check covers.
        tts = new TextToSpeech(getActivity(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS && getActivity() != null) {
                    fillLanguages();
                }
            }
        }, AlarmScheduler.getTtsEngine(getActivity()));

        final CheckBox dismissBox = (CheckBox) view.findViewById(R.id.dismiss_read_notifications);
        dismissBox.setChecked(custom ? app.getDismissReadNotifications() : AlarmScheduler.getDefaultDismissNotification(getActivity()));
        final CheckBox launchBox = (CheckBox) view.findViewById(R.id.launch_after_read);
        launchBox.setChecked(custom ? app.getLaunchAfterRead() : AlarmScheduler.getDefaultLaunchAfterRead(getActivity()));

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(app.getName())
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        app.setUseCustomSettings(customBox.isChecked());
                        List<String> chosen = new ArrayList<>();
                        for (int i = 0; i < textValues.length; i++) {
                            if (((CheckBox) textsLayout.getChildAt(i)).isChecked()) {
                                chosen.add(textValues[i]);
                            }
                        }
                        // No text chosen keeps the default texts (null)
                        app.setTextsToRead(chosen.isEmpty() ? null : chosen);
                        // getSelectedItemPosition returns -1 when nothing is selected, and the max
                        // turns that into the default entry.
                        int position = Math.max(languageSpinner.getSelectedItemPosition(), 0);
                        app.setLanguage(languages.get(position));
                        // The default entry is saved as a null language and a null display name.
                        app.setLanguageDisplayName(position > 0 ? languageLabels.get(position) : null);
                        app.setDismissReadNotifications(dismissBox.isChecked());
                        app.setLaunchAfterRead(launchBox.isChecked());
                        // Updates one row, for example the URI ending in /12 for row id 12.
                        getActivity().getContentResolver().update(Uri.withAppendedPath(OutLoudProvider.APPS_URI, Long.toString(app.getRowId())), app.getContentValues(), null, null);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
        // The same padding goes on all four sides of the custom view.
        int padding = getResources().getDimensionPixelSize(R.dimen.dialog_view_padding);
        dialog.setView(view, padding, padding, padding, padding);
        return dialog;
    }

    /**
     * Lists the engine's languages (those of its voices) by display name after the default entry,
     * keeping the app's own language even when the engine lacks it, and reselects the current one.
     */
    private void fillLanguages() {
        // Read before the lists are rebuilt, so the user's current pick survives the refill.
        String current = languages.get(Math.max(languageSpinner.getSelectedItemPosition(), 0));
        Map<String, String> labels = new HashMap<>();
        if (tts.getVoices() != null) {
            for (Voice voice : tts.getVoices()) {
                // Keyed by Locale.toString, for example "en_US". Many voices share a locale and
                // collapse into one entry.
                labels.put(voice.getLocale().toString(), voice.getLocale().getDisplayName());
            }
        }
        // The saved language keeps the label it got in buildDialog, which is still at its
        // build-time index before the clear below.
        if (app.getLanguage() != null && !labels.containsKey(app.getLanguage())) {
            labels.put(app.getLanguage(), languageLabels.get(languages.indexOf(app.getLanguage())));
        }
        List<Map.Entry<String, String>> sorted = new ArrayList<>(labels.entrySet());
        // Sorted by label with String.compareTo, which orders by character code and so is
        // case-sensitive.
        Collections.sort(sorted, new Comparator<Map.Entry<String, String>>() {
            @Override
            public int compare(Map.Entry<String, String> e1, Map.Entry<String, String> e2) {
                return e1.getValue().compareTo(e2.getValue());
            }
        });

        // Keeps only index 0, the default entry, in both lists.
        languages.subList(1, languages.size()).clear();
        languageLabels.subList(1, languageLabels.size()).clear();
        for (Map.Entry<String, String> entry : sorted) {
            languages.add(entry.getKey());
            languageLabels.add(entry.getValue());
        }
        languageAdapter.notifyDataSetChanged();
        // If the previous pick is gone, indexOf gives -1 and the default entry is selected.
        languageSpinner.setSelection(Math.max(languages.indexOf(current), 0));
    }

    @Override
    public void onDestroy() {
        // tts is null when the dialog was never built.
        if (tts != null) {
            tts.shutdown();
        }
        super.onDestroy();
    }
}
