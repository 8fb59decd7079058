/*
 * Lets the user choose whether the setting identified by preferenceKey uses a specific profile
 * and, if so, which one, from a spinner filled by a profiles loader. The checkbox and the
 * visibility of the profile row both start from whether Messages holds a saved profile for that
 * key. onLoadFinished builds profileNames in cursor order and preselects a row; the OK handler
 * reads the spinner position against that same list, then saves through Messages, refreshes alarms
 * and notifies the change. Clearing the checkbox and pressing OK saves null for the key.
 */
package com.gallatec.out_loud.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.gallatec.out_loud.R;
import com.gallatec.out_loud.helpers.AlarmScheduler;
import com.gallatec.out_loud.helpers.Messages;
import com.gallatec.out_loud.model.Profile;
import com.gallatec.out_loud.provider.OutLoudProvider;

import java.util.ArrayList;
import java.util.List;

public class SelectProfileDialogFragment extends AbstractAlertDialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {

  private SimpleCursorAdapter profileAdapter;
  private Spinner profileSpinner;
  /**
   * Spinner row i is named by entry i; it stays null until the first load finishes.
   */
  private List<String> profileNames;
  private int preferenceKey;

  /**
   * preferenceKey is a string resource id. After saving, its getString value tells the settings
   * observers which setting changed.
   */
  public static SelectProfileDialogFragment newInstance(int preferenceKey, int titleResourceId) {
    SelectProfileDialogFragment fragment = new SelectProfileDialogFragment();
    Bundle args = new Bundle();
    args.putInt("preference_key", preferenceKey);
    args.putInt("title_resource_id", titleResourceId);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public AlertDialog buildDialog(Bundle savedInstanceState) {
    // Read first, because the visibility and checkbox setup below look up the saved profile under
    // this key.
    preferenceKey = getArguments().getInt("preference_key");
    profileAdapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_spinner_item, null, new String[] { "name" }, new int[] { android.R.id.text1 }, 0);
    profileAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);

    LayoutInflater inflater = LayoutInflater.from(getActivity());
    View view = inflater.inflate(R.layout.select_profile_view, null);
    final View profilesLayout = view.findViewById(R.id.profiles_layout);
    // A null default passed to getSavedProfile marks the case where no profile is saved, which
    // hides the profile row.
    profilesLayout.setVisibility(Messages.getSavedProfile(preferenceKey, null, getActivity()) == null ? View.GONE : View.VISIBLE);
    final CheckBox selectProfileCheckbox = (CheckBox) view.findViewById(R.id.select_profile_checkbox);
    selectProfileCheckbox.setChecked(Messages.getSavedProfile(preferenceKey, null, getActivity()) != null);
    selectProfileCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only toggles visibility; the checkbox's state is not read until OK is pressed.
        profilesLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
      }
    });
    profileSpinner = (Spinner) view.findViewById(R.id.profile_spinner);
    profileSpinner.setAdapter(profileAdapter);
    // Loader id 1 delivers the profile list to onLoadFinished on this fragment.
    getLoaderManager().initLoader(1, null, this);

    AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle(getArguments().getInt("title_resource_id")).setView(view).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int i) {
        // The profile is saved first, and only then are alarms refreshed and the observers told
        // of preferenceKey. With no profile loaded or selected, none is saved.
        int position = profileSpinner.getSelectedItemPosition();
        Messages.saveProfile(preferenceKey,
            selectProfileCheckbox.isChecked() && profileNames != null && position >= 0
                ? profileNames.get(position)
                : null, getActivity());
        AlarmScheduler.refreshAlarms();
        AlarmScheduler.notifySettingChanged(getString(preferenceKey));
      }
    }).setNegativeButton(R.string.cancel, null).create();
    // Passing the view again with spacing pads it by dialog_view_padding on every side.
    int padding = getResources().getDimensionPixelSize(R.dimen.dialog_view_padding);
    dialog.setView(view, padding, padding, padding, padding);
    return dialog;
  }

  /**
   * Selection order: the saved profile while it still exists, otherwise the profile marked
   * default. If neither exists, the spinner keeps its position. The names follow the cursor's
   * name order, matching the spinner rows.
   */
  @Override
  public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
    // The adapter and profileNames are filled from the same cursor, so positions in the spinner
    // and indexes in the list agree.
    profileAdapter.swapCursor(cursor);
    profileNames = new ArrayList<String>();
    String defaultProfile = null;
    for (Profile profile : Profile.listFromCursor(cursor)) {
      profileNames.add(profile.getName());
      // If several profiles are marked default, the last one in name order wins.
      if (profile.getIsDefault()) {
        defaultProfile = profile.getName();
      }
    }
    String savedProfile = Messages.getSavedProfile(preferenceKey, null, getActivity());
    if (savedProfile != null && profileNames.contains(savedProfile)) {
      defaultProfile = savedProfile;
    }
    if (defaultProfile != null) {
      profileSpinner.setSelection(profileNames.indexOf(defaultProfile));
    }
  }

  @Override
  public void onLoaderReset(Loader<Cursor> cursorLoader) {
    // Drops the adapter's cursor reference when the loader is reset.
    profileAdapter.swapCursor(null);
  }

  @Override
  public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
    // Same all-columns query sorted by name that the spinner positions depend on.
    return new CursorLoader(getActivity(), OutLoudProvider.PROFILES_URI, null, null, null, "name ASC");
  }
}
